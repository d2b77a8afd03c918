/*
 * Fills the resource template "ShellScript.txt" with a file list, a chunk list, the target
 * directory and the log file, then appends a command naming the step: preTransfer, postTransfer,
 * signatureCheck or md5sum_check. evaluate reads the script's stdout for PASSED and CHECK_CHUNK
 * lines and updates FileInfo and FileChunk state to match. It then maps the return code to
 * success, a restart request or failure. A chunk check round depends on that state: evaluate
 * clears every chunk's check flag and sets it again only for chunks named in CHECK_CHUNK lines.
 * generateChunkCheckScript then lists just those chunks, with freshly computed MD5s.
 */
package oracle.dbtools.transfer.validation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.transfer.file.FileChunk;
import oracle.dbtools.transfer.file.FileInfo;
import oracle.dbtools.transfer.task.TransferRestartRequest;
import oracle.dbtools.transfer.utility.ScriptOutput;
import oracle.dbtools.util.Logger;

public class DataFileScriptGenerator {

    private static final Class<?> clazz = DataFileScriptGenerator.class;

    private static final String SQUOTE = "'";

    private static final String LPAREN = "(";

    private static final String RPAREN = ")";

    private static final String SPACE = " ";

    private static final String EOL = "\n";

    /**
     * Placeholders looked for in the template; each template line has at most one of them
     * replaced.
     */
    private static final String SOURCE_FILES = "<SourceFiles>";

    private static final String SOURCE_CHUNK_FILES = "<SourceChunkFiles>";

    private static final String TARGET_DIR = "<TargetDir>";

    private static final String LOG_FILE = "<LogFile>";

    /**
     * Pre- and post-transfer scripts list every chunk with its stored MD5.
     */
    public static String generatePreTransferScript(final List<FileInfo> fileList,
            final String targetDir, final String logFile) {
        final String script = generateScript(fileList, targetDir, logFile);
        return script + "preTransfer" + EOL;
    } // generatePreTransferScript(List<FileInfo>, String, String):String

    public static String generatePostTransferScript(
            final List<FileInfo> fileList, final String targetDir,
            final String logFile) {
        final String script = generateScript(fileList, targetDir, logFile);
        return script + "postTransfer" + EOL;
    } // generatePostTransferScript(List<FileInfo>, String, String):String

    /**
     * Only the file list is filled in; the chunk placeholder receives a dummy entry.
     */
    public static String generateSignatureCheckScript(
            final List<FileInfo> fileList, final String targetDir,
            final String logFile) {
        final String script = generateScript(fileList, targetDir, logFile,
                false, false);
        return script + "signatureCheck" + EOL;
    } // generateSignatureCheckScript(List<FileInfo>, String, String):String

    private static String generateScript(final List<FileInfo> fileList,
            final String targetDir, final String logFile) {
        return generateScript(fileList, targetDir, logFile, true, false);
    } // generateScript(List<FileInfo>, String, String):String

    /**
     * Placeholders are tried in the order source files, chunk files, target dir, log file, so a
     * line holding two gets only the first replaced. A newline follows every template line. If the
     * resource cannot be read, the error is logged and the text built so far, possibly empty, is
     * returned, leaving callers just the appended command.
     */
    private static String generateScript(final List<FileInfo> fileList,
            final String targetDir, final String logFile,
            final boolean chunksRequired, final boolean checksRequired) {
        String script = "";
        try (final BufferedReader br = new BufferedReader(
                    new InputStreamReader(DataFileScriptGenerator.class
                            .getResourceAsStream("ShellScript.txt")))) {
            String line = br.readLine();
            while (line != null) {
                if (line.contains(SOURCE_FILES)) {
                    script += line.replace(SOURCE_FILES,
                            getSourceFileData(fileList));
                } // if
                else if (line.contains(SOURCE_CHUNK_FILES)) {
                    if (chunksRequired) {
                        script += line.replace(SOURCE_CHUNK_FILES,
                                getChunkFileData(fileList, checksRequired));
                    } // if
                    else {
                        // Yields the one-entry list "('dummy dummy')" in place of real chunk data.
                        script += line.replace(SOURCE_CHUNK_FILES,
                                LPAREN + SQUOTE + "dummy dummy" + SQUOTE
                                        + RPAREN + EOL);
                    } // else
                } // else if
                else if (line.contains(TARGET_DIR)) {
                    script += line.replace(TARGET_DIR, targetDir);
                } // else if
                else if (line.contains(LOG_FILE)) {
                    script += line.replace(LOG_FILE, logFile);
                } // else if
                else {
                    script += line;
                } // else
                script += EOL;
                line = br.readLine();
            } // while
        } // try
        catch (final Exception e) {
            Logger.severe(clazz, "Unable to open script template file.", e);
        } // try-catch
        return script;
    } // generateScript(List<FileInfo>, String, String, boolean,
      // boolean):String

