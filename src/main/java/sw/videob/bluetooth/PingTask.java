/*
 * Runs on the output thread and sends a ping only when nothing was received during the last
 * PING_DELAY. Otherwise it reschedules itself for the time that remains; for example, an answer
 * 500 ms ago gives a rerun in 1500 ms.
 */
package sw.videob.bluetooth;

import android.os.SystemClock;

final class PingTask implements Runnable {
    private BluetoothConnection connection;
    PingTask(BluetoothConnection connection){
        this.connection=connection;
    }
    @Override
    public final void run(){
        if(SystemClock.elapsedRealtime()-connection.lastReceivedTime<PingCommand.PING_DELAY){
            connection.outputHandler.postDelayed(this, PingCommand.PING_DELAY-(SystemClock.elapsedRealtime()-connection.lastReceivedTime));
        }else{
            // The ping is written without waiting, so this thread stays free; the answer is
            // matched by the input thread.
            connection.writeCommand(new PingCommand(connection),true);
            connection.outputHandler.postDelayed(this, PingCommand.PING_DELAY);
        }
    }
}
