/*
 * Runs transfer tasks end to end on the local file system with a chunk size of 1000 bytes, so the
 * 300-byte file is copied whole and the 2500-byte file splits into three chunks. Each test builds
 * a FileSet and hands a task to the shared task manager through run, which blocks until the task
 * finishes or fails. It then checks the target folder, the task status and error message, the JSON
 * state, or what listeners heard. Location subclasses inject restarts and failures, and Recorder
 * listens to one file's progress.
 */
package oracle.dbtools.transfer.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.dbtools.raptor.backgroundTask.IRaptorTaskRunMode;
import oracle.dbtools.raptor.backgroundTask.RaptorTaskAdapter;
import oracle.dbtools.raptor.backgroundTask.RaptorTaskDescriptor;
import oracle.dbtools.raptor.backgroundTask.RaptorTaskEvent;
import oracle.dbtools.raptor.backgroundTask.RaptorTaskManager;
import oracle.dbtools.raptor.backgroundTask.RaptorTaskStatus;
import oracle.dbtools.raptor.backgroundTask.TaskException;
import oracle.dbtools.transfer.TransferManager;
import oracle.dbtools.transfer.TransferMessages;
import oracle.dbtools.transfer.file.FileInfo;
import oracle.dbtools.transfer.file.FileSet;
import oracle.dbtools.transfer.location.Location;

