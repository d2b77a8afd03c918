/*
 * Both FINISHED and FAILED count as end states, and the cancelled flag wins over either status.
 * Subclasses override only the empty hooks they need.
 */
package oracle.dbtools.raptor.backgroundTask;

/**
 * Turns a task's last state change into exactly one call of taskCancelled, taskFailed or
 * taskFinished.
 */
public abstract class RaptorTaskAdapter implements IRaptorTaskListener {

    @Override
    public void stateChanged(RaptorTaskEvent event) {
        RaptorTaskDescriptor descriptor = event.getTaskDescriptor();
        RaptorTaskStatus status = descriptor.getStatus();
        // RUNNABLE and PAUSED changes stop here. RaptorTask.run sets the cancelled flag or
        // throwable before its final setStatus, so both are readable below.
        if (status != RaptorTaskStatus.FINISHED && status != RaptorTaskStatus.FAILED) {
            return;
        }
        // Checked first because a cancelled run ends FINISHED with the flag set.
        if (descriptor.isCancelled()) {
            taskCancelled(event);
        } else if (status == RaptorTaskStatus.FAILED) {
            taskFailed(event);
        } else {
            taskFinished(event);
        }
    }

    @Override
    public void progressChanged(RaptorTaskEvent event) {
    }

    @Override
    public void messageChanged(RaptorTaskEvent event) {
    }

    public void taskCancelled(RaptorTaskEvent event) {
    }

    public void taskFailed(RaptorTaskEvent event) {
    }

    public void taskFinished(RaptorTaskEvent event) {
    }
}
