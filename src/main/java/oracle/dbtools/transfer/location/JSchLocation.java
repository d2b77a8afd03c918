/*
 * Connects to a remote host over SSH with JSch and uses it as a transfer target: files are
 * uploaded over SFTP, and bash scripts run before and after the transfer through a remote shell. A
 * location is built from host, port, user and optional key file, or filled from an existing
 * session by a subclass. setPassword must run before connect, because it creates the session that
 * connectImpl configures and opens. Each copy, size check and script run opens its own channel on
 * that one shared session and closes it when done.
 */
package oracle.dbtools.transfer.location;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpProgressMonitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.CopyOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import oracle.dbtools.transfer.TransferMessages;
import oracle.dbtools.transfer.file.FileInfo;
import oracle.dbtools.transfer.task.TransferRestartRequest;
import oracle.dbtools.transfer.task.TransferTaskProgressMonitor;
import oracle.dbtools.transfer.utility.MD5;
import oracle.dbtools.transfer.utility.ScriptOutput;
import oracle.dbtools.transfer.validation.DataFileScriptGenerator;
import oracle.dbtools.util.Logger;

public class JSchLocation extends Location {

    /**
     * Shared by every instance, so a key file added as an identity here is visible to all later
     * sessions.
     */
    private final static JSch jsch = new JSch();

    private String host;
    private int port;
    private String user;
    private String keyFile; 
    private String userData;

    /**
     * Milliseconds, used for the connect timeout, the socket timeout and the keep-alive interval;
     * setTimeout only takes effect if it is called before connect.
     */
    private int timeout = 15000;

