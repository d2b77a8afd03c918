package oracle.dbtools.raptor.backgroundTask;

/**
 * How a task is run, handed in when the task is built.
 */
public interface IRaptorTaskRunMode {

    /**
     * The run modes there are: a task runs in the background, with no window of its own.
     */
    enum Mode implements IRaptorTaskRunMode {
        BACKGROUND
    }
}
