package oracle.dbtools.transfer.location;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.dbtools.raptor.backgroundTask.IRaptorTaskRunMode;
import oracle.dbtools.raptor.backgroundTask.RaptorTaskDescriptor;
import oracle.dbtools.raptor.backgroundTask.RaptorTaskStatus;
import oracle.dbtools.transfer.TransferManager;
import oracle.dbtools.transfer.TransferMessages;
import oracle.dbtools.transfer.file.FileInfo;
import oracle.dbtools.transfer.file.FileSet;
import oracle.dbtools.transfer.task.TransferTask;
import oracle.dbtools.transfer.task.TransferTaskProgressMonitor;
import oracle.dbtools.transfer.task.TransferTaskTest;

/**
 * Transfers to the object store stand-in, whose store is a folder named by a file: URL.
 */
public class OracleStorageCloudServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private long chunkSize;
    private Path store;
    private Path big;
    private Path small;
    private byte[] bigBytes = new byte[2500];

    @Before
    public void setUp() throws Exception {
        chunkSize = FileInfo.CHUNK_SIZE;
        FileInfo.CHUNK_SIZE = 1000;
        store = tmp.newFolder("store").toPath();
        new Random(7).nextBytes(bigBytes);
        big = Files.write(tmp.newFolder("src").toPath().resolve("big.bin"), bigBytes);
        small = Files.write(big.resolveSibling("small.txt"), "hello".getBytes("UTF-8"));
    }

    @After
    public void tearDown() {
        FileInfo.CHUNK_SIZE = chunkSize;
    }

    private OracleStorageCloudService target(String password) {
        return new OracleStorageCloudService("svc", "domain", "user", password.toCharArray(), store.toUri().toString());
    }

    /** Runs a transfer of big and small to container "box" through the task manager. */
    private RaptorTaskDescriptor transfer(OracleStorageCloudService target) throws Exception {
        FileSet files = new FileSet(Location.getLocal(), Arrays.asList(big.toString(), small.toString()));
        TransferTask task = TransferManager.INSTANCE.createTransferTask("t" + System.nanoTime(), IRaptorTaskRunMode.Mode.BACKGROUND, files, target, "box/");
        TransferTaskTest.run(task);
        for (FileInfo fi : files.getFileInfos(target, "box/")) {
            assertEquals(task.getDescriptor().getStatus() == RaptorTaskStatus.FINISHED, fi.isTransferred());
        }
        return task.getDescriptor();
    }

    private byte[] read(String object, long offset, long length) throws Exception {
        OracleStorageCloudService reader = target("pw");
        reader.connect();
        try (InputStream in = reader.asInputStream(Paths.get("box", object), offset, length)) {
            return in.readAllBytes();
        } finally {
            reader.disconnect();
        }
    }

    @Test
    public void chunkedFileEndsAsSegmentsAndManifest() throws Exception {
        RaptorTaskDescriptor result = transfer(target("pw"));

        assertEquals(String.valueOf(result.getThrowable()), RaptorTaskStatus.FINISHED, result.getStatus());
        Path box = store.resolve("box");
        assertEquals(1000, Files.size(box.resolve("big.bin-aaa")));
        assertEquals(1000, Files.size(box.resolve("big.bin-aab")));
        assertEquals(500, Files.size(box.resolve("big.bin-aac")));
        assertArrayEquals(bigBytes, read("big.bin", 0, 2500));
        assertArrayEquals("hello".getBytes("UTF-8"), read("small.txt", 0, 5));
        assertArrayEquals(Arrays.copyOfRange(bigBytes, 1000, 2000), read("big.bin", 1000, 1000));
    }

    @Test
    public void rerunSendsOnlyWhatIsMissingOrDiffers() throws Exception {
        transfer(target("pw"));
        Path box = store.resolve("box");
        FileTime old = FileTime.fromMillis(0);
        for (String name : new String[] { "big.bin-aaa", "big.bin-aab", "big.bin-aac", "small.txt" }) {
            Files.setLastModifiedTime(box.resolve(name), old);
        }

        assertEquals(RaptorTaskStatus.FINISHED, transfer(target("pw")).getStatus());
        for (String name : new String[] { "big.bin-aaa", "big.bin-aab", "big.bin-aac", "small.txt" }) {
            assertEquals(name, old, Files.getLastModifiedTime(box.resolve(name)));
        }

        // a segment that differs is sent again, and only that one
        Files.write(box.resolve("big.bin-aab"), new byte[1000]);
        Files.setLastModifiedTime(box.resolve("big.bin-aab"), old);
        assertEquals(RaptorTaskStatus.FINISHED, transfer(target("pw")).getStatus());
        assertNotEquals(old, Files.getLastModifiedTime(box.resolve("big.bin-aab")));
        assertEquals(old, Files.getLastModifiedTime(box.resolve("big.bin-aaa")));
        assertArrayEquals(bigBytes, read("big.bin", 0, 2500));
    }

    @Test
    public void quotaSmallerThanFilesFailsPreProcessing() throws Exception {
        Files.write(store.resolve(".quota"), "2000".getBytes("UTF-8"));

        RaptorTaskDescriptor result = transfer(target("pw"));

        assertEquals(RaptorTaskStatus.FAILED, result.getStatus());
        String detail = TransferMessages.format("TransferControlTask.doPreprocessingOnTarget.noSpaceDetail", 2505L, 2000L);
        assertTrue(result.getThrowable().getMessage(), result.getThrowable().getMessage().contains(detail));
        assertTrue(Files.notExists(store.resolve("box").resolve("big.bin-aaa")));
    }

    @Test
    public void quotaCountsAFileAlreadyStoredAsNothing() throws Exception {
        transfer(target("pw"));
        Files.delete(store.resolve("box").resolve("small.txt"));
        Files.write(store.resolve(".quota"), "2502".getBytes("UTF-8"));

        FileSet files = new FileSet(Location.getLocal(), Arrays.asList(big.toString(), small.toString()));
        RaptorTaskDescriptor result = TransferTaskTest.run(TransferManager.INSTANCE.createTransferTask(
            "q" + System.nanoTime(), IRaptorTaskRunMode.Mode.BACKGROUND, files, target("pw"), "box/")).getDescriptor();

        assertEquals(RaptorTaskStatus.FAILED, result.getStatus());
        String detail = TransferMessages.format("TransferControlTask.doPreprocessingOnTarget.noSpaceDetail", 5L, 2L);
        assertTrue(result.getThrowable().getMessage(), result.getThrowable().getMessage().contains(detail));
        assertTrue(Files.notExists(store.resolve("box").resolve("small.txt")));
    }

    @Test
    public void failedSignInFailsConnect() throws Exception {
        RaptorTaskDescriptor result = transfer(target(""));

        assertEquals(RaptorTaskStatus.FAILED, result.getStatus());
        assertTrue(result.getThrowable().getMessage(), result.getThrowable().getMessage().contains("401 Unauthorized"));
        assertTrue(Files.notExists(store.resolve("box")));

        // a second connect signs in again, and fails again
        OracleStorageCloudService oss = target("");
        for (int i = 0; i < 2; i++) {
            try {
                oss.connect();
                fail();
            } catch (IOException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("401 Unauthorized"));
            }
        }
    }

    @Test
    public void rejectedUploadFailsCopy() throws Exception {
        OracleStorageCloudService oss = target("pw");
        oss.connect();
        try {
            oss.copy(new ByteArrayInputStream(new byte[3]), "nobox/x", new TransferTaskProgressMonitor(null));
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("404 Not Found"));
        } finally {
            oss.disconnect();
        }
    }
}
