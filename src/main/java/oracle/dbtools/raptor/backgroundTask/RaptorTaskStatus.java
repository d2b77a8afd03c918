package oracle.dbtools.raptor.backgroundTask;

/**
 * The states of a task. A cancelled task ends FINISHED or FAILED with its descriptor's cancelled
 * flag set.
 */
public enum RaptorTaskStatus {
    NEW, RUNNABLE, PAUSED, FINISHED, FAILED
}
