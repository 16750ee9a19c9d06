/*
 * Wraps either a command this side sends or a request received from the peer, and is ordered for
 * the priority queue. execute runs on the output thread. An outgoing command is written with
 * writeCommand. An incoming request goes to its handler, and if it requires an answer, an answer
 * frame is written with the peer's request id.
 */
package sw.videob.bluetooth;

import java.io.IOException;

import sw.videob.util.AppLogger;

final class QueuedCommand implements Comparable {
    private BluetoothConnection connection;
    private Command cmd;
    private boolean isAnswer;
    private int requestId;

    public QueuedCommand(BluetoothConnection connection,Command cmd){
        this.connection=connection;
        this.cmd=cmd;
        this.isAnswer=false;
    }
    /**
     * Used for requests read from the peer; requestId is the peer's id, which the answer must
     * echo.
     */
    public QueuedCommand(BluetoothConnection connection,Command cmd, int requestId){
        this.connection=connection;
        this.cmd=cmd;
        this.requestId=requestId;
        this.isAnswer=true;
    }
    public final void execute(){
        if(!isAnswer){
            // sendAsync refuses commands that require an answer, so this write does not wait.
            connection.writeCommand(cmd, false);
        }else{
            // A request with no registered handler is dropped, and no answer frame is written for
            // it.
            CommandHandler handler=connection.commandHandlers.get(cmd.getType());
            if(handler!=null){
                try{
                    handler.handle(connection, cmd);
                }catch(Exception e){
                    // any error in here is treated as unrecoverable
                    AppLogger.logException(BluetoothConnection.class, "Error while processing command", e);
                    connection.disconnect();
                    return;
                }
                if(cmd.requiresAnswer()){
                    // Locks the same monitor as writeCommand, so an answer frame is never
                    // interleaved with a request frame.
                    synchronized(connection.output){
                        try{
                            connection.output.write(1);
                            connection.output.writeInt(requestId);

                            cmd.writeAnswer(connection.output);
                            connection.output.flush();
                        }catch(IOException e){
                            // A failed answer write is only logged; the input thread notices a
                            // broken socket on its own.
                            AppLogger.error(BluetoothConnection.class, "Error while writing the answer to a request");
                        }
                    }
                } // do nothing if there is no answer
            }
        }
    }



    @Override
    public final int compareTo(Object o){
        // lower priority value first, then earlier queued time
        QueuedCommand other=(QueuedCommand)o;
        if(cmd.getPriority()<other.cmd.getPriority())
            return -1;
        else if(cmd.getPriority()>other.cmd.getPriority())
            return 1;
        // Example: two commands with priority 10 queued at 100 ms and 250 ms compare as -1, so the
        // earlier one is polled first.
        return(cmd.getQueuedTime()<other.cmd.getQueuedTime() ? -1 : (cmd.getQueuedTime()>other.cmd.getQueuedTime()?1:0));
    }
}
