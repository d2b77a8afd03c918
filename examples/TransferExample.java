import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;

import oracle.dbtools.raptor.backgroundTask.IRaptorTaskRunMode;
import oracle.dbtools.raptor.backgroundTask.RaptorTaskAdapter;
import oracle.dbtools.raptor.backgroundTask.RaptorTaskDescriptor;
import oracle.dbtools.raptor.backgroundTask.RaptorTaskEvent;
import oracle.dbtools.raptor.backgroundTask.RaptorTaskManager;
import oracle.dbtools.transfer.TransferManager;
import oracle.dbtools.transfer.file.FileSet;
import oracle.dbtools.transfer.location.JSchLocation;
import oracle.dbtools.transfer.location.Location;
import oracle.dbtools.transfer.location.OracleStorageCloudService;
import oracle.dbtools.transfer.task.TransferTask;

/**
 * Sends the files named after the first argument to the target it names, then prints the file
 * set as JSON and how the transfer ended.
 * Usage: TransferExample target file...
 *   target: a local folder, or an SSH host's folder ssh://user[:password]@host[:port]/folder/[?key=keyfile]
 *   (with a key file, the password part is the key's pass phrase), or an object store container
 *   as file:/store-folder/container (sign in with -Doss.username=.. -Doss.password=..)
 */
public class TransferExample {
    public static void main(String[] args) throws Exception {
        TransferManager.INSTANCE.setPackageLogLevel(Level.WARNING);
        FileSet files = new FileSet(Location.getLocal(), Arrays.asList(args).subList(1, args.length));
        TransferTask task = TransferManager.INSTANCE.createTransferTask("TransferExample" + System.currentTimeMillis(),
                IRaptorTaskRunMode.Mode.BACKGROUND, files, location(args[0]), folder(args[0]));
        CountDownLatch ended = new CountDownLatch(1);
        task.getDescriptor().addListener(new RaptorTaskAdapter() {
            @Override
            public void taskFinished(RaptorTaskEvent e) {
                ended.countDown();
            }

            @Override
            public void taskFailed(RaptorTaskEvent e) {
                ended.countDown();
            }

            @Override
            public void taskCancelled(RaptorTaskEvent e) {
                ended.countDown();
            }
        });
        RaptorTaskManager.getInstance().addTask(task);
        ended.await();
        System.out.println(files.asJson());
        RaptorTaskDescriptor d = task.getDescriptor();
        System.out.println(d.getStatus() + (null == d.getThrowable() ? "" : ": " + d.getThrowable().getMessage()));
    }

    /** The location the target argument names. */
    static Location location(String target) throws Exception {
        if (target.startsWith("ssh://")) {
            URI uri = new URI(target);
            String[] user = uri.getUserInfo().split(":", 2);
            String key = null == uri.getQuery() ? null : uri.getQuery().replaceFirst("^key=", "");
            JSchLocation ssh = new JSchLocation(uri.getHost(), uri.getPort() < 0 ? 22 : uri.getPort(), user[0], key);
            ssh.setPassword(user.length > 1 ? user[1] : null);
            return ssh;
        }
        if (target.startsWith("file:")) {
            // the service URL is the part up to the container's name
            return new OracleStorageCloudService(System.getProperty(OracleStorageCloudService.SERVICE_NAME_KEY, "storage"),
                    System.getProperty(OracleStorageCloudService.IDENTITY_DOMAIN_KEY, "domain"),
                    System.getProperty(OracleStorageCloudService.USERNAME_KEY, System.getProperty("user.name")),
                    System.getProperty(OracleStorageCloudService.PASSWORD_KEY, "").toCharArray(), target.substring(0, target.lastIndexOf('/') + 1));
        }
        return Location.getLocal();
    }

    /** The folder at that location, ending with a separator. */
    static String folder(String target) {
        if (target.startsWith("ssh://")) {
            target = URI.create(target).getPath();
        }
        if (target.startsWith("file:")) {
            return target.substring(target.lastIndexOf('/') + 1) + "/";
        }
        return target.endsWith(File.separator) ? target : target + File.separator;
    }
}
