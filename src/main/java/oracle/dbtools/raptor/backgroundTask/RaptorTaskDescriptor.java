/*
 * Holds a task's observable state. RaptorTask writes status, throwable and cancelled through
 * package-private setters, while progress can be set from outside the package. The status and
 * progress setters notify listeners synchronously on the calling thread. setThrowable and
 * setCancelled notify no one, so they must come before the status change that reports them.
 */
package oracle.dbtools.raptor.backgroundTask;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The visible side of a task: its name, status, progress (0 to 100), the throwable it failed
 * with and whether it was cancelled. Listeners hear of each change.
 */
public class RaptorTaskDescriptor {

    private final String name;
    /**
     * Stays NEW until RaptorTask.run first sets RUNNABLE.
     */
    private volatile RaptorTaskStatus status = RaptorTaskStatus.NEW;
    private volatile int progress;
    private volatile Throwable throwable;
    private volatile boolean cancelled;
    /**
     * Copy-on-write lets listeners be added or removed from other threads, or from inside a
     * callback, while a notification loop walks a snapshot.
     */
    private final List<IRaptorTaskListener> listeners = new CopyOnWriteArrayList<IRaptorTaskListener>();

    RaptorTaskDescriptor(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public RaptorTaskStatus getStatus() {
        return status;
    }

    void setStatus(RaptorTaskStatus status) {
        this.status = status;
        // One event is shared by every listener; it carries the descriptor itself, so listeners
        // read the current state rather than a copy.
        RaptorTaskEvent event = new RaptorTaskEvent(this);
        for (IRaptorTaskListener listener : listeners) {
            listener.stateChanged(event);
        }
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        // Stored and passed on as given, with no range check and no check for an unchanged value.
        this.progress = progress;
        RaptorTaskEvent event = new RaptorTaskEvent(this);
        for (IRaptorTaskListener listener : listeners) {
            listener.progressChanged(event);
        }
    }

    public Throwable getThrowable() {
        return throwable;
    }

    void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void addListener(IRaptorTaskListener listener) {
        listeners.add(listener);
    }

    public void removeListener(IRaptorTaskListener listener) {
        listeners.remove(listener);
    }
}
