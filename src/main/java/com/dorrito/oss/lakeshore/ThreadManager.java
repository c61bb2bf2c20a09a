/*
 * Runs callbacks on their own threads while the calling thread blocks, letting a callback park
 * itself partway through and be resumed later from another thread. execute and startCaller both
 * block on a worker's ControllerLock until that worker releases it, either by finishing or by
 * parking in pauseCaller. Exceptions that a worker stores under its lock are rethrown on the
 * blocked thread. Parked threads are tracked per Controller and can be aborted one at a time or
 * all together.
 */
package com.dorrito.oss.lakeshore;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ThreadManager {
    /**
     * Maps each parked controller to the lock of the thread parked on its behalf.
     */
    private Map controllerMap = new HashMap();
    /**
     * Holds worker exceptions, keyed by the worker's lock, until they are rethrown.
     */
    private Map exceptionMap = new HashMap();
    /**
     * Maps each parked controller to its parked thread.
     */
    private Map threadMap = new HashMap();
    /**
     * Holds each worker's own lock; bindControllerThread sets it and pauseCaller reads it.
     */
    private ThreadLocal lockHolder = new ThreadLocal();

    public void execute(Runnable runnable, String name) {
        final ControllerLock lock = new ControllerLock();
        final Runnable task = runnable;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                bindControllerThread(lock);
                try {
                    task.run();
                } catch (Exception e) {
                    // An interrupt from abortThread surfaces through waitOnCaller as a
                    // RuntimeException caused by InterruptedException; the aborted thread then
                    // ends without storing it.
                    if (e.getCause() instanceof InterruptedException) {
                        return;
                    }
                    // Stored before the release so the blocked caller finds it in tunnelException.
                    storeExeception(lock, e);
                }
                lock.release();
            }
        },
            name);
        thread.start();
        lock.acquire();
        tunnelException(lock);
    }

    public boolean isEmpty() {
        return threadMap.isEmpty() && exceptionMap.isEmpty() && controllerMap.isEmpty();
    }

    public void bindControllerThread(ControllerLock controllerLock) {
        lockHolder.set(controllerLock);
        Controller.setThreadManager(this);
    }

    public void pauseCaller(Controller caller) {
        // the caller's monitor is held from before the release until the wait, so a quick
        // startCaller can't notify before the wait starts
        synchronized (caller) {
            threadMap.put(caller, Thread.currentThread());
            controllerMap.put(caller, lockHolder.get());
            ((ControllerLock) lockHolder.get()).release();
            waitOnCaller(caller);
        }
    }

    public void startCaller(Controller caller) {
        threadMap.remove(caller);
        ControllerLock controllerLock = (ControllerLock) controllerMap.get(caller);
        controllerMap.remove(caller);
        synchronized (caller) {
            caller.notify();
        }
        // Blocks until the resumed thread finishes or parks again; the caller must have been
        // parked by pauseCaller, or no lock is found.
        controllerLock.acquire();
        tunnelException(controllerLock);
    }

    public void abortCaller(Controller caller) {
        if (threadMap.containsKey(caller)) {
            abortThread((Thread) threadMap.get(caller));
            threadMap.remove(caller);
        }
        controllerMap.remove(caller);
    }

    protected void waitOnCaller(Controller caller) {
        synchronized (caller) {
            try {
                caller.wait();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private void storeExeception(ControllerLock lock, Exception e) {
        exceptionMap.put(lock, e);
    }

    private void tunnelException(ControllerLock lock) {
        if (exceptionMap.containsKey(lock)) {
            Exception e = (Exception) exceptionMap.get(lock);
            exceptionMap.remove(lock);
            throw new RuntimeException(e);
        }
    }

    public void cleanUp() {
        for (Iterator iterator = threadMap.values().iterator(); iterator.hasNext();) {
            abortThread((Thread) iterator.next());
        }
        exceptionMap.clear();
        controllerMap.clear();
        threadMap.clear();
    }

    private void abortThread(Thread thread) {
        thread.interrupt();
        try {
            thread.join();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
