/*
 * One-shot handoff between threads: get blocks until set supplies a value or cancel aborts. All
 * three methods use a private lock with wait and notifyAll.
 */
package sw.videob.util;

public final class BlockingResult<T> {
    private T value;
    private boolean set;
    private boolean cancelled;
    private Object lock = new Object();

    public final T get() {
        synchronized (lock) {
            //fail if the object was previously canceled
            if (cancelled) {
                throw new RuntimeException("Interrupted while waiting");
            }
            //check if no one submited the value yet
            while (!set) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // An interrupt surfaces as the same RuntimeException as a cancellation.
                    throw new RuntimeException("Interrupted while waiting");
                }

                if (cancelled) {
                    throw new RuntimeException("Interrupted while waiting");
                }
            }

            return value;
        }
    }

    public final void set(T value) {
        synchronized (lock) {
            this.value = value;
            // set may be called more than once, and the last value wins.
            this.set = true;

            lock.notifyAll();
        }
    }

    public final void cancel() {
        synchronized (lock) {
            this.cancelled = true;

            lock.notifyAll();
        }
    }
}
