/*
 * Runs on the connection's input thread and reads frames until any exception occurs, then calls
 * disconnect. A request frame is parsed through its registered factory and queued, with the peer's
 * request id, for the output thread to handle and answer. An answer frame is matched to
 * pendingRequests, read into the waiting command under that command's monitor, and the waiter is
 * notified. An unknown frame type, an unknown command type or an unmatched answer throws and ends
 * the loop.
 */
package sw.videob.bluetooth;

import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import sw.videob.util.AppLogger;

final class InputReader implements Runnable {
    private BluetoothConnection connection;

    InputReader(BluetoothConnection connection){
        this.connection=connection;
    }

    @Override
    public final void run(){
        Exception exc=null;
        Command c=null;
        // frame type and command type of the last frame that was handled successfully
        byte lastFrameType=-1;
        byte lastCommandType=-1;

        try{
            DataInputStream input=new DataInputStream(new BufferedInputStream(connection.socket.getInputStream()));
            lastFrameType=-1;
            lastCommandType=-1;
            while(true){
                byte frameType=input.readByte();
                int reqId=input.readInt();
                if(frameType==0){
                    // The command type must already be registered, or the whole connection is
                    // dropped.
                    byte commandType=input.readByte();
                    CommandFactory f=connection.commandFactories.get(commandType);
                    if(f==null)
                        throw new IOException("Unknown command of type "+commandType);
                    c=f.create();
                    c.readPayload(input);
                    // The peer's id is kept so the answer frame can echo it back.
                    QueuedCommand qc=new QueuedCommand(connection,c,reqId);
                    connection.commandQueue.add(qc);
                    // outputThread is created by start before this thread starts, so it is never
                    // null here.
                    if(connection.outputThread.isAlive())
                        connection.outputHandler.post(connection.processQueue);
                    lastFrameType=frameType;
                    lastCommandType=commandType;
                }else if(frameType==1){
                    // an answer
                    c=connection.pendingRequests.get(reqId);
                    if(c==null){
                        throw new IOException("Received answer without asking for request");
                    }else{
                        // Only answers update this time, and PingTask uses it to skip pings.
                        connection.lastReceivedTime=SystemClock.elapsedRealtime();
                        // This is the same monitor writeCommand waits on, so the waiter wakes only
                        // after the answer is fully read.
                        synchronized(c){
                            c.readAnswer(input);
                            c.awaitingAnswer=false;
                            c.notify();
                        }
                        lastCommandType=c.getType();
                        lastFrameType=frameType;
                    }
                }else{
                    throw new IOException("Unknown type of frame (last valid frame was of type "+lastFrameType+" with payload of command "+lastCommandType+")");
                }
            }
        }catch(Exception e){
            exc=e;
        }
        // exc is never null here, because the loop ends only by an exception; the two matched
        // messages only choose a shorter log line.
        if(exc.getMessage()!=null && exc.getMessage().equals("Software caused connection abort")){
            AppLogger.error(BluetoothConnection.class,"Peer disconnected");
        }else if(exc.getMessage()!=null && exc.getMessage().equals("Operation Canceled")){
            AppLogger.error(BluetoothConnection.class,"Disconnected from peer");
        }else{
            AppLogger.logException(BluetoothConnection.class,"Error while handling peer (last valid frame was of type "+lastFrameType+" with payload of command "+lastCommandType+")",exc);
        }
        connection.disconnect();

    }
}
