package oracle.dbtools.transfer.location;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.jcraft.jsch.JSch;

import oracle.dbtools.raptor.backgroundTask.IRaptorTaskRunMode;
import oracle.dbtools.raptor.backgroundTask.RaptorTaskAdapter;
import oracle.dbtools.raptor.backgroundTask.RaptorTaskDescriptor;
import oracle.dbtools.raptor.backgroundTask.RaptorTaskStatus;
import oracle.dbtools.transfer.TransferManager;
import oracle.dbtools.transfer.TransferMessages;
import oracle.dbtools.transfer.file.FileInfo;
import oracle.dbtools.transfer.file.FileSet;
import oracle.dbtools.transfer.task.TransferTask;
import oracle.dbtools.transfer.task.TransferTaskTest;
import oracle.dbtools.transfer.task.TransferTaskProgressListener;

/**
 * Transfers to an SSH host: an SSH server on 127.0.0.1 with SFTP and a bash shell, reached with a
 * key made for the test.
 */
public class JSchLocationTest {

    @ClassRule
    public static TemporaryFolder keys = new TemporaryFolder();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static SshServer sshd;
    private static String keyFile;
    private static KeyPair hostKey;

    private File big;
    private byte[] bigBytes = new byte[2500];
    private String targetDir;
    private int runs;
    private boolean hostKnown = true;