public class TransferTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds the CHUNK_SIZE in force before setUp, so tearDown can put the static value back for
     * later tests.
     */
    private long chunkSize;
    private String small, large, target;
    private byte[] largeBytes;

    @Before
    public void setUp() throws IOException {
        chunkSize = FileInfo.CHUNK_SIZE;
        // With 1000, small.dat (300 bytes) stays whole and large.dat (2500 bytes) gives chunks of
        // 1000, 1000 and 500.
        FileInfo.CHUNK_SIZE = 1000;
        small = write("small.dat", 300).toString();
        largeBytes = new byte[2500];
        for (int i = 0; i < largeBytes.length; i++) {
            // A position-dependent pattern (i * 7 wrapped to a byte), so the test can tell each
            // chunk's bytes from the others.
            largeBytes[i] = (byte) (i * 7);
        }
        large = Files.write(tmp.getRoot().toPath().resolve("large.dat"), largeBytes).toString();
        // Ends with the separator because tests append file and folder names to it directly.
        target = tmp.newFolder("target").getPath() + File.separator;
    }

    @After
    public void tearDown() {
        // CHUNK_SIZE is static, so leaving 1000 in place would carry over to other tests.
        FileInfo.CHUNK_SIZE = chunkSize;
    }

    private Path write(String name, int size) throws IOException {
        byte[] b = new byte[size];
        Arrays.fill(b, (byte) 'x');
        return Files.write(tmp.getRoot().toPath().resolve(name), b);
    }

    private FileSet fileSet() {
        return new FileSet(Location.getLocal(), Arrays.asList(large, small));
    }

    private static TransferTask run(FileSet files, Location to, String dir) throws InterruptedException {
        // System.nanoTime gives each task created here a different name.
        return run(TransferManager.INSTANCE.createTransferTask("t" + System.nanoTime(),
                IRaptorTaskRunMode.Mode.BACKGROUND, files, to, dir));
    }

    /** Runs the task through the task manager and waits for its end; the location tests use it too. */
    public static TransferTask run(TransferTask task) throws InterruptedException {
        CountDownLatch ended = new CountDownLatch(1);
        // The listener is added before addTask, so an end that comes quickly is still caught;
        // failure and finish both release the latch.
        task.getDescriptor().addListener(new RaptorTaskAdapter() {
            @Override
            public void taskFailed(RaptorTaskEvent e) {
                ended.countDown();
            }

            @Override
            public void taskFinished(RaptorTaskEvent e) {
                ended.countDown();
            }
        });
        RaptorTaskManager.getInstance().addTask(task);
        // Fails the test instead of hanging when neither event comes within 60 seconds.
        assertTrue("transfer did not end", ended.await(60, TimeUnit.SECONDS));
        return task;
    }

    @Test
    public void copiesSmallFileWholeAndLargeFileAsChunks() throws Exception {
        FileSet files = fileSet();
        TransferTask task = run(files, Location.getLocal(), target);
        RaptorTaskDescriptor d = task.getDescriptor();
        assertNull(d.getThrowable());
        assertEquals(RaptorTaskStatus.FINISHED, d.getStatus());
        assertArrayEquals(Files.readAllBytes(new File(small).toPath()), Files.readAllBytes(new File(target, "small.dat").toPath()));
        // Chunks take the suffixes -aaa, -aab and -aac in order, and the last one holds the
        // 500-byte remainder.
        assertArrayEquals(Arrays.copyOfRange(largeBytes, 0, 1000), Files.readAllBytes(new File(target, "large.dat-aaa").toPath()));
        assertArrayEquals(Arrays.copyOfRange(largeBytes, 1000, 2000), Files.readAllBytes(new File(target, "large.dat-aab").toPath()));
        assertArrayEquals(Arrays.copyOfRange(largeBytes, 2000, 2500), Files.readAllBytes(new File(target, "large.dat-aac").toPath()));
        // Four entries: the whole small file and the three chunks, with nothing else left behind.
        assertEquals(4, new File(target).list().length);
        String json = files.asJson();
        assertTrue(json, json.contains("\"name\":\"small.dat\""));
        assertTrue(json, json.contains("\"name\":\"large.dat-aac\""));
        // Counts the marker by splitting on it; the count of pieces minus one must be exactly two.
        assertEquals(json, 2, json.split("\"transferred\":true").length - 1);
        assertFalse(json, json.contains("\"transferred\":false"));
    }

    @Test
    public void emptyFileGetsNoChunkAndJsonEscapesThePath() throws Exception {
        // The name holds a double quote and a backslash, and the target directory holds
        // Windows-style backslashes, so both must be escaped.
        FileInfo empty = new FileInfo(write("q\"\\.dat", 0), Location.getLocal(), Location.getLocal(), "C:\\t\\");
        empty.initFileChunks(-1);
        // A zero-length file yields no chunk at all, not one empty chunk.
        assertTrue(empty.getFileChunks().isEmpty());
        String json = empty.asJson();
        assertTrue(json, json.startsWith("{\"name\":\"q\\\"\\\\.dat\",\"path\":\""));
        // Each backslash in C:\t\ comes out doubled.
        assertTrue(json, json.contains("\"targetDir\":\"C:\\\\t\\\\\","));
    }

    /** Records the chunks sent; its post-processing asks for restarts as often as told. */
    static class RestartingTarget extends Location {
        /**
         * Synchronized because copy is called while the task runs in the background, and the test
         * reads the list once the task has ended.
         */
        final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
        int restarts;

        RestartingTarget(int restarts) {
            this.restarts = restarts;
        }

        @Override
        public long copy(InputStream in, String target, TransferTaskProgressMonitor tm, CopyOption... options) throws IOException {
            // Keeps only the file name, so chunk names such as large.dat-aab show in the list.
            sent.add(new File(target).getName());
            return super.copy(in, target, tm, options);
        }

        @Override
        public void doPostProcessing(String baseName, List<FileInfo> files, String targetDirectory) throws TransferRestartRequest {
            // Post-decrement: with 1, the first round throws and the second passes; with
            // Integer.MAX_VALUE every round throws.
            if (restarts-- > 0) {
                // the small file checks out, the large one does not
                files.get(0).setTransferred(true);
                throw new TransferRestartRequest();
            }
        }
    }

    @Test
    public void restartResendsOnlyWhatWasNotTransferredABoundedNumberOfTimes() throws Exception {
        RestartingTarget once = new RestartingTarget(1);
        TransferTask task = run(fileSet(), once, target);
        assertEquals(RaptorTaskStatus.FINISHED, task.getDescriptor().getStatus());
        // Seven sends: the first round sends small.dat and three chunks, and the one restart
        // resends only the three chunks of the file still untransferred.
        assertEquals(Arrays.asList("small.dat", "large.dat-aaa", "large.dat-aab", "large.dat-aac",
                "large.dat-aaa", "large.dat-aab", "large.dat-aac"), once.sent);

        RestartingTarget always = new RestartingTarget(Integer.MAX_VALUE);
        task = run(fileSet(), always, target);
        assertEquals(RaptorTaskStatus.FAILED, task.getDescriptor().getStatus());
        assertEquals(TransferMessages.format("TransferTask.tooManyRestarts", TransferTask.MAX_RESTARTS),
                task.getDescriptor().getThrowable().getMessage());
        // The small file goes once, and the three chunks go in the first round and in each of
        // MAX_RESTARTS restarts; with MAX_RESTARTS = 3 that is 1 + 3 * 4 = 13.
        assertEquals(1 + 3 * (TransferTask.MAX_RESTARTS + 1), always.sent.size());
    }

    @Test
    public void unreachableOrFailingTargetFailsTheTaskWithItsMessage() throws Exception {
        // A subfolder of target that is never created, so writing small.dat into it fails.
        String missing = target + "no" + File.separator;
        TransferTask task = run(fileSet(), Location.getLocal(), missing);
        assertEquals(RaptorTaskStatus.FAILED, task.getDescriptor().getStatus());
        Throwable t = task.getDescriptor().getThrowable();
        assertTrue(t instanceof TaskException);
        assertTrue(t.getMessage(), t.getMessage().startsWith("Can not write " + missing + "small.dat"));

        final String noSpace = TransferMessages.getString(TransferMessages.TransferControlTask_doPreprocessingOnTarget_noSpace);
        task = run(fileSet(), new Location() {
            @Override
            public boolean doPreProcessing(String baseName, List<FileInfo> files, String dir) throws IOException {
                throw new IOException(noSpace);
            }
        }, target);
        assertEquals(TransferMessages.format("TransferTask.preProcessingFailed", noSpace), task.getDescriptor().getThrowable().getMessage());
        assertTrue(noSpace, noSpace.startsWith("There is not enough"));
        // Failing pre-processing stops the task before any copy, and the run into the missing
        // folder wrote nothing here, so target stays empty.
        assertEquals(0, new File(target).list().length);

        task = run(fileSet(), new Location() {
            @Override
            public void connect() throws IOException {
                throw new IOException("refused");
            }
        }, target);
        // The connect failure's own message, refused, is kept at the end of the task's message.
        assertTrue(task.getDescriptor().getThrowable().getMessage().matches("Can not reach .*: refused"));
    }

    /** Counts what one file's monitor hears. */
    static class Recorder extends RaptorTaskAdapter implements TransferTaskProgressListener {
        /**
         * Gets init and end once per chunk the monitor copies, in call order.
         */
        final List<String> calls = new ArrayList<String>();
        final List<Integer> progress = new ArrayList<Integer>();
        /**
         * Released when the recorder itself hears the task finish; the restart test waits on it.
         */
        final CountDownLatch finished = new CountDownLatch(1);
        long bytes;

        @Override
        public void init(int op, String src, String dest, long max) {
            calls.add("init");
        }

        @Override
        public boolean count(long count) {
            // Adds up the byte counts reported during copies, so the total can be checked against
            // the file size.
            bytes += count;
            return true;
        }

        @Override
        public void end() {
            calls.add("end");
        }

        @Override
        public void progressChanged(RaptorTaskEvent e) {
            progress.add(e.getTaskDescriptor().getProgress());
        }

        @Override
        public void taskFinished(RaptorTaskEvent e) {
            finished.countDown();
        }
    }

    @Test
    public void listenersSeeInitCountEndAndProgressReaches100() throws Exception {
        FileSet files = fileSet();
        Recorder recorder = new Recorder();
        // Index 1 must be the large file: the assertions below expect three init and end pairs and
        // 2500 bytes.
        files.getFileInfos(Location.getLocal(), target).get(1).addListener(recorder);
        List<Integer> progress = Collections.synchronizedList(new ArrayList<Integer>());
        TransferTask task = TransferManager.INSTANCE.createTransferTask("p" + System.nanoTime(),
                IRaptorTaskRunMode.Mode.BACKGROUND, files, Location.getLocal(), target);
        // Collects the task-level progress, apart from the per-file recorder, to check that it
        // ends at 100.
        task.getDescriptor().addListener(new RaptorTaskAdapter() {
            @Override
            public void progressChanged(RaptorTaskEvent e) {
                progress.add(e.getTaskDescriptor().getProgress());
            }
        });
        run(task);
        assertEquals(Arrays.asList("init", "end", "init", "end", "init", "end"), recorder.calls);
        assertEquals(2500, recorder.bytes);
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
    }

    @Test
    public void fileListenerHearsProgressOnceAndTheFinishAfterARestart() throws Exception {
        FileSet files = fileSet();
        Recorder recorder = new Recorder();
        files.getFileInfos(Location.getLocal(), target).get(1).addListener(recorder);
        run(files, new RestartingTarget(1), target);
        // run waited on its own latch, so the recorder's finish signal is awaited separately here.
        assertTrue(recorder.finished.await(10, TimeUnit.SECONDS));
        assertEquals(Integer.valueOf(100), recorder.progress.get(recorder.progress.size() - 1));
        // Neighbouring values must differ: a repeat would mean a progress change was reported
        // twice after the restart.
        for (int i = 1; i < recorder.progress.size(); i++) {
            // the monitors of the round before the restart no longer tell each change a second time
            assertNotEquals(recorder.progress.toString(), recorder.progress.get(i - 1), recorder.progress.get(i));
        }
    }
}
