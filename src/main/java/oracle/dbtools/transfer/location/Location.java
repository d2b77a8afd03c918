/*
 * Represents the local file system as a transfer source or target and supplies default behavior
 * that JSchLocation overrides for remote hosts. It reads a file range as a stream or an MD5,
 * copies streams to local paths, checks sizes and times script runs. Pre- and post-processing do
 * nothing here, and executeScript returns null. A single lazily created instance stands for the
 * local machine.
 */
package oracle.dbtools.transfer.location;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

import oracle.dbtools.transfer.file.FileInfo;
import oracle.dbtools.transfer.task.TransferRestartRequest;
import oracle.dbtools.transfer.task.TransferTaskProgressMonitor;
import oracle.dbtools.transfer.utility.MD5;
import oracle.dbtools.transfer.utility.ScriptOutput;
import oracle.dbtools.util.Logger;

public class Location {
    private static Location LOCAL;

    protected Location () {
    }
    
    /**
     * Creates the shared instance on first call and returns that same object afterwards.
     */
    public static Location getLocal() {
        if ( null == LOCAL ) {
            LOCAL = new Location();
        }
        return LOCAL;
    }

    public boolean isCloneable() {
        return true;
    }

    @Override
    public Location clone() {
        // Returns a new instance rather than the shared one, so its toString does not show the
        // hostname.
        return new Location();
    }

    public void connect() throws IOException {
        Logger.info(getClass(), String.valueOf(this));
    }

    public void disconnect() {
        Logger.info(getClass(), String.valueOf(this));
    }

    /**
     * Reads up to size bytes starting at position. A short read at end of file gives a stream
     * shorter than size.
     */
    public InputStream asInputStream(Path file, long position, long size) throws IOException {
        Logger.fine(getClass(), file + ", pos=" + position + ", size=" + size);
        assert size < Integer.MAX_VALUE;
        byte [] buf = new byte[(int) size];

        ByteArrayInputStream in;
        int bytesAvail = readBytes(file, position, size, buf);
        in = new ByteArrayInputStream (buf, 0, bytesAvail);
        Logger.fine(getClass(), bytesAvail + " bytes available in " + in);
        return in;
    }

    /**
     * The monitor receives in.available() as the expected total and a single count once the whole
     * copy has finished. Without REPLACE_EXISTING, Files.copy fails if the target exists.
     */
    public long copy(InputStream in, String target, TransferTaskProgressMonitor tm, CopyOption... options) throws IOException {
        Logger.fine(getClass(),in + ", " + target + ", " + Arrays.toString(options));
        if ( null != tm ) {
            tm.init(0, null, target, in.available());
        }
        long result = Files.copy(in, Paths.get(target), options);
        if ( null != tm ) {
            tm.count(result);
            tm.end();
        }
        Logger.fine(getClass(),result + " bytes written");
        return result;
    }

    public boolean verifySize (String toFile, long size) {
        Logger.fine(getClass(),toFile + ", size=" + size);
        // File.length is 0 for a missing file, so checking a size of 0 against a missing file
        // returns true.
        boolean result = size == new File(toFile).length();
        Logger.fine(getClass(),String.valueOf(result));
        return result;
    }

    private DecimalFormat df = new DecimalFormat( "#0.0000" );

    public ScriptOutput logExecuteScript (String stage, String script, String scriptFile, String dir) {
        long start = System.nanoTime();
        ScriptOutput output = executeScript(script, scriptFile, dir);
        long elapsed = System.nanoTime() - start;
        Logger.info(getClass(), stage + " r/c: " + output.rc + " in " + df.format( ((double)elapsed) / 1_000_000_000.0 ) + " seconds" );

        // return codes 0 and 7 are not logged as warnings
        if ( 0 != output.rc  && 7 != output.rc ) {
            Logger.warn(getClass(), stage + " stderr:\n" + output.stderr + "\n stdout:\n" + output.stdout );
        }

        return output;
    }
    /**
     * Run a bash script and return the output as string.
     * JSchLocation overrides to allow for remote execution.
     * The base implementation does not run scripts and returns null.
     * @param script
     * @return process output.
     */
    public ScriptOutput executeScript(String script, String scriptFile, String dir) {
        return null;
    }

    private static ByteBuffer CHUNK_SIZE_BYTE_BUF = ByteBuffer.allocateDirect((int)FileInfo.CHUNK_SIZE);
    /**
     * The shared direct buffer of CHUNK_SIZE is used under its lock. Any other size, such as a
     * 300-byte final chunk, gets an exact-sized buffer so only that many bytes are hashed. Returns
     * null if the file cannot be read.
     */
    public MD5 getMd5(Path file, long position, long size) {
        assert size < Integer.MAX_VALUE;
        MD5 md5 = new MD5();
        synchronized(CHUNK_SIZE_BYTE_BUF){
            ByteBuffer buf = CHUNK_SIZE_BYTE_BUF;
    
            //final chunk
            if ( size != buf.capacity()) {
                buf = ByteBuffer.allocate((int) size);
            }
    
            try (FileInputStream in = new FileInputStream(file.toString())) {
                try (FileChannel channel = in.getChannel()) {
                    buf.clear();
                    // A single read, so fewer bytes than the buffer holds may be hashed if the
                    // channel returns early.
                    channel.read(buf, position);
                    buf.flip();
                    md5.calculate(buf);
                }
            } catch (IOException e) {
                Logger.severe(getClass(), e);
                md5 = null;
            }
        }
        return md5;
    }

    /**
     * Skips to position and makes one read, which may return fewer bytes than size.
     */
    private static int readBytes(Path file, long position, long size, byte[] buf) throws IOException {
        assert size == buf.length;
        int bytesAvail = 0;
        try ( BufferedInputStream in = new BufferedInputStream (new FileInputStream(file.toString())) ) {
            in.skip(position);
            
            bytesAvail = in.read(buf, 0, (int)size);
            Logger.fine(Location.class, bytesAvail + " bytes available in " + buf);
        }
        return bytesAvail;
    }

    @Override
    public String toString() {
        if ( LOCAL == this) {
            // HOSTNAME comes from the environment and prints as null when it is unset.
            String hostname = System.getenv("HOSTNAME");
            return hostname + ": " + super.toString();
        } else {
            return super.toString();
        }
    }

    /**
     * The local file system needs no preparation, so transfers always proceed.
     */
    public boolean doPreProcessing (final String baseName, final List <FileInfo> files, final String targetDirectory) throws IOException {
        return true;
    }

    public void doPostProcessing (final String baseName, final List <FileInfo> files, final String targetDirectory) throws IOException, TransferRestartRequest {
        //no-op
    }
}
