/*
 * Base of every command in the protocol, with its type byte, request payload and optional answer
 * payload. The connection uses its awaitingAnswer flag and monitor to hand an answer from the
 * input thread to the waiting writer, and queuedTime to order the queue.
 */
package sw.videob.bluetooth;

import android.os.SystemClock;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class Command {

    /**
     * Set by writeCommand and cleared by InputReader, both while holding this command's monitor.
     */
    boolean awaitingAnswer=false;
    long sentTime;
    /**
     * Stays 0 unless markQueued runs, so incoming requests sort ahead of queued outgoing commands
     * with the same priority.
     */
    private long queuedTime=0;

    public abstract byte getType();

    public abstract void readPayload(DataInputStream inputStream) throws IOException;

    /**
     * With the default no-op, an answer frame carries only its request id.
     */
    public void readAnswer(DataInputStream inputStream) throws IOException {
        // by default do nothing
    }

    public abstract void writePayload(DataOutputStream outputStream) throws IOException;

    public void writeAnswer(DataOutputStream outputStream) throws IOException{
        // by default do nothing
    }

    public boolean requiresAnswer(){
        return false;
    }
    
    public int getPriority(){
        return CommandFactory.DEFAULT_PRIORITY;
    }
    
    public final long getQueuedTime(){
        return queuedTime;
    }
    
    public final void markQueued(){
        this.queuedTime= SystemClock.elapsedRealtime();
    }
}
