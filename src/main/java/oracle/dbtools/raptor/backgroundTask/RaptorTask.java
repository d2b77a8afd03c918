package oracle.dbtools.raptor.backgroundTask;

import java.util.concurrent.CancellationException;

/**
 * A unit of background work. RaptorTaskManager runs it: RUNNABLE, then doWork, then FINISHED, or
 * FAILED with the throwable kept in the descriptor. A task stopped by a cancel request ends
 * FINISHED with the descriptor's cancelled flag set. doWork calls checkCanProceed at safe points
 * to honour pause and cancel requests.
 */
public abstract class RaptorTask<T> {

    private final RaptorTaskDescriptor descriptor;
    private volatile boolean cancelRequested;
    private volatile boolean pauseRequested;
    private final Object pauseLock = new Object();

    protected RaptorTask(String name, boolean hidden, IRaptorTaskRunMode mode) {
        this.descriptor = new RaptorTaskDescriptor(name);
    }

    protected abstract T doWork() throws TaskException;

    public RaptorTaskDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * Pauses here while a pause is requested, then throws CancellationException if a cancel was
     * requested.
     */
    protected void checkCanProceed() {
        if (pauseRequested && !cancelRequested) {
            pause();
        }
        if (cancelRequested) {
            throw new CancellationException(descriptor.getName());
        }
    }

    /**
     * Blocks the task's thread as PAUSED until resume() or a cancel request.
     */
    protected void pause() {
        descriptor.setStatus(RaptorTaskStatus.PAUSED);
        synchronized (pauseLock) {
            while (pauseRequested && !cancelRequested) {
                try {
                    pauseLock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        descriptor.setStatus(RaptorTaskStatus.RUNNABLE);
    }

    public void requestPause() {
        pauseRequested = true;
    }

    public void resume() {
        synchronized (pauseLock) {
            pauseRequested = false;
            pauseLock.notifyAll();
        }
    }

    /**
     * Marks the task to stop at its next checkCanProceed and calls cancel() to stop work already
     * under way.
     * @return whether the task accepted the cancel
     */
    public boolean requestCancel() {
        synchronized (pauseLock) {
            cancelRequested = true;
            pauseLock.notifyAll();
        }
        return cancel();
    }

    /**
     * Hook for stopping work under way; the base has none to stop.
     */
    protected boolean cancel() {
        return true;
    }

    /** Called by RaptorTaskManager on a worker thread. */
    void run() {
        descriptor.setStatus(RaptorTaskStatus.RUNNABLE);
        RaptorTaskStatus end = RaptorTaskStatus.FINISHED;
        try {
            checkCanProceed();
            doWork();
        } catch (Throwable t) {
            if (cancelRequested) {
                descriptor.setCancelled(true);
            } else {
                descriptor.setThrowable(t);
                end = RaptorTaskStatus.FAILED;
            }
        }
        descriptor.setStatus(end);
    }
}