    private static CharSequence getSourceFileData(
            final List<FileInfo> fileList) {
        final StringBuilder builder = new StringBuilder();
        builder.append(LPAREN).append(EOL);
        for (final FileInfo info : fileList) {
            builder.append(SQUOTE);
            builder.append(info.getPath().getFileName().toString());
            builder.append(SPACE).append(info.getMd5());
            builder.append(SPACE).append(info.getFileChunks().size());
            builder.append(SPACE).append(info.getTargetDir());
            // Negated, so true means the file has not yet been transferred.
            builder.append(SPACE).append(String.valueOf(!info.isTransferred()));
            builder.append(SPACE).append(info.getLength());
            builder.append(SQUOTE).append(EOL);
        } // for
        builder.append(RPAREN).append(EOL);
        return builder.toString();
    } // getSourceFileData(List<FileInfo>):CharSequence

    private static DecimalFormat df = new DecimalFormat("#0.0000");

    private static final String PASS_TOKEN = "PASSED";

    private static final String CHECK_CHUNK_TOKEN = "CHECK_CHUNK";

    /**
     * Return codes read by evaluate: 2 raises TransferRestartRequest, and 5 counts as success just
     * as 0 does.
     */
    public static final int RESTART_REQUEST = 2;

    public static final int CHECK_CHUNK_REQUEST = 5;

    /**
     * With checksRequired, only chunks flagged by the last evaluate are listed, and their MD5 is
     * recalculated first. Otherwise every chunk appears with its stored MD5. The elapsed time is
     * logged because the recalculation can be slow.
     */
    private static CharSequence getChunkFileData(
            final List<FileInfo> fileList, final boolean checksRequired) {
        final StringBuilder builder = new StringBuilder();
        builder.append(LPAREN).append(EOL);
        final long startTime = System.nanoTime();
        for (final FileInfo info : fileList) {
            for (final FileChunk chunk : info.getFileChunks()) {
                if (checksRequired) {
                    if (chunk.isChunkCheckRequested()) {
                        chunk.calculateMd5();
                        // Use the new value that has been calculated to check
                        // with the target
                        builder.append(SQUOTE);
                        builder.append(chunk.getName());
                        builder.append(SPACE).append(chunk.getMd5());
                        builder.append(SQUOTE).append(EOL);
                    } // if
                } // if
                else {
                    builder.append(SQUOTE);
                    builder.append(chunk.getName());
                    builder.append(SPACE).append(chunk.getMd5());
                    builder.append(SQUOTE).append(EOL);
                } // else
            } // for
        } // for
        final long endTime = System.nanoTime();
        final double duration = (endTime - startTime)
                / 1E09;
        Logger.info(DataFileScriptGenerator.class,
                df.format(duration) + " seconds");
        builder.append(RPAREN).append(EOL);
        return builder.toString();
    } // getChunkFileData(List<FileInfo>, boolean):CharSequence

