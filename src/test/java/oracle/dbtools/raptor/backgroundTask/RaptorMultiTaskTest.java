/*
 * Tests RaptorMultiTask: a failing child fails the whole while its siblings finish, cancelling it
 * cancels running children, and the parallelism limits how many children run at once. Children are
 * started through RaptorTaskManager. Each wait uses a latch released by a descriptor listener and
 * has a timeout, so a hung task fails the test instead of blocking it.
 */
package oracle.dbtools.raptor.backgroundTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class RaptorMultiTaskTest {

    private static final IRaptorTaskRunMode MODE = IRaptorTaskRunMode.Mode.BACKGROUND;

    /** Sleeps, counting how many children run at once; fails when named "bad", loops when named "loop". */
    static class Child extends RaptorTask<Void> {
        /**
         * Shared by every Child in the JVM, so a test that reads most must reset it first.
         */
        static final AtomicInteger running = new AtomicInteger();
        static final AtomicInteger most = new AtomicInteger();
        final CountDownLatch started = new CountDownLatch(1);

        Child(String name) {
            super(name, false, MODE);
        }

        @Override
        protected Void doWork() throws TaskException {
            // Keeps the highest number of children seen running together.
            most.accumulateAndGet(running.incrementAndGet(), Math::max);
            // Lets a test wait until the child's work has truly begun.
            started.countDown();
            try {
                // A "loop" child can only leave this loop by an exception, so it ends only when
                // checkCanProceed throws on cancel or the sleep is interrupted.
                do {
                    Thread.sleep(700);
                    checkCanProceed();
                } while (getDescriptor().getName().equals("loop"));
            } catch (InterruptedException e) {
                throw new TaskException(e);
            } finally {
                // Decrementing in finally keeps the count right for cancelled or interrupted
                // children too.
                running.decrementAndGet();
            }
            // The "bad" child fails only after its sleep, so it still counts toward the children
            // running at once.
            if (getDescriptor().getName().equals("bad")) {
                throw new TaskException("bad child broke");
            }
            return null;
        }
    }

    static void runAndWait(RaptorTask<?> task) throws InterruptedException {
        // The listener is added before the task is queued so the end state cannot be missed.
        CountDownLatch ended = endLatch(task);
        RaptorTaskManager.getInstance().addTask(task);
        assertTrue("task did not end", ended.await(20, TimeUnit.SECONDS));
    }

    static CountDownLatch endLatch(RaptorTask<?> task) {
        CountDownLatch ended = new CountDownLatch(1);
        task.getDescriptor().addListener(new RaptorTaskAdapter() {
            @Override
            public void stateChanged(RaptorTaskEvent e) {
                RaptorTaskStatus s = e.getTaskDescriptor().getStatus();
                // The cancel test also waits on these latches, so it relies on a cancelled task
                // reaching one of these two statuses.
                if (s == RaptorTaskStatus.FINISHED || s == RaptorTaskStatus.FAILED) {
                    ended.countDown();
                }
            }
        });
        return ended;
    }

    private static RaptorMultiTask<Child> multi(int parallelism, String... names) {
        RaptorMultiTask<Child> multi = new RaptorMultiTask<Child>("multi", MODE);
        List<Child> children = new ArrayList<Child>();
        for (String name : names) {
            children.add(new Child(name));
        }
        multi.addTasks(children);
        multi.setParallelism(parallelism);
        return multi;
    }

    @Test
    public void failedChildFailsTheMultiTaskWhileTheOthersFinish() throws Exception {
        RaptorMultiTask<Child> multi = multi(4, "a", "bad", "c");
        runAndWait(multi);
        RaptorTaskDescriptor d = multi.getDescriptor();
        assertEquals(RaptorTaskStatus.FAILED, d.getStatus());
        assertTrue(d.getThrowable() instanceof TaskException);
        // The whole's message is "Child task(s) failed." followed by the failing child's message.
        assertEquals("Child task(s) failed. bad child broke", d.getThrowable().getMessage());
        assertEquals(1, multi.getFailedTasks().size());
        assertEquals("bad", multi.getFailedTasks().get(0).getDescriptor().getName());
        assertEquals(2, multi.getFinishedTasks().size());
        // Progress still reaches 100 although the whole failed.
        assertEquals(100, d.getProgress());
    }

    @Test
    public void cancellingTheMultiTaskCancelsItsRunningChildren() throws Exception {
        Child one = new Child("loop");
        Child two = new Child("loop");
        RaptorMultiTask<Child> multi = new RaptorMultiTask<Child>("multi", MODE);
        multi.addTask(one);
        multi.addTask(two);
        CountDownLatch oneEnded = endLatch(one);
        CountDownLatch twoEnded = endLatch(two);
        CountDownLatch multiEnded = endLatch(multi);
        RaptorTaskManager.getInstance().addTask(multi);
        assertTrue(one.started.await(10, TimeUnit.SECONDS));
        assertTrue(two.started.await(10, TimeUnit.SECONDS));
        // Both children are known to be running, so the cancel reaches tasks that are under way
        // rather than ones still waiting.
        assertTrue(multi.requestCancel());
        assertTrue(oneEnded.await(10, TimeUnit.SECONDS));
        assertTrue(twoEnded.await(10, TimeUnit.SECONDS));
        assertTrue(multiEnded.await(10, TimeUnit.SECONDS));
        assertEquals(2, multi.getCancelledTasks().size());
        assertTrue(one.getDescriptor().isCancelled());
        assertTrue(multi.getDescriptor().isCancelled());
        assertTrue(multi.getFailedTasks().isEmpty());
    }

    @Test
    public void noMoreChildrenRunAtOnceThanTheParallelism() throws Exception {
        // Reset because most is static and other tests may have raised it.
        Child.most.set(0);
        RaptorMultiTask<Child> multi = multi(2, "a", "b", "c", "d");
        runAndWait(multi);
        assertEquals(RaptorTaskStatus.FINISHED, multi.getDescriptor().getStatus());
        assertEquals(4, multi.getFinishedTasks().size());
        // Four children that each sleep 700 ms under a parallelism of 2 must overlap in pairs, so
        // the peak is exactly 2.
        assertEquals(2, Child.most.get());
    }
}
