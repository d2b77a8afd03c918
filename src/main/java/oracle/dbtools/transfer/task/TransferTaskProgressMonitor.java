/*
 * Tracks transfer progress as a tree of monitors. Each monitor adds up bytes and an expected
 * total, passes every call up to its parent so the root sees the sums, and relays task events to
 * its registered listeners. The first init records the operation, endpoints and start time that
 * logStatus uses for its throughput figures, so init must run before count or end. On a child,
 * count and end re-enter the parent through private overloads that briefly relabel the destination
 * as "TransferTaskTotal". Only the root (no parent) writes info-level throughput lines, at end or
 * every reportByteInterval bytes.
 */
package oracle.dbtools.transfer.task;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.raptor.backgroundTask.RaptorTaskEvent;
import oracle.dbtools.util.Logger;

public class TransferTaskProgressMonitor implements
        TransferTaskProgressListener {

    /**
     * Receives every setMax, init, count, end and progress offset call made here; null marks the
     * root, the only monitor that logs throughput at info level.
     */
    private TransferTaskProgressMonitor parent;

    /**
     * Pads to at least two integer digits and four decimals, e.g. 3.5 formats as "03.5000".
     */
    protected DecimalFormat df = new DecimalFormat("#00.0000");

    public TransferTaskProgressMonitor(final TransferTaskProgressMonitor parent) {
        this.parent = parent;
    }

    public TransferTaskProgressMonitor getParent() {
        return parent;
    }

    private List<TransferTaskProgressListener> listeners = new ArrayList<TransferTaskProgressListener>();

    /**
     * Set by the first init; 0 reads as "put", any other value as "get".
     */
    private int op;

    private String source;

    private String destination;

    /**
     * Expected total bytes, built from setMax increments or, if setMax was never called, from the
     * lengths passed to init.
     */
    private long max;

    /**
     * Bytes counted through count; progressOffset is kept apart and only added in getCount.
     */
    private volatile long count;

    /**
     * Count at the last status line; logStatus measures its interval from here.
     */
    private volatile long prevReportedCount;

    /**
     * Once setMax has run, init lengths stop adding to max.
     */
    private boolean maxIsSet;

    private boolean taskCancelled;

    /**
     * nanoTime of the first init; 0 means init has not yet run, which is how later init calls are
     * recognised.
     */
    public long start;

    public volatile long prevReportedTime;

    /**
     * Byte step between root status lines; 0 leaves logging to end alone.
     */
    public long reportByteInterval;

    public void addListener(final TransferTaskProgressListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        } // if
    } // addListener(TransferTaskProgressListener):void

    public void removeListener(final TransferTaskProgressListener listener) {
        listeners.remove(listener);
    } // removeListener(TransferTaskProgressListener):void

    public int getOp() {
        return op;
    }

    public String getOpAsString() {
        return op == 0 ? "put" : "get";
    }

    public String getSource() {
        return source;
    }

    public String getDestination() {
        return destination;
    }

    public long getMax() {
        return max;
    }

    /**
     * Adds rather than replaces: calls with 100 and 50 leave max at 150, and the parent gets the
     * same increments, so its max becomes the sum over its children.
     */
    public void setMax(final long value) {
        max += value;
        maxIsSet = true;
        if (parent != null)
            parent.setMax(value);
    } // setMax(long):void

    /**
     * Offset 1000 with 250 bytes counted reports 1250.
     */
    public long getCount() {
        return progressOffset + count;
    }

    public boolean isTaskCancelled() {
        return taskCancelled;
    }

    public void setTaskCancelled(final boolean taskCancelled) {
        this.taskCancelled = taskCancelled;
    }

    @Override
    public void stateChanged(final RaptorTaskEvent event) {
        // The flag is set only by FINISHED or FAILED with a cancelled descriptor; any status not
        // listed throws before listeners hear of it.
        switch (event.getTaskDescriptor().getStatus()) {
        case PAUSED:
        case RUNNABLE:
        case NEW:
            break;
        case FINISHED:
            if (event.getTaskDescriptor().isCancelled()) {
                taskCancelled(event);
            } // if
            break;
        case FAILED:
            if (event.getTaskDescriptor().isCancelled()) {
                taskCancelled(event);
            } // if
            break;
        default:
            throw new IllegalStateException(""
                    + event.getTaskDescriptor().getStatus());
        } // switch
        for (final TransferTaskProgressListener listener : listeners) {
            listener.stateChanged(event);
        } // for
    } // stateChanged(RaptorTaskEvent):void

    private void taskCancelled(final RaptorTaskEvent event) {
        setTaskCancelled(true);
    } // taskCancelled(RaptorTaskEvent):void

    @Override
    public void progressChanged(final RaptorTaskEvent event) {
        for (final TransferTaskProgressListener listener : listeners) {
            listener.progressChanged(event);
        } // for
    } // progressChanged(RaptorTaskEvent):void

    @Override
    public void messageChanged(final RaptorTaskEvent event) {
        for (final TransferTaskProgressListener listener : listeners) {
            listener.messageChanged(event);
        } // for
    } // messageChanged(RaptorTaskEvent):void

    @Override
    public void init(final int op, final String source,
            final String destination, final long length) {
        // The parent is initialised first so it fixes its own start time; children log at finer,
        // the root at fine.
        if (parent != null) {
            parent.init(op, source, destination, length);
            Logger.finer(getClass(),
                    getOpAsString() + ", " + source + ", " + destination
                            + ", " + length);
        } else {
            Logger.fine(getClass(),
                    getOpAsString() + ", " + source + ", " + destination
                            + ", " + length);
        }
        if (!maxIsSet) {
            max += length;
        }
        for (final TransferTaskProgressListener listener : listeners) {
            listener.init(op, source, destination, length);
        } // for
        // Only the first init fixes op, endpoints and start; later calls still add their length to
        // max and still reach listeners.
        if (start == 0) {
            this.op = op;
            this.source = source;
            this.destination = destination;
            start = System.nanoTime();
            prevReportedTime = start;
            prevReportedCount = count;
        } // if
    } // init(int, String, String, long):void

    @Override
    public synchronized boolean count(final long value) {
        boolean result = true;
        count += value;
        if (parent != null) {
            result = parent.count(value, "TransferTaskTotal");
        }
        for (final TransferTaskProgressListener listener : listeners) {
            listener.count(value);
        } // for
        if ((null == parent) && (reportByteInterval > 0)) {
            // With interval 1,000,000 and last report at 0, a line is logged once count passes
            // 1,000,000; logStatus then moves prevReportedCount to the current count.
            if (count > (prevReportedCount + reportByteInterval)) {
                Logger.info(getClass(), logStatus());
            }
        } // if
        return result && !isTaskCancelled();
    } // count(long):boolean

    /**
     * The parent's log lines name "TransferTaskTotal" for the duration of the call, then its own
     * destination is restored.
     */
    private boolean count(final long value, final String destination) {
        final String previousDestination = this.destination;
        this.destination = destination;
        final boolean result = count(value);
        this.destination = previousDestination;
        return result;
    } // count(long, String):boolean

    @Override
    public synchronized void end() {
        if (null == parent) {
            if (0 == reportByteInterval) {
                Logger.info(getClass(), logStatus());
            } // if
            else {
                // With max 5,000,000, offset 0, interval 1,000,000 and the last report at
                // 3,500,000, 5,000,000 < 4,500,000 is false, so no final line is written.
                if ((max - progressOffset) < (prevReportedCount + reportByteInterval)) {
                    Logger.info(getClass(), logStatus());
                } // if
            } // else
            Logger.fine(getClass(),
                    getOpAsString() + ", " + source + ", " + destination
                            + ", " + max);
        } // if
        else {
            Logger.finer(getClass(),
                    getOpAsString() + ", " + source + ", " + destination
                            + ", " + max);
            parent.end("TransferTaskTotal");
        }
        for (final TransferTaskProgressListener listener : listeners) {
            listener.end();
        } // for
    } // end():void

    private void end(final String destination) {
        final String previousDestination = this.destination;
        this.destination = destination;
        end();
        this.destination = previousDestination;
    } // end(String):void

    /**
     * Rates are in MiB (1,048,576 bytes) per second: 2,097,152 bytes in 0.5 s gives 2 MiB at 4
     * MiB/s. The line names both monitors by hex hash code, with "0" for the root's parent.
     */
    private synchronized String logStatus() {
        final long currentTime = System.nanoTime();
        final double reportInterval = (currentTime - prevReportedTime)
                / 1E09;
        final long intervalByteCount = count - prevReportedCount;
        // With no new bytes the markers stay put and an empty line results.
        if (0 == intervalByteCount) {
            return "";
        }
        final double intervalMegabytes = intervalByteCount / 1.048576E06;
        final double intervalByteIncrement = intervalMegabytes / reportInterval;
        final double transferTime = (currentTime - start)
                / 1E09;
        final double megabytesTransfered = count / 1.048576E06;
        final double overallByteIncrement = megabytesTransfered / transferTime;
        final String status = String
                .format("%s %s %s + %sMiB / %ss = %s MiB/s Total: %sMiB / %ss = %s MiB/s",
                        Integer.toHexString(hashCode()),
                        parent == null ? "0" : Integer.toHexString(parent
                                .hashCode()), destination,
                        df.format(intervalMegabytes),
                        df.format(reportInterval),
                        df.format(intervalByteIncrement),
                        df.format(megabytesTransfered),
                        df.format(transferTime),
                        df.format(overallByteIncrement));
        // Moving both markers starts the next interval here, which is what spaces out count's
        // reports.
        prevReportedTime = currentTime;
        prevReportedCount = count;
        return status;
    } // logStatus():String

    private long progressOffset;

    /**
     * Passes up to every ancestor; it shifts getCount and end's final-line check but never count
     * itself.
     */
    public void setProgressOffset(final long progressOffset) {
        this.progressOffset = progressOffset;
        if (parent != null) {
            parent.setProgressOffset(progressOffset);
        }
    } // setProgressOffset(long):void

} // class TransferTaskProgressMonitor
