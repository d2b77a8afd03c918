package oracle.dbtools.raptor.backgroundTask;

/**
 * Told of a task's changes through its descriptor.
 */
public interface IRaptorTaskListener {

    void stateChanged(RaptorTaskEvent event);

    void progressChanged(RaptorTaskEvent event);

    void messageChanged(RaptorTaskEvent event);
}