    protected com.jcraft.jsch.Session session;
    public com.jcraft.jsch.Session getSession() {return session;}
    public JSchLocation(String host, int port, String user, String keyFile) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.keyFile = keyFile;
    }

    protected JSchLocation() {
        /* use init to get the host,port,user */
    }

    /**
     * Copies host, port and user from the given session but does not store the session, so the
     * caller must still assign it.
     */
    protected void init (final com.jcraft.jsch.Session session) {
        this.host = session.getHost();
        this.port = session.getPort();
        this.user = session.getUserName();
    }

    @Override
    public void connect() throws IOException {
        try {
            connectImpl();
            Logger.fine(getClass(), String.valueOf(this));
        } catch ( Exception e ) {
            String message = "Unable to connect";
            Logger.severe(getClass(), message, e);
            throw new IOException(message, e);
        }
    }

    /**
     * Does nothing if the session is already connected, so repeated calls are harmless.
     */
    protected void connectImpl() throws JSchException {
        if ( null == session) {
            throw new UnsupportedOperationException("Password must be set before calling connect");
        }

        if ( !session.isConnected() ) {
            // With strict checking on, the connect fails unless the host's key matches the
            // repository that setPassword attached from known_hosts.
            session.setConfig("StrictHostKeyChecking", "yes");
            
            /*
            ** Cipher type for transport layer encryption
            */
            Hashtable <String, String> config = new Hashtable <String, String>();
            config.put("cipher.s2c", "aes128-ctr,aes192-ctr");
            config.put("cipher.c2s", "aes128-ctr,aes192-ctr");
            config.put("CheckCiphers", "");            
            session.setConfig(config); 
                      
            session.setServerAliveInterval(timeout);
            session.setTimeout(timeout);  
            session.connect(timeout);

            Logger.info(getClass(), String.valueOf(this));
        }
    }

    /**
     * Only the first call has any effect, because a session is created only while none exists.
     * With a key file, userData is the key's passphrase and is not kept. Without one, it is the
     * login password and is saved for clone.
     */
    public void setPassword(String userData) throws IOException {
        try {
            if ( null == session ) {
                // The identity-name check keeps the shared JSch from registering the same key file
                // twice.
                if(this.keyFile != null && !this.keyFile.isEmpty() && !JSchLocation.jsch.getIdentityNames().contains(this.keyFile)) {
                    JSchLocation.jsch.addIdentity(new File(this.keyFile).getAbsolutePath(), userData);    
                }
                session = JSchLocation.jsch.getSession(user, host, port);
                /* the host must show the key the user's known_hosts file holds for it */
                JSch knownHosts = new JSch();
                knownHosts.setKnownHosts("~/.ssh/known_hosts");
                session.setHostKeyRepository(knownHosts.getHostKeyRepository());
                if(null == this.keyFile || this.keyFile.isEmpty()) {
                    session.setPassword(userData);
                    this.userData = userData; //save for cloning.
                }
    
                Logger.fine(getClass(), "Session created: " + String.valueOf(session));
            }
        } catch ( Exception e ){
            String message = "Unable to create session";
            Logger.severe(getClass(), message, e);
            throw new IOException(message,e);
        }
    }

    @Override
    public JSchLocation clone() {
        JSchLocation location = new JSchLocation(host,port,user, keyFile);
        try {
            location.setPassword(this.userData);
        } catch ( IOException e ) {
            Logger.severe(getClass(), "Unable to get new session");
            location = null;
        }
        return location;
    }

    @Override
    public void disconnect() {
        if ( null != session ) {
            session.disconnect();
    
            Logger.fine(getClass(),String.valueOf(this));
        }
    }

    @Override
    public InputStream asInputStream(Path file, long position, long size) throws IOException {
        throw new UnsupportedOperationException("Target usage only! TODO: Support as source?");
    }

    @Override
    public MD5 getMd5(Path file, long position, long size) {
        throw new UnsupportedOperationException("Target usage only! TODO: Support as source?");            
    }

    public long copy(InputStream in, String target, CopyOption... options) throws IOException {
        return copy(in, target, null, options);
    }

    @Override
    public long copy(InputStream in, String target, TransferTaskProgressMonitor tm, CopyOption... options) throws IOException {
        Logger.fine(getClass(),in + ", " + target + ", " + Arrays.toString(options));
        assert null != session && session.isConnected();

        int sftpMode = SftpCopyOption.OVERWRITE.sftpCode();
        if ( options != null && options.length > 0 && !StandardCopyOption.REPLACE_EXISTING.equals(options[0]) ) {
            sftpMode =((SftpCopyOption) options[0]).sftpCode();
        }
        JSchProgressMonitor progressMonitor = new JSchProgressMonitor(tm);

        com.jcraft.jsch.ChannelSftp sftpChannel = null;
        try {
            // Opening a channel is serialized on the session because several threads may share it;
            // connecting the channel happens outside the lock.
            synchronized (session) {
                assert null != session && session.isConnected();
                sftpChannel = (com.jcraft.jsch.ChannelSftp) session.openChannel("sftp");
            }            
            sftpChannel.connect();
            //Resume
            long targetSize = 0;
            try { 
                com.jcraft.jsch.SftpATTRS a = sftpChannel.lstat(target);
                targetSize = a.getSize();

                // For example, if the target holds 1,000 bytes of a 4,000-byte stream, 1,000 input
                // bytes are skipped and the remaining 3,000 are appended, so 3,000 is returned.
                if ( targetSize > 0 ) {
                    Logger.info(getClass(), target + " exists, skipping " + targetSize + " bytes.");

                    /* skip what the target already holds and append the rest */
                    in.skip(targetSize);

                    sftpMode = SftpCopyOption.APPEND.sftpCode();
                }
            } catch ( Exception e ) {
                /* Presume target doesn't exist already*/
                Logger.ignore(getClass(), e);
            }

            sftpChannel.put(in, target, progressMonitor, sftpMode);
        } catch (Exception e) {
            String message = "Unable to copy to " + target;
            Logger.fine(getClass(), message, e);
            if ( e instanceof IOException ) {
                throw (IOException) e;
            } else {
                throw new IOException(message, e);
            }
        } finally {
            // The channel is closed on success and on failure so channels are not left open on the
            // shared session.
            if ( null != sftpChannel && sftpChannel.isConnected() ) {
                sftpChannel.disconnect();
            }
        }
        long result = progressMonitor.written;
        Logger.fine(getClass(), result + " bytes written");
        return result;
    }

    // TODO: Refactor this out of JSchLocation!
    /**
     * Copy stream to target location and make it executable
     * (mode 0700).
     * @param in
     * @param target
     * @return bytes written
     * @throws IOException
     */
    private long copyExecutable(ByteArrayInputStream in, String target) throws IOException {
        // Always overwrites, then sets mode 0700 so only the owner can read, write and run the
        // file; executeScript relies on this to run the script by path.
        Logger.fine(getClass(), in + ", " + target);
        assert null != session && session.isConnected();

        int options = SftpCopyOption.OVERWRITE.sftpCode();
        JSchProgressMonitor progressMonitor = new JSchProgressMonitor(null);

        ChannelSftp sftpChannel = null;
        try {
            synchronized (session) {
                assert null != session && session.isConnected();
                sftpChannel = (ChannelSftp) session.openChannel("sftp");
            }            
            sftpChannel.connect();
            sftpChannel.put(in, target, progressMonitor, options);
            sftpChannel.chmod(0700, target);
        } catch (Exception e) {
            String message = "Unable to copy to " + target;
            Logger.fine(getClass(), message, e);
            if ( e instanceof IOException ) {
                throw (IOException) e;
            } else {
                throw new IOException(message, e);
            }
        } finally {
            if ( null != sftpChannel && sftpChannel.isConnected() ) {
                sftpChannel.disconnect();
            }
        }
        long result = progressMonitor.written;
        Logger.fine(getClass(), result + " bytes written");
        return result;
    }    

    @Override
    public boolean verifySize(String toFile, long size) {
        Logger.fine(getClass(),toFile + ", size=" + size);
        ChannelSftp sftpChannel = null;
        boolean result = false;
        try {
            sftpChannel = (ChannelSftp) this.session.openChannel("sftp");
            sftpChannel.connect();
            com.jcraft.jsch.SftpATTRS stat = sftpChannel.stat(toFile);
            result = size == stat.getSize();
        } catch (JSchException e) {
            Logger.severe(getClass(),"Unable to open sftp channel.", e);
        } catch (Exception e) {
            Logger.severe(getClass(),"Unable to stat size.", e);
        } finally {
            if (null != sftpChannel && sftpChannel.isConnected()) {
                sftpChannel.disconnect();
            }
        }

        Logger.fine(getClass(),String.valueOf(result));
        return result;
    }

    /**
     * Wraps an optional delegate monitor and adds up the bytes JSch reports in written. When there
     * is no delegate, it logs throughput when the transfer ends.
     */
    public static class JSchProgressMonitor implements SftpProgressMonitor {

        SftpProgressMonitor monitor;
        public volatile long written;
        public String target;
        public long max;
        public long start;

        public volatile long prevReportedByte;
        public volatile long prevReportedTime;

        private DecimalFormat df = new DecimalFormat("#00.0000");

        public JSchProgressMonitor(SftpProgressMonitor progressMonitor) {
            this.monitor = progressMonitor;
        }

        /**
         * start is set only while it is still zero, so a monitor reused for several puts measures
         * total time from the first one.
         */
        @Override
        public void init(int op, String src, String target, long max) {
            Logger.fine(this.getClass(), "sftp upload: " + target);
            this.target = target;
            //Set start on first init only
            if (start == 0 ) {
                start = System.nanoTime();
                this.prevReportedTime = start;
            }
            if ( null != monitor ) {
                monitor.init(op, src, target, max);
            }
        }

        @Override
        public boolean count(long bytes) {
            boolean result=true;
            if ( null != monitor ) {
                result = monitor.count(bytes);
            }
            written += bytes;
            //Check for overrun
            if ( this.max > 0 && written > this.max/2 ) {
                assert bytes >=0 || bytes <= 0;
            }

            return result;
        }

        @Override
        public void end() {
            // With a delegate present, end-of-transfer reporting is left to it and nothing is
            // logged here.
            if ( null == monitor ) {
                logStatus();
            } else { 
                monitor.end();
            }
        }

        /**
         * Reports the interval since the last report and the total since start. For example,
         * 10,485,760 bytes written in 2 s since the last report gives 10 MiB / 2 s = 5 MiB/s. The
         * previous markers are then moved to now.
         */
        private void logStatus() {
            long currentTime = System.nanoTime();

            double prevElapsedSec = ((double)(currentTime - prevReportedTime)) / 1_000_000_000.0d;

            double prevBytesWritten = (double)written - (double)prevReportedByte;
            double prevMiB = prevBytesWritten / (1024.0d*1024.0d);

            double currentMiBsec = prevMiB / prevElapsedSec;

            double totalElapsedSec = ((double)(currentTime - start)) / 1_000_000_000.0d;
            double totalMiB = ((double) written ) / (1024.0d*1024.0d);

            //hex of Mon/Src - current - total
            String message = String.format ("%s %s %s + %sMiB / %ss = %s MiB/s Total: %sMiB / %ss = %s MiB/s",
                    Integer.toHexString(this.hashCode()),
                    null == monitor ? "0" : Integer.toHexString(monitor.hashCode()),
                            this.target,
                            df.format(prevMiB),
                            df.format(prevElapsedSec),
                            df.format(currentMiBsec),
                            df.format(totalMiB),
                            df.format(totalElapsedSec),
                            df.format(totalMiB/totalElapsedSec)
                    );
            Logger.info(getClass(), message);

            //Reset previous values
            prevReportedTime = currentTime;
            prevReportedByte = this.written;
        }
    }

    public void setTimeout (final int timeout ) {
        this.timeout = timeout;
    }

    /**
     * Passed as a CopyOption to copy and turned into the matching ChannelSftp transfer mode.
     */
    public enum SftpCopyOption implements CopyOption {
        OVERWRITE(ChannelSftp.OVERWRITE),
        RESUME(ChannelSftp.RESUME),
        APPEND(ChannelSftp.APPEND);

        private int code;

        private SftpCopyOption(int code) {
            this.code = code;
        }

        public int sftpCode() {
            return this.code;
        }
    }

    public String getTargetScript(List <FileInfo> fileList) {
        return null;
    }

    /**
     * Run a bash script and return the output as string.
     * The script is copied to the target directory, made executable
     * and run in a remote shell.
     * @param script script with line breaks etc.
     * @return process output.
     */
    @Override
    public ScriptOutput executeScript(String script, String scriptFile, String dir) {
        assert null != script;
        Logger.finer(getClass(),"script = \"" + script + "\"");
        // Ending with exit $? makes the shell close with the script's return code, which becomes
        // the channel's exit status.
        String src = script + "\nexit $?\n";

        ChannelShell channel = null;

        ScriptOutput output = new ScriptOutput();

        try {
            synchronized (this.session) {
                assert null != this.session && this.session.isConnected();
                channel = (ChannelShell) this.session.openChannel("shell");
            }
            ByteArrayInputStream in = new ByteArrayInputStream(src.getBytes());

            String targetScript = dir + scriptFile;
            copyExecutable (in, targetScript);

            //Execute a proper file not stdin
            String targetExecution = targetScript + "\nexit $?\n";
            in = new ByteArrayInputStream(targetExecution.getBytes());
            ByteArrayOutputStream baout = new ByteArrayOutputStream(2*1024);
            ByteArrayOutputStream baoutErr = new ByteArrayOutputStream (2*1024);

            channel.setInputStream(in);
            channel.setOutputStream(baout);
            channel.setExtOutputStream(baoutErr);

            channel.connect(this.timeout);

            //TODO: Timeout?
            do {
                // Polls every 125 ms. There is no upper limit, so a script that never ends blocks
                // this thread.
                Thread.sleep(125);
            } while ( ! channel.isClosed() );

            output.stdout = baout.toString();
            output.stderr = baoutErr.toString();
            output.rc = channel.getExitStatus();
        } catch (JSchException e) {
            Logger.severe(getClass(), "Unable to open shell channel.", e);
        } catch (Exception e) {
            Logger.severe(getClass(), "Unable to execute script.", e);
        } finally {
            if ( null != channel ) {
                channel.disconnect();
            }
        }
        return output;
    }

    @Override
    public String toString() {
        return user + '@' + host + ' ' + super.toString();
    }

    @Override
    public boolean doPreProcessing(final String baseName, final List <FileInfo> files, final String targetDirectory) throws IOException {
        String completionFile = baseName + ".log";
        String runScriptFile = baseName+".bash";

        ScriptOutput scriptOutput = null;
        try {
            String script = DataFileScriptGenerator.generatePreTransferScript(files, targetDirectory, completionFile);
            scriptOutput = logExecuteScript("doPreprocessingOnTarget", script, runScriptFile, targetDirectory);
            DataFileScriptGenerator.evaluate(files, scriptOutput);

            // 5: chunk checks requested
            if ( DataFileScriptGenerator.CHECK_CHUNK_REQUEST == scriptOutput.rc ) {
                script = DataFileScriptGenerator.generateChunkCheckScript(files, targetDirectory, completionFile);
                scriptOutput = logExecuteScript("doRequestedChunkChecks", script, runScriptFile, targetDirectory);
                DataFileScriptGenerator.evaluate(files, scriptOutput);
                return false;
            }
        } catch ( Throwable t ) {
            String message = TransferMessages.getString("TransferControlTask.doPreprocessingOnTarget.fail");
            //For specific error codes return an exception to stop the transfer
            // 6: no space on target
            if ( null != scriptOutput && 6 == scriptOutput.rc ) {
                message = TransferMessages.getString("TransferControlTask.doPreprocessingOnTarget.noSpace");
                throw new IOException (message,t);
            }
            // Return code 7 returns false without the warning logged below.
            if ( null != scriptOutput && 7 == scriptOutput.rc ) {
                return false;
            }
            Logger.warn(getClass(), message, t);
            return false;
        }

        return true;
    }

    @Override
    public void doPostProcessing (final String baseName, final List <FileInfo> files, final String targetDirectory) throws IOException, TransferRestartRequest {
        String completionFile = baseName + ".log";
        String runScriptFile = baseName+".bash";
        String script = DataFileScriptGenerator.generatePostTransferScript(files, targetDirectory, completionFile);
        ScriptOutput output = logExecuteScript("doPostprocessingOnTarget", script, runScriptFile, targetDirectory);
        DataFileScriptGenerator.evaluate(files, output);
    }

}
