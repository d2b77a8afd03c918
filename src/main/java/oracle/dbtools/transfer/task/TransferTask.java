package oracle.dbtools.transfer.task;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.StandardCopyOption;
import java.util.List;

import oracle.dbtools.raptor.backgroundTask.IRaptorTaskRunMode;
import oracle.dbtools.raptor.backgroundTask.RaptorTask;
import oracle.dbtools.raptor.backgroundTask.TaskException;
import oracle.dbtools.transfer.TransferMessages;
import oracle.dbtools.transfer.file.FileChunk;
import oracle.dbtools.transfer.file.FileInfo;
import oracle.dbtools.transfer.file.FileSet;
import oracle.dbtools.transfer.location.Location;
import oracle.dbtools.util.Logger;

/**
 * Sends the files of a FileSet into a folder at a target Location, chunk by chunk. The target
 * checks what it already holds before the transfer and what arrived after it; when it asks for a
 * restart, the files not yet transferred are sent again, at most MAX_RESTARTS times. Progress goes
 * to a root monitor, one monitor per file (and their listeners) and the task's descriptor.
 */
public class TransferTask extends RaptorTask<Void> {

    static final int MAX_RESTARTS = 3;

    private final String baseName;
    private final FileSet fileSet;
    private final Location target;
    private final String targetDir;
    private volatile TransferTaskProgressMonitor root;

    /**
     * @param parentUniqueId names the task and the script and log files it leaves on the target,
     *        so it must be unique and a valid file name
     * @param targetDir ends with a separator
     */
    public TransferTask(String parentUniqueId, IRaptorTaskRunMode taskRunMode, FileSet fileSet, Location target, String targetDir) {
        super(parentUniqueId, false, taskRunMode);
        this.baseName = parentUniqueId;
        this.fileSet = fileSet;
        this.target = target;
        this.targetDir = targetDir;
    }

    @Override
    protected Void doWork() throws TaskException {
        List<FileInfo> files = fileSet.getFileInfos(target, targetDir);
        Location source = fileSet.getLocation();
        try {
            connect(source);
            connect(target);
            for (int restarts = 0;; restarts++) {
                checkCanProceed();
                try {
                    if (!target.doPreProcessing(baseName, files, targetDir)) {
                        Logger.warn(getClass(), TransferMessages.getString(TransferMessages.TransferControlTask_doPreprocessingOnTarget_warn));
                    }
                } catch (IOException e) {
                    throw new TaskException(TransferMessages.format("TransferTask.preProcessingFailed", e.getMessage()), e);
                }
                send(files);
                try {
                    target.doPostProcessing(baseName, files, targetDir);
                    break;
                } catch (IOException e) {
                    throw new TaskException(TransferMessages.format("TransferTask.postProcessingFailed", e.getMessage()), e);
                } catch (TransferRestartRequest e) {
                    if (restarts == MAX_RESTARTS) {
                        throw new TaskException(TransferMessages.format("TransferTask.tooManyRestarts", MAX_RESTARTS), e);
                    }
                    Logger.info(getClass(), baseName + ": restart " + (restarts + 1));
                    for (FileInfo fi : files) {
                        if (!fi.isTransferred()) {
                            for (FileChunk chunk : fi.getFileChunks()) {
                                chunk.setTransferred(false);
                            }
                        }
                    }
                }
            }
            for (FileInfo fi : files) {
                boolean all = true;
                for (FileChunk chunk : fi.getFileChunks()) {
                    all &= chunk.isTransferred();
                }
                if (all) {
                    fi.setTransferred(true);
                }
            }
        } finally {
            target.disconnect();
            source.disconnect();
        }
        return null;
    }

    private void connect(Location location) throws TaskException {
        try {
            location.connect();
        } catch (IOException e) {
            throw new TaskException(TransferMessages.format("TransferTask.connectFailed", location, e.getMessage()), e);
        }
    }

    /**
     * Sends every chunk not yet transferred, through a new set of monitors whose offset is what
     * the target already holds; the file monitors take the place of the last ones as the
     * descriptor's listeners.
     */
    private void send(List<FileInfo> files) throws TaskException {
        TransferTaskProgressMonitor monitor = new TransferTaskProgressMonitor(null) {
            @Override
            public boolean count(long value) {
                boolean result = super.count(value);
                showProgress(this);
                return result;
            }
        };
        root = monitor;
        long done = 0;
        for (FileInfo fi : files) {
            getDescriptor().removeListener(fi.getProgressMonitor());
            fi.setProgressMonitor(new TransferTaskProgressMonitor(monitor));
            getDescriptor().addListener(fi.getProgressMonitor());
            fi.getProgressMonitor().setMax(fi.getLength());
            for (FileChunk chunk : fi.getFileChunks()) {
                done += chunk.isTransferred() ? chunk.getSize() : 0;
            }
        }
        monitor.setProgressOffset(done);
        showProgress(monitor);
        for (FileInfo fi : files) {
            if (fi.isTransferred()) {
                continue;
            }
            if (fi.getFileChunks().isEmpty()) {
                // an empty file has no chunks: it is sent whole
                copy(fi, null);
            }
            for (FileChunk chunk : fi.getFileChunks()) {
                if (!chunk.isTransferred()) {
                    checkCanProceed();
                    copy(fi, chunk);
                    chunk.setTransferred(true);
                }
            }
        }
    }

    private void copy(FileInfo fi, FileChunk chunk) throws TaskException {
        String path = null == chunk ? targetDir + fi.getPath().getFileName() : chunk.getTargetPath();
        long size = null == chunk ? 0 : chunk.getSize();
        long written;
        try (InputStream in = null == chunk ? fi.asInputStream() : chunk.asInputStream()) {
            written = target.copy(in, path, fi.getProgressMonitor(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new TaskException(TransferMessages.format("TransferTask.copyFailed", path, String.valueOf(e)), e);
        }
        if (written != size && !target.verifySize(path, size)) {
            // a cancelled upload stops short without an error
            checkCanProceed();
            throw new TaskException(TransferMessages.format("TransferTask.copyShort", path, written, size));
        }
    }

    private void showProgress(TransferTaskProgressMonitor monitor) {
        long max = monitor.getMax();
        int progress = max <= 0 ? 100 : (int) Math.min(100, 100 * monitor.getCount() / max);
        if (progress != getDescriptor().getProgress()) {
            getDescriptor().setProgress(progress);
        }
    }

    /**
     * Stops the upload under way: the monitors then tell the target to stop.
     */
    @Override
    protected boolean cancel() {
        TransferTaskProgressMonitor monitor = root;
        if (null != monitor) {
            monitor.setTaskCancelled(true);
        }
        return true;
    }
}
