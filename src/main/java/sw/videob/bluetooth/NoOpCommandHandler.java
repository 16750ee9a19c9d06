package sw.videob.bluetooth;

final class NoOpCommandHandler implements CommandHandler {
    NoOpCommandHandler(BluetoothConnection connection){

    }
    @Override
    public final void handle(BluetoothConnection connection,
                       Command cmd) {
        // no op, we just received the ping and that's all
    }
}
