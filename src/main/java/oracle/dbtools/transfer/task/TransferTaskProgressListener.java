package oracle.dbtools.transfer.task;

import com.jcraft.jsch.SftpProgressMonitor;

import oracle.dbtools.raptor.backgroundTask.IRaptorTaskListener;

/**
 * Hears a transfer's byte progress (init, count, end, as an SFTP upload reports it) and the
 * state changes of the task that runs it.
 */
public interface TransferTaskProgressListener extends IRaptorTaskListener, SftpProgressMonitor {
}
