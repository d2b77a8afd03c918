package oracle.dbtools.raptor.backgroundTask;

import java.util.EventObject;

/**
 * A change of a task, with the task's descriptor as its source.
 */
public class RaptorTaskEvent extends EventObject {

    public RaptorTaskEvent(RaptorTaskDescriptor descriptor) {
        super(descriptor);
    }

    public RaptorTaskDescriptor getTaskDescriptor() {
        return (RaptorTaskDescriptor) getSource();
    }

    private static final long serialVersionUID = 1;
}
