/*
 * Drains the connection's queue on the output thread, one command per run. Each run polls the
 * first command, releases waitForQueue callers, executes it, and posts itself again while more
 * remain.
 */
package sw.videob.bluetooth;

final class ProcessQueueTask implements Runnable {
    private BluetoothConnection connection;
    ProcessQueueTask(BluetoothConnection connection){
        this.connection=connection;
    }
    @Override
    public final void run(){
        // Drops any extra copies of this task already posted, so that each pass sends a single
        // repost.
        connection.outputHandler.removeCallbacks(this);
        QueuedCommand qc=null;
        synchronized(connection.queueLock){
            qc=connection.commandQueue.poll();
            connection.queueLock.notifyAll();
        }
        if(qc!=null){
            qc.execute();
            if(connection.commandQueue.size()>0 && connection.outputThread.isAlive())
                connection.outputHandler.post(this);
        }
    }
}