    /**
     * Takes both maps before reading, fails if stdout is null, and throws only after every line
     * has been applied. Marks set from stdout therefore stay even when a restart or failure is
     * then raised.
     */
    public static void evaluate(final List<FileInfo> fileList,
            final ScriptOutput result) throws IOException,
            TransferRestartRequest {
        Logger.fine(clazz, "result.stdout = \"" + result.stdout + "\"");
        Logger.fine(clazz, "result.stderr = \"" + result.stderr + "\"");
        Logger.fine(clazz, "result.rc = \"" + result.rc + "\"");
        final Map<String, FileInfo> fileMap = getMappedFileList(fileList);
        final Map<String, FileChunk> chunkMap = getMappedChunkList(fileList);
        final String stdout = result.stdout;
        if (null == stdout) {
            throw new IOException("No stdout result to evaluate.");
        } // if
        final BufferedReader br = new BufferedReader(new StringReader(stdout));
        String line = null;
        // Clearing first means only chunks named in this output stay flagged for the next chunk
        // check script.
        for (final FileChunk chunk : chunkMap.values()) {
            chunk.setChunkCheckRequested(false);
        } // for
        while ((line = br.readLine()) != null) {
            if (line.startsWith(PASS_TOKEN)
                    || line.startsWith(CHECK_CHUNK_TOKEN)) {
                // Each PASSED or CHECK_CHUNK line must split into exactly two space-separated
                // parts, as in "PASSED a.dat"; all other lines are ignored.
                final String[] tokenArray = line.split(SPACE);
                if (tokenArray.length != 2) {
                    throw new IOException("Invalid result log format: " + line);
                } // if
                final String fileName = tokenArray[1];
                final FileInfo fileInfo = fileMap.get(fileName);
                // A matching file name marks the file and all its chunks transferred, whichever
                // token the line began with; only unmatched names are looked up as chunks.
                if (fileInfo != null) {
                    fileInfo.setTransferred(true);
                    for (final FileChunk chunk : fileInfo.getFileChunks()) {
                        chunk.setTransferred(true);
                    } // for
                } // if
                else {
                    // A name that is neither a known file nor a known chunk aborts evaluation.
                    final FileChunk chunk = chunkMap.get(fileName);
                    if (chunk == null) {
                        throw new IOException("FileChunk not found: "
                                + fileName);
                    } // if
                    if (line.startsWith(PASS_TOKEN)) {
                        chunk.setTransferred(true);
                    } // if
                    else if (line.startsWith(CHECK_CHUNK_TOKEN)) {
                        chunk.setChunkCheckRequested(true);
                    } // else
                } // else
            } // if
        } // while
        if (RESTART_REQUEST == result.rc) {
            throw new TransferRestartRequest();
        } // if
        else if (CHECK_CHUNK_REQUEST == result.rc || result.rc == 0) {
            // OK
        } // else if
        else {
            // Any other return code becomes an IOException carrying stderr.
            throw new IOException(result.stderr);
        } // else
    } // evaluate(List<FileInfo>, ScriptOutput):void

    public static Map<String, FileInfo> getMappedFileList(
            final List<FileInfo> fileList) {
        final Map<String, FileInfo> fileMap = new HashMap<String, FileInfo>();
        for (final FileInfo info : fileList) {
            // Keyed by the last path element only, so a later file with the same name replaces an
            // earlier one.
            fileMap.put(info.getPath().getFileName().toString(), info);
        } // for
        return fileMap;
    } // getMappedFileList(List<FileInfo>):Map<String,FileInfo>

    public static Map<String, FileChunk> getMappedChunkList(
            final List<FileInfo> fileList) {
        final Map<String, FileChunk> chunkMap = new HashMap<String, FileChunk>();
        for (final FileInfo info : fileList) {
            for (final FileChunk chunk : info.getFileChunks()) {
                // Chunk names share one map across all files; a repeated name keeps the last
                // chunk.
                chunkMap.put(chunk.getName(), chunk);
            } // for
        } // for
        return chunkMap;
    } // getMappedChunkList(List<FileInfo>):Map<String,FileChunk>

    public static String generateChunkCheckScript(
            final List<FileInfo> fileList, final String targetDir,
            final String logFile) {
        // Lists only chunks flagged by the previous evaluate, with recomputed MD5s, and ends with
        // a command checking those chunk files.
        final String script = generateScript(fileList, targetDir, logFile, true,
                true);
        return script + "md5sum_check SourceChunkFiles" + EOL;
    } // generateChunkCheckScript(List<FileInfo>, String, String):String

} // class DataFileScriptGenerator
