/*
 * Keep-alive command of type 10 with no payload that requires an answer, so an answer frame from
 * the peer updates lastReceivedTime. Its priority 0 sorts it ahead of the default 10.
 */
package sw.videob.bluetooth;

import java.io.DataInputStream;
import java.io.DataOutputStream;

final class PingCommand extends Command {
    public static final byte COMMAND_TYPE=10;
    /**
     * Milliseconds between pings, and also the delay before the first ping after start.
     */
    public static final int PING_DELAY=2000;
    public static final int COMMAND_PRIORITY = 0;
    public PingCommand(BluetoothConnection connection){

    }
    @Override
    public final byte getType(){
        return COMMAND_TYPE;
    }
    @Override
    public final void readPayload(DataInputStream inputStream){
        // no payload
    }
    @Override
    public final void writePayload(DataOutputStream outputStream){
        // no payload
    }
    @Override
    public final boolean requiresAnswer(){
        // send it because we want the answer
        return true;
    }
    @Override
    public final int getPriority(){
        return COMMAND_PRIORITY; // higher priority (lower number)
    }
    @Override
    public final String toString(){
        return "CMD PING";
    }
}
