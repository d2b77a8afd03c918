/*
 * Keeps one shared instance that creates transfer tasks and sets up java.util.logging output for
 * this package. createTransferTask passes its arguments straight to a new TransferTask.
 * setPackageLogStream attaches a stream handler to the package logger, and setPackageLogLevel sets
 * that logger's level, which then decides which records reach the handler.
 */
package oracle.dbtools.transfer;

import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import oracle.dbtools.raptor.backgroundTask.IRaptorTaskRunMode;
import oracle.dbtools.transfer.file.FileSet;
import oracle.dbtools.transfer.location.Location;
import oracle.dbtools.transfer.task.TransferTask;

public class TransferManager {

	private TransferManager() {};
	
	/**
	 * The only instance, since the constructor is private; callers reach every method through this
	 * field.
	 */
	public static TransferManager INSTANCE = new TransferManager();
	

	public TransferTask createTransferTask(String parentUniqueId, IRaptorTaskRunMode taskRunMode, FileSet fileSet, Location targetLocation, String targetDir) {
		return new TransferTask(parentUniqueId, taskRunMode, fileSet, targetLocation, targetDir);
	}

    /**
     * Named after the package, so this logger is the parent of loggers named under this package,
     * and their records propagate to its handlers when those loggers use parent handlers.
     */
    Logger logger = Logger.getLogger(getClass().getPackage().getName());

    /** Adds a handler that writes this package's log records to the given java.io.OutputStream,
     *  flushing after each record.
	 */
	public void setPackageLogStream(OutputStream out, boolean useParentHandlers) {
		// need a consistent format 
		System.setProperty("java.util.logging.SimpleFormatter.format",
                "%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS %4$-6s %2$s %5$s%6$s%n");
		
		// The format property set above gives date, time, level padded to six characters, source,
		// message and any thrown stack trace; this subclass puts the current thread's toString in
		// front of that line.
		SimpleFormatter formatter = new SimpleFormatter() {
			@Override
	        public synchronized String format(LogRecord record) {
	        	return Thread.currentThread().toString() + " " + super.format(record);
	        }
		};
		// Flushing after each record writes output at once instead of leaving it in the
		// StreamHandler's buffer.
		StreamHandler  streamHandler = new StreamHandler(out, formatter) {
			@Override
			public synchronized void publish(LogRecord record) {
				super.publish(record);
				flush();
			}
		};
		// The handler passes every record; the package logger's level decides what is written.
		streamHandler.setLevel(Level.ALL);
		logger.addHandler(streamHandler);
		// With false, records stop at this logger and are not also written by the root logger's
		// handlers.
		logger.setUseParentHandlers(useParentHandlers);
		// Names the two standard streams; any other stream is shown by its toString.
		String outName = out == System.out? "System.out" : out == System.err? "System.err" : String.valueOf(out);
		oracle.dbtools.util.Logger.info(getClass(), outName + ", useParentHandlers=" + useParentHandlers);
	}

	/**
	 * Logs the new level before applying it to the package logger.
	 */
	public void setPackageLogLevel(Level level) {
		oracle.dbtools.util.Logger.info(getClass(), String.valueOf(level));
		logger.setLevel(level);
	}
}
