/*
 * Runs a batch of child tasks as one background task and submits at most a set number at a time,
 * four by default, to the RaptorTaskManager. A shared listener follows each child. Children wait
 * in a queue, move to the active map when they are submitted, and the listener callbacks move them
 * into the cancelled, failed or finished list and update progress. doWork polls every 250 ms until
 * the queue and active map are empty and the outcome lists account for every task added. After
 * that, any failure is raised as a TaskException.
 */
package oracle.dbtools.raptor.backgroundTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import oracle.dbtools.util.Logger;

public class RaptorMultiTask<T extends RaptorTask<?>> extends RaptorTask<Void> {
    public RaptorMultiTask(String name, IRaptorTaskRunMode mode) {
        this(name, false, mode);
    }
    
    public RaptorMultiTask(String name, boolean hidden, IRaptorTaskRunMode mode) {
        super(name, hidden, mode);
    }
    
    public void addTasks(Collection<T> tasks) {
        for (T task : tasks) {
            // The listener is attached before queuing so a child's completion event always reaches
            // this task.
            task.getDescriptor().addListener(_taskListener);
            _queue.add(task);
            _taskCount.incrementAndGet();
        }
    }
    
    public void addTask(T task) {
        addTasks(Collections.singleton(task));
    }
    
    public void setParallelism(int p) {
        _parallelism.set(p);
    }
    
    public int getParallelism() {
        return _parallelism.get();
    }
    
    public List<T> getCancelledTasks() {
        return _cancelled;
    }
    
    public List<T> getFailedTasks() {
        return _failed;
    }
    
    public List<T> getFinishedTasks() {
        return _finished;
    }
    
    @Override
    protected Void doWork() throws TaskException {
        try {
            while (!isFinished()) {
                checkCanProceed();
                // Each pass submits at most one child, so starting N children takes N passes of
                // roughly 250 ms each.
                processQueue();
                Thread.sleep(250L);
            }
        } catch (Throwable e) {
            Logger.severe(getClass(), getDescriptor().getName(), e);
            throw new TaskException(e);
        }
        if (!getFailedTasks().isEmpty()) {
            //Only the first failure is reported.
            Throwable t = getFailedTasks().get(0).getDescriptor().getThrowable();
            // The exception message is this prefix followed by the first failed child's message,
            // when it has a throwable.
            String msg = "Child task(s) failed. ";
            if (t != null) {
                throw new TaskException(msg + t.getMessage(), t);
            } else {
                throw new TaskException(msg);
            }
        }
        return null;
    }
    
    @Override
    public boolean cancel() {
        // Returns false if any active child refuses cancellation. Children still in the queue are
        // not asked.
        boolean cancelled = true;
        // Works on a snapshot because listener callbacks remove entries from the active map at the
        // same time.
        for (RaptorTask<?> task : new ArrayList<T>(_active.values())) {
            if (!task.requestCancel()) {
                cancelled = false;
            }
        }
        return cancelled;
    }
    
    @Override
    protected void pause() {
        // Active children are paused before this task's own pause and resumed once it returns.
        pauseActiveTasks();
        super.pause();
        resumeActiveTasks();
    }
    
    private void pauseActiveTasks() {
        for (RaptorTask<?> task : new ArrayList<T>(_active.values())) {
            task.requestPause();
        }
    }
    
    private void resumeActiveTasks() {
        for (RaptorTask<?> task : new ArrayList<T>(_active.values())) {
            task.resume();
        }
    }
    
    private BlockingQueue<T> _queue = new LinkedBlockingQueue<T>();
    /**
     * Keyed by descriptor because listener events identify tasks by their descriptor.
     */
    private Map<RaptorTaskDescriptor, T> _active = Collections.synchronizedMap(new HashMap<RaptorTaskDescriptor, T>());
    private List<T> _cancelled = Collections.synchronizedList(new ArrayList<T>());
    private List<T> _failed = Collections.synchronizedList(new ArrayList<T>());
    private List<T> _finished = Collections.synchronizedList(new ArrayList<T>());
    private AtomicInteger _parallelism = new AtomicInteger(4);
    private AtomicInteger _taskCount = new AtomicInteger(0);
    
    private IRaptorTaskListener _taskListener = new RaptorMultiTaskAdapter();

    /**
     * Finished means nothing is queued or running and the cancelled, failed and finished lists add
     * up to the number of tasks added.
     */
    private boolean isFinished() {
        return _queue.isEmpty() &&
               _active.isEmpty() &&
               _taskCount.get() == (_cancelled.size() + _failed.size() + _finished.size());
    }

    private void processQueue() {
        if (_active.size() < getParallelism()) {
            T task = _queue.poll();
            if (task != null) {
                // The task is marked active before being handed over, so it counts against
                // parallelism at once and a fast completion event can find it.
                _active.put(task.getDescriptor(), task);
            	// The task manager is given the task on the Swing event thread.
            	SwingUtilities.invokeLater(new Runnable() {
            		@Override
            		public void run() {
            			RaptorTaskManager.getInstance().addTask(task);
            		}
            	});
            }
        }
    }

    private void setProgress() {
        // Progress is the share of tasks that are neither active nor queued. For example, 10 tasks
        // with 2 active and 3 queued gives 100 * (1 - 5/10) = 50.
        double progress = 100.0 * ((1.0 - (double) (_active.size() + _queue.size()) / _taskCount.get()));
        getDescriptor().setProgress((int) progress);
    }
    
    /**
     * Each callback removes the child from the active map and records it only if it was there, so
     * a repeated event for the same descriptor is not counted twice.
     */
    class RaptorMultiTaskAdapter extends RaptorTaskAdapter {
        @Override
        public void taskCancelled(RaptorTaskEvent e) {
            T task = _active.remove(e.getTaskDescriptor());
            if (task != null) {
                _cancelled.add(task);
            }
            setProgress();
        }

        @Override
        public void taskFailed(RaptorTaskEvent e) {
            T task = _active.remove(e.getTaskDescriptor());
            if (task != null) {
                _failed.add(task);
            }
            setProgress();
        }

        @Override
        public void taskFinished(RaptorTaskEvent e) {
            T task = _active.remove(e.getTaskDescriptor());
            if (task != null) {
                _finished.add(task);
            }
            setProgress();
        }
    }
    
}