    @BeforeClass
    public static void startServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair user = generator.generateKeyPair();
        File key = keys.newFile("id_test");
        Files.write(key.toPath(), ("-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(user.getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n").getBytes("US-ASCII"));
        keyFile = key.getPath();
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        hostKey = generator.generateKeyPair();
        sshd.setKeyPairProvider(KeyPairProvider.wrap(hostKey));
        sshd.setPublickeyAuthenticator((name, k, session) -> Arrays.equals(k.getEncoded(), user.getPublic().getEncoded()));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        sshd.stop(true);
    }

    @Before
    public void setUp() throws Exception {
        sshd.setShellFactory(new ProcessShellFactory("/bin/bash", "/bin/bash"));
        FileInfo.CHUNK_SIZE = 1000;
        new Random(6).nextBytes(bigBytes);
        big = tmp.newFile("big");
        Files.write(big.toPath(), bigBytes);
        targetDir = tmp.newFolder("target").getPath() + "/";
    }

    @After
    public void tearDown() {
        FileInfo.CHUNK_SIZE = 10 * 1024 * 1024;
    }

    /** Records the targets each upload starts; deletes the target named in deleteOnce after its first upload. */
    static class Uploads extends RaptorTaskAdapter implements TransferTaskProgressListener {
        final List<String> targets = new ArrayList<String>();
        String deleteOnce;
        String dest;

        @Override
        public void init(int op, String src, String dest, long max) {
            this.dest = dest;
            targets.add(new File(dest).getName());
        }

        @Override
        public boolean count(long bytes) {
            return true;
        }

        @Override
        public void end() {
            if (new File(dest).getName().equals(deleteOnce)) {
                deleteOnce = null;
                new File(dest).delete();
            }
        }
    }

    /**
     * Runs a transfer of big to targetDir through a new JSchLocation and waits for its end; the
     * server's key is known to it, as a known_hosts line, unless hostKnown is false.
     */
    private RaptorTaskDescriptor transfer(Uploads uploads) throws Exception {
        JSchLocation ssh = new JSchLocation("127.0.0.1", sshd.getPort(), System.getProperty("user.name"), keyFile);
        ssh.setPassword(null);
        if (hostKnown) {
            JSch known = new JSch();
            known.setKnownHosts(new ByteArrayInputStream(("[127.0.0.1]:" + sshd.getPort() + " "
                    + PublicKeyEntry.toString(hostKey.getPublic()) + "\n").getBytes("US-ASCII")));
            ssh.getSession().setHostKeyRepository(known.getHostKeyRepository());
        }
        FileSet fileSet = new FileSet(Location.getLocal(), Collections.singletonList(big.getPath()));
        for (FileInfo info : fileSet.getFileInfos(ssh, targetDir)) {
            info.addListener(uploads);
        }
        TransferTask task = TransferManager.INSTANCE.createTransferTask("jsch" + runs++, IRaptorTaskRunMode.Mode.BACKGROUND,
                fileSet, ssh, targetDir);
        TransferTaskTest.run(task);
        return task.getDescriptor();
    }

    private void assertArrived(RaptorTaskDescriptor descriptor) throws Exception {
        assertEquals(String.valueOf(descriptor.getThrowable()), RaptorTaskStatus.FINISHED, descriptor.getStatus());
        assertArrayEquals(bigBytes, Files.readAllBytes(new File(targetDir, "big").toPath()));
        assertFalse(Arrays.toString(new File(targetDir).list()), new File(targetDir, "big-aaa").exists()
                || new File(targetDir, "big-aab").exists() || new File(targetDir, "big-aac").exists());
    }

    private void putChunks(int spoiled) throws Exception {
        for (int i = 0; i < 3; i++) {
            byte[] chunk = Arrays.copyOfRange(bigBytes, i * 1000, Math.min(2500, i * 1000 + 1000));
            if (i == spoiled) {
                chunk[7] ^= 1;
            }
            Files.write(new File(targetDir, "big-aa" + (char) ('a' + i)).toPath(), chunk);
        }
    }

    @Test
    public void sendsChunksAndJoinsThemOnTheTarget() throws Exception {
        Uploads uploads = new Uploads();
        assertArrived(transfer(uploads));
        assertEquals(Arrays.asList("big-aaa", "big-aab", "big-aac"), uploads.targets);
        assertEquals("rwx------",
                PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(targetDir, "jsch0.bash").toPath())));
    }

    @Test
    public void unknownHostIsRefused() throws Exception {
        hostKnown = false;
        Uploads uploads = new Uploads();
        assertEquals(RaptorTaskStatus.FAILED, transfer(uploads).getStatus());
        assertEquals(Collections.emptyList(), uploads.targets);
    }

    @Test
    public void secondRunFindsTheFileAndSendsNothing() throws Exception {
        assertArrived(transfer(new Uploads()));
        Uploads again = new Uploads();
        assertArrived(transfer(again));
        assertEquals(Collections.emptyList(), again.targets);
    }

    @Test
    public void spoiledChunkOnTheTargetIsSentAgain() throws Exception {
        putChunks(1);
        Uploads uploads = new Uploads();
        assertArrived(transfer(uploads));
        assertEquals(Arrays.asList("big-aab"), uploads.targets);
    }

    @Test
    public void missingChunkAfterTheTransferRestartsIt() throws Exception {
        Uploads uploads = new Uploads();
        uploads.deleteOnce = "big-aab";
        assertArrived(transfer(uploads));
        assertEquals(Arrays.asList("big-aaa", "big-aab", "big-aac", "big-aab"), uploads.targets);
    }

    @Test
    public void tooLittleSpaceStopsTheTransfer() throws Exception {
        File bin = tmp.newFolder("bin");
        File df = new File(bin, "df");
        Files.write(df.toPath(), "#!/bin/bash\necho 'Filesystem 1024-blocks Used Available Capacity Mounted on'\necho 'fs 10 10 0 100% /'\n".getBytes());
        df.setExecutable(true);
        String shell = "PATH=" + bin + ":$PATH /bin/bash";
        sshd.setShellFactory(new ProcessShellFactory(shell, shell));
        Uploads uploads = new Uploads();
        RaptorTaskDescriptor descriptor = transfer(uploads);
        assertEquals(RaptorTaskStatus.FAILED, descriptor.getStatus());
        assertTrue(String.valueOf(descriptor.getThrowable().getMessage()), descriptor.getThrowable().getMessage()
                .contains(TransferMessages.getString("TransferControlTask.doPreprocessingOnTarget.noSpace")));
        assertEquals(Collections.emptyList(), uploads.targets);
        assertFalse(new File(targetDir, "big").exists());
    }
}
