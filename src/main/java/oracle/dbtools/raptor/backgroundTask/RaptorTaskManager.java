package oracle.dbtools.raptor.backgroundTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the tasks added to it, each on a background (daemon) thread of its own; addTask returns at
 * once.
 */
public class RaptorTaskManager {

    private static final RaptorTaskManager INSTANCE = new RaptorTaskManager();

    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "RaptorTask");
        t.setDaemon(true);
        return t;
    });

    private RaptorTaskManager() {
    }

    public static RaptorTaskManager getInstance() {
        return INSTANCE;
    }

    public void addTask(RaptorTask<?> task) {
        executor.execute(task::run);
    }
}
