package com.dorrito.oss.lakeshore;

/**
 * A lock that starts closed: release() opens it, even before anyone waits, and acquire() waits
 * until it is open and closes it again.
 */
public class ControllerLock {
    private boolean open = false;

    public synchronized void release() {
        open = true;
        notifyAll();
    }

    public synchronized void acquire() {
        while (!open) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        open = false;
    }
}
