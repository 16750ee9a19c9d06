/*
 * Creates a fresh PingCommand for each incoming ping frame; it is registered by
 * BluetoothConnection's constructor.
 */
package sw.videob.bluetooth;

final class PingCommandFactory implements CommandFactory {
    private BluetoothConnection connection;

    PingCommandFactory(BluetoothConnection connection){
        this.connection=connection;
    }
    @Override
    public final Command create(){
        return new PingCommand(connection);
    }

}
