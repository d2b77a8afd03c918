/*
 * Gives static logging calls, one per level, that all forward to the private log method. That
 * method looks up the java.util.logging logger by the class name on every call, so whatever levels
 * and handlers are set for that name apply. It builds the record by hand so the source class and
 * method name the caller rather than this class.
 */
package oracle.dbtools.util;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Static logging calls over java.util.logging: each record goes to the logger named by the
 * calling class, with that class as its source.
 */
public final class Logger {

    private Logger() {
    }

    public static void finer(Class<?> cls, String msg) {
        log(cls, Level.FINER, msg, null);
    }

    public static void fine(Class<?> cls, String msg) {
        log(cls, Level.FINE, msg, null);
    }

    public static void fine(Class<?> cls, String msg, Throwable t) {
        log(cls, Level.FINE, msg, t);
    }

    public static void info(Class<?> cls, String msg) {
        log(cls, Level.INFO, msg, null);
    }

    public static void warn(Class<?> cls, String msg) {
        log(cls, Level.WARNING, msg, null);
    }

    public static void warn(Class<?> cls, String msg, Throwable t) {
        log(cls, Level.WARNING, msg, t);
    }

    public static void severe(Class<?> cls, String msg) {
        log(cls, Level.SEVERE, msg, null);
    }

    public static void severe(Class<?> cls, String msg, Throwable t) {
        log(cls, Level.SEVERE, msg, t);
    }

    /**
     * The throwable's string form becomes the message, so the record reads sensibly without any
     * other text.
     */
    public static void severe(Class<?> cls, Throwable t) {
        log(cls, Level.SEVERE, String.valueOf(t), t);
    }

    /**
     * An exception swallowed on purpose.
     */
    public static void ignore(Class<?> cls, Throwable t) {
        // FINEST keeps these out of the log unless the logger is set to its most detailed level.
        log(cls, Level.FINEST, String.valueOf(t), t);
    }

    private static void log(Class<?> cls, Level level, String msg, Throwable t) {
        java.util.logging.Logger logger = java.util.logging.Logger.getLogger(cls.getName());
        // Returning here skips building the record and capturing the stack whenever the level is
        // off.
        if (!logger.isLoggable(level)) {
            return;
        }
        LogRecord record = new LogRecord(level, msg);
        record.setSourceClassName(cls.getName());
        // Index 0 is log itself and index 1 the public method that called it; each public method
        // calls log directly, so index 2 is the code that asked to log.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        if (stack.length > 2) {
            record.setSourceMethodName(stack[2].getMethodName());
        }
        record.setThrown(t);
        // The logger name is copied into the record so handlers and formatters can show it.
        record.setLoggerName(logger.getName());
        logger.log(record);
    }
}
