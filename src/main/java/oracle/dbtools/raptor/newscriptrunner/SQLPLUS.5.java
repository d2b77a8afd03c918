package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;

public class SQLPLUS extends SQLCommandRunner {

    /**
     * Looks for initialPath as given, in a list of directories or under a base URL, and opens a
     * reader on the first match.
     */
    ExecutePathCheckReturn checkPath(boolean isDirectory, boolean multiplePaths, boolean checkAllPaths, String directorysToSearch, URL baseUrl, String initialPath,
            String encodingString, PathException lastException) {
        // The result holds a live reader for a local or URL file, or only a URL for the base-URL
        // lookup, or neither, possibly with an error.
        ExecutePathCheckReturn executePathCheckReturn = new ExecutePathCheckReturn();

        BufferedReader bufferedReader = null;
        int USE_CONSOLE = 1;
        int USE_DIRSTOSEARCH = 2;
        int USE_BASEURL = 3;
        int USE_DIRECTORY = 0;
        
        int whatToUse;
        // checkAllPaths treats initialPath itself as the single candidate. Otherwise a directory
        // list wins over a base URL. With neither, only the caller's error is carried back.
        if (checkAllPaths) {
            whatToUse = USE_CONSOLE;
        } else {
            // quick check let's not trigger UI for search paths.
            if (directorysToSearch != null) {
                whatToUse = USE_DIRSTOSEARCH;
            } else {
                if (baseUrl != null) {
                    whatToUse = USE_BASEURL;
                } else {
                    if (lastException != null) {
                        executePathCheckReturn.setLastException(lastException);
                    }
                    return executePathCheckReturn;
                }
            }
        }

        String absolutePath = null;
        InputStream inputStream = null;

        try {
            if (whatToUse == USE_BASEURL) {
                if (baseUrl != null) {
                    URL url = joinUrl(isDirectory, baseUrl, initialPath);
                    // The base-URL lookup opens the connection just to probe it and closes it at
                    // once. It never yields a reader, and an IOException leaves the URL null.
                    if (url != null && haveIBytes(url)) {
                        InputStream is = null;
                        try {
                            URLConnection connect = null;
                            connect = url.openConnection();

                            is = connect.getInputStream();
                            // This becomes the name reported in UNABLE_TO_OPEN_FILE if a later
                            // step fails.
                            initialPath = url.toString();
                        } catch (IOException e) {
                            url = null;
                        } finally {
                            try {
                                if (is != null) {
                                    is.close();
                                }
                            } catch (IOException theE) {
                            }
                        }

                        executePathCheckReturn.setUrl(url);
                    }
                }
            } else {
                InputStream is = null;
                String [] allDirs;
                String pathForAllDirs = directorysToSearch;
                if ( whatToUse==USE_CONSOLE ){
                    pathForAllDirs = initialPath;
                }
                if (pathForAllDirs == null || pathForAllDirs.equals("")) {
                    
                } else {

                    allDirs = new String[1];
                    allDirs[0] = pathForAllDirs;
                    if (multiplePaths) {
                        // Without multiplePaths the whole string is one directory, even if it
                        // contains the path separator.
                        allDirs = pathForAllDirs.split(File.pathSeparator);
                    }

                    try {
                        
                        boolean testHttpAfterProtocolPasrsing = false;
                        boolean testFtpAfterProtocolPasrsing = false;
                        for (int i = 0; i < allDirs.length; i++) {
                            String dir = allDirs[i];
                            if (dir == null) {
                                continue;
                            }
                            // on ':' separated paths "http" and "ftp" are split off from the rest of the URL
                            if ( File.pathSeparator.equals(":")){
                                if (testHttpAfterProtocolPasrsing) {
                                    dir = "http:" + dir;
                                    testHttpAfterProtocolPasrsing = false;
                                }
                                if (testFtpAfterProtocolPasrsing) {
                                    dir = "ftp:" + dir;
                                    testFtpAfterProtocolPasrsing = false;
                                }
                                testHttpAfterProtocolPasrsing = false;
                                if (dir.toLowerCase().equals("http")) {
                                    testHttpAfterProtocolPasrsing = true;
                                    continue;
                                }
                                testFtpAfterProtocolPasrsing = false;
                                if (dir.toLowerCase().equals("ftp")) {
                                    testFtpAfterProtocolPasrsing = true;
                                    continue;
                                }
                            }

                            // URL entries are tried joined with "/" first, then with "\". A
                            // backslash match is kept with every "/" turned into "\".
                            if (startsWithHttpOrFtp(dir)) {
                                if ((dir != null && (dir.endsWith("\\") || dir.endsWith("/")))) {
                                    absolutePath = dir + initialPath;
                                } else {
                                    absolutePath = dir + "/" + initialPath;
                                }
                                // In console mode the entry itself is the candidate, not entry
                                // plus name.
                                if (whatToUse==USE_CONSOLE){
                                    absolutePath=dir;
                                }
                                if (haveIBytes(absolutePath)) {
                                    break;
                                } else {
                                    if ((dir != null && (dir.endsWith("\\") || dir.endsWith("/")))) {
                                        absolutePath = dir + initialPath;
                                    } else {
                                        absolutePath = dir + "\\" + initialPath;
                                    }
                                    if (whatToUse==USE_CONSOLE){
                                        absolutePath=dir;
                                    }

                                    if (haveIBytesRaw(absolutePath)) {
                                        absolutePath = absolutePath.replace("/", "\\");
                                        break;
                                    } else {
                                        absolutePath = null;
                                        continue;
                                    }
                                }
                            } else {
                                if ((dir != null && (dir.endsWith("\\") || dir.endsWith("/")))) {
                                    absolutePath = dir + initialPath;
                                } else {
                                    absolutePath = dir + "/" + initialPath;
                                }
                                if (whatToUse==USE_CONSOLE){
                                    absolutePath=dir;
                                }
                                // Local files are tried with all separators as "\" and then as
                                // "/". For "scripts/a.sql" the first tried is "scripts\a.sql", and
                                // the existing form is kept.
                                if (new File(absolutePath.replace("/", "\\")).exists()) {
                                    absolutePath = absolutePath.replace("/", "\\");
                                    break;
                                } else if (new File(absolutePath.replace("\\", "/")).exists()) {
                                    absolutePath = absolutePath.replace("\\", "/");
                                    break;
                                } else {
                                    // Resetting on a miss keeps a failure on the last entry from
                                    // leaving a stale path to open.
                                    absolutePath = null;
                                    continue;
                                }
                            }
                        }

                        if (absolutePath != null) {
                            if (startsWithHttpOrFtp(absolutePath) && (haveIBytes(absolutePath) || haveIBytesRaw(absolutePath))) {
                                absolutePath.replace("/", "\\");
                                inputStream = getInputStream(absolutePath);
                                if (inputStream != null) {

                                    initialPath = absolutePath;
                                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream, encodingString));
                                    executePathCheckReturn.setOutputFile(initialPath);
                                }
                            } else {
                                initialPath = absolutePath;
                                // An unsupported encoding name throws here and is recorded as the
                                // error below.
                                bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(initialPath), encodingString));
                                executePathCheckReturn.setOutputFile(initialPath);
                            }
                        }

                    } catch (FileNotFoundException fnfe) {
                        // This is caught by the outer handler like any other exception.
                        throw fnfe;
                    }
                }
            }

        } catch (Exception e) {
            executePathCheckReturn.setLastException(new PathException(e));

        } finally {

            // The reader owns the stream once created, so the stream is closed only when no reader
            // was built.
            if (bufferedReader == null) {
                // no bufferedReader. we failed. need to close
                // just in case we had an input stream.

                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException theE) {
                        LOGGER.log(Level.WARNING, theE.getStackTrace()[0].toString(), theE);
                    }
                }

                // clean up to report back error or clean up if we have now tested all alternatives
                if (executePathCheckReturn.getLastException() != null) {
                    if (lastException != null) {
                        executePathCheckReturn.setLastException(lastException);
                    } else {
                        executePathCheckReturn.setLastException(new PathException(ScriptRunnerDbArb.format("UNABLE_TO_OPEN_FILE", initialPath)));
                    }
                }
            } else {
                executePathCheckReturn.setLiveReader(bufferedReader);
            }
        }

        return executePathCheckReturn;
    }
    /**
     * Parses the file name and trailing arguments from a START, @ or @@ command and resolves the
     * name through the search locations in order. Returns null when no name could be parsed, for
     * example "@" or "@@" alone or a bare "start".
     */
    public ExecutePathCheckReturn checkMultiplePaths() {
        // remove the arguments from the SQL.
        String arguments = null;
        String fileString = null;
        ExecutePathCheckReturn executePathCheckReturn = null;
        String encodingString = getScriptRunnerContext().getEncoding();
        URL baseUrl = (URL) getScriptRunnerContext().getProperty("script.runner.base.url");

        if ( getScriptRunnerContext().getTopLevel() == true){
            // Only the top-level script records its base URL, so nested scripts can fall back to
            // it.
            getScriptRunnerContext().putProperty("script.runner.topbase.url", baseUrl);
        }
        URL topBaseUrl = (URL) getScriptRunnerContext().getProperty("script.runner.topbase.url");
        boolean needName = false;
        fileString = "";
        String origSQL = "";
        int i =0;
        if (cmd.getStmtId() == SQLCommand.StmtSubType.G_S_START) {
            // SQL will be sqlfile [arg1, arg2]
            // SQL may be quoted '
            // ' [arg1, arg2]   
            origSQL = cmd.getSql().trim();
            // fullFileName
            // [file stuff] [Quote] fullFileName [Quote] [arguments]
            fileString = origSQL;
            if (fileString.toLowerCase().equals("start")) {
                report(Messages.getString("SQLPLUS.3"));
            } else {
                
                // i is left at the first whitespace or quote after the keyword. For "start 'my
                // file.sql' 1 2" it is 5, and fileString becomes "'my file.sql' 1 2". Without such
                // a character needName stays false and nothing is resolved.
                for (i = 0; i < fileString.length(); i++) {
                    char c = fileString.charAt(i);
                    if (Character.isWhitespace(c) || c=='\'' || c=='"') {
                        needName = true;
                        break;
                    }
                }
                if (needName) {
                    fileString = fileString.substring(i).trim();
                }
            }
        } else if (cmd.getStmtId() == SQLCommand.StmtSubType.G_S_AT) {
            // SQL will be sqlfile [arg1, arg2]
            // SQL may be quoted '
            if (cmd.getSql().trim().startsWith("@@")){
                // Relabelled so the nested block below parses it, and so the name is later tried
                // against the calling script's directory first.
                cmd.setStmtId(SQLCommand.StmtSubType.G_S_ATNESTED);
            } else {
                origSQL = cmd.getSql().trim();
                // fullFileName
                if (origSQL.length()==1) {
                    report(Messages.getString("SQLPLUS.3"));
                } else {
                    fileString = origSQL.substring(1).trim();
                    if (fileString.startsWith("~")) {
                        // A leading "~" is replaced by the user's home directory.
                        fileString = fileString.replaceFirst("~", System.getProperty("user.home"));
                    }
                    needName = true;
                }
            }
        }
        if (cmd.getStmtId() == SQLCommand.StmtSubType.G_S_ATNESTED) {

            origSQL = cmd.getSql().trim();
            // fullFileName
            if (origSQL.length()!=2) {
                fileString = origSQL.substring(2).trim();
                needName = true;
            }
        }
        if (needName == true) {
            boolean quoted = false;
            String restOfSQL = "";
            int indexNameEnd = i;
            String unquotedString = null;
            // A quoted name runs to the next quote of the same kind. For "'a b.sql' x", closeQuote
            // is 7 within the text after the opening quote, the name is "a b.sql", indexNameEnd is
            // 9 and the arguments are "x". With no closing quote, the whole string, quote
            // included, becomes the name.
            if (fileString.length() > 1 && (fileString.startsWith("\"") || fileString.startsWith("'"))) {
                Character ch = null;
                ch = new Character(fileString.charAt(0));
                String quote = ch.toString();
                String startsWith = fileString.substring(1);
                int closeQuote = startsWith.indexOf(quote);
                if (closeQuote != -1) {
                    // skip opening quote
                    unquotedString = fileString.substring(1, closeQuote + 1);
                    // move past closing quote
                    indexNameEnd = closeQuote + 2;
                }
            } else {
                // An unquoted name ends at the first whitespace. The quoted flag here only records
                // that whitespace, and so arguments, follow the name.
                for (indexNameEnd = 0; indexNameEnd < fileString.length(); indexNameEnd++) {
                    char c = fileString.charAt(indexNameEnd);
                    if (Character.isWhitespace(c)) {
                        quoted = true;
                        break;
                    }
                }

            }

            if (quoted || fileString.length() != 0) {

                String fullFileName = null;
                String fileArgs = "";
                if (quoted == false && unquotedString == null) {
                    fullFileName = fileString;
                } else if ( unquotedString != null ){
                    fullFileName =unquotedString;
                    if (fileString.length() > indexNameEnd) {
                        arguments = fileString.substring(indexNameEnd).trim();
                    }
                } else {
                    // name ends at the first whitespace
                    fullFileName = fileString.substring(0, indexNameEnd);
                    // Arguments are taken only if more than one character follows the name. For
                    // "a.sql 1", indexNameEnd is 5 and the length 7 exceeds 6, giving "1".
                    if (fileString.length() > indexNameEnd + 1) {
                        // jump over space
                        arguments = fileString.substring(indexNameEnd).trim();
                    }
                }
                // A leading "?" stands for ORACLE_HOME, with its trailing separator dropped.
                // ORACLE_HOME=/u01/home/ and "?/rdbms/x.sql" give "/u01/home/rdbms/x.sql". If the
                // variable is unset, the "?" is kept.
                if ( fullFileName.startsWith("?") && fullFileName.length() > 1 ){
                    String oracleHome = System.getenv("ORACLE_HOME");
                    if ( oracleHome == null ){
                        oracleHome = "?";
                    }
                    if ( oracleHome.endsWith(File.separator) ){
                        oracleHome=oracleHome.substring(0, oracleHome.length()-1);
                    }
                    fullFileName = oracleHome+fullFileName.substring(1);
                }

                // see if we have an extension
                int lastSelapsor = fullFileName.lastIndexOf("/");
                int lastSelapsor1 = fullFileName.lastIndexOf("\\");
                if (lastSelapsor1 > lastSelapsor) {
                    lastSelapsor = lastSelapsor1;
                }
                int lastDot = fullFileName.lastIndexOf('.');
                
               
                
                // The suffix is appended only when no dot follows the last slash or backslash.
                // "dir.v1/run" has lastDot 3 and lastSelapsor 6, so with suffix sql it becomes
                // "dir.v1/run.sql". The suffix property is dereferenced, so it must be set; an
                // empty value turns appending off.
                if (lastDot <= lastSelapsor) {
                    if ( !getScriptRunnerContext().getProperty("script.runner.file.suffix").equals("")){
                        fullFileName = fullFileName + "." + getScriptRunnerContext().getProperty("script.runner.file.suffix");
                    }
                }
                boolean multiplePaths = false;

                fileString = fullFileName;
                // Here multiplePaths means the name is relative and the search locations apply.
                // URLs, Windows drive paths such as "C:\x" or "/C:/x", and elsewhere names
                // starting with / or \ are used as given.
                if (startsWithHttpOrFtp(fullFileName)) {
                    multiplePaths = false;
                } else {
                    if (System.getProperty("os.name").startsWith("Windows")) {
                        if (fullFileName.length() > 3 && ((fullFileName.charAt(1) == ':' && (fullFileName.charAt(2) == '/' || fullFileName.charAt(2) == '\\'))
                                || (fullFileName.charAt(0) == '/' && fullFileName.charAt(2) == ':' && fullFileName.charAt(3) == '/'))) {
                            multiplePaths = false;
                        } else {
                            multiplePaths = true;
                        }
                    } else {
                        if (fullFileName.startsWith("/") || fullFileName.startsWith("\\")) {
                            multiplePaths = false;
                        } else {
                            multiplePaths = true;
                        }
                    }
                }
                // For @@ with a relative name, the calling script's directory is tried first. When
                // the file exists there, the name is prefixed with that directory and only the
                // direct lookup at the end is done.
                if (cmd.getStmtId() == SQLCommand.StmtSubType.G_S_ATNESTED) {

                    String currentPlusfileString = null;
                    boolean reportError = false;
                    if (multiplePaths == true) {

                        int slash = fullFileName.indexOf("/");
                        int backslash = fullFileName.indexOf("\\");

                        String currentPlusFileName = null;
                        if ( getDirectory() != null ){
                            if ((getDirectory() != null && (getDirectory().endsWith("\\") || getDirectory().endsWith("/")))) {
                                currentPlusFileName = getDirectory() + fullFileName;
                            } else {
                                currentPlusFileName = getDirectory() + File.separator + fullFileName;
                            }
                        }

                        
                        if (currentPlusFileName != null && startsWithHttpOrFtp(currentPlusFileName)) {
                            if (haveIBytes(currentPlusFileName)) {
                                currentPlusfileString = currentPlusFileName.replace("\\", "/");
                            } else if (getDirectory().indexOf("\\") != -1 && haveIBytesRaw(currentPlusFileName.replace("/", "\\"))) {
                                currentPlusfileString = currentPlusFileName.replace("/", "\\");
                            } else {
                                multiplePaths = false;
                                reportError = true;
                            }
                        } else if (currentPlusFileName != null && new File(currentPlusFileName.replace("/", "\\")).exists()) {
                            multiplePaths = true;
                        } else if (currentPlusFileName != null && new File(currentPlusFileName.replace("\\", "/")).exists()) {
                            multiplePaths = true;
                        } else {
                            multiplePaths = false;
                            reportError = true;
                        }
                    }
                    if (currentPlusfileString != null) {
                        fullFileName = currentPlusfileString;
                    } else if (multiplePaths == true && getDirectory() != null && !getDirectory().equals("")) {
   
                        if (getDirectory() != null && (getDirectory().endsWith("\\") || getDirectory().endsWith("/"))) {
                            fullFileName = getDirectory() + fullFileName;
                        } else {
                            fullFileName = getDirectory() + File.separator + fullFileName;
                        }
                    }
                    // The meaning flips here. A name found beside the calling script skips the
                    // search chain, while a miss, or no current directory, falls back to the full
                    // chain with the original relative name.
                    multiplePaths = false;
                    if (reportError == true ){
                        multiplePaths = true;
                    }
                }
                // Search order: cd directory, base URL, top-level base URL, last node URL as a
                // file and then as a directory, last directory URL likewise, DEFAULT_PATH,
                // SQLPATH, and with jline the name itself. Each step runs only while no reader and
                // no URL have been found, and it passes on the previous error.
                if ( multiplePaths ) {
                    executePathCheckReturn = checkPath(false, false, false, (String)getScriptRunnerContext().getProperty("script.runner.cd_command") ,null, fullFileName, encodingString , null);
                    if ( executePathCheckReturn.getLiveReader() == null && executePathCheckReturn.getUrl() == null ){
                        executePathCheckReturn = checkPath(false, false, false,  null , baseUrl, fullFileName, encodingString, null);
                    }
                    if ( executePathCheckReturn.getLiveReader() == null && executePathCheckReturn.getUrl() == null ){
                        executePathCheckReturn = checkPath(false, false, false,  null , topBaseUrl, fullFileName, encodingString, executePathCheckReturn.getLastException());
                    }
                    if ( executePathCheckReturn.getLiveReader() == null && executePathCheckReturn.getUrl() == null ){
                        executePathCheckReturn = checkPath(false, false, false,  null , useIfNotDirectoryOrNotFile(getScriptRunnerContext().getLastNodeForDirNameURL()), fullFileName, encodingString, executePathCheckReturn.getLastException());
                    }
                    if ( executePathCheckReturn.getLiveReader() == null && executePathCheckReturn.getUrl() == null ){
                        executePathCheckReturn = checkPath(true, false, false,  null , useIfDirectoryOrNotFile(getScriptRunnerContext().getLastNodeForDirNameURL()), fullFileName, encodingString, executePathCheckReturn.getLastException());
                    }
                    if ( executePathCheckReturn.getLiveReader() == null && executePathCheckReturn.getUrl() == null ){
                        executePathCheckReturn = checkPath(false, false, false,  null , useIfNotDirectoryOrNotFile(getScriptRunnerContext().getLastDirNameURL()), fullFileName, encodingString, executePathCheckReturn.getLastException());
                    }
                    if ( executePathCheckReturn.getLiveReader() == null && executePathCheckReturn.getUrl() == null ){
                        executePathCheckReturn = checkPath(true, false, false,  null , useIfDirectoryOrNotFile(getScriptRunnerContext().getLastDirNameURL()), fullFileName, encodingString, executePathCheckReturn.getLastException());
                    }
                    if ( executePathCheckReturn.getLiveReader() == null && executePathCheckReturn.getUrl() == null ){
                        executePathCheckReturn = checkPath(false, true, false,  (String)getScriptRunnerContext().getProperty("DBConfig.DEFAULT_PATH") , null, fullFileName, encodingString, executePathCheckReturn.getLastException());
                    }
                    if ( executePathCheckReturn.getLiveReader() == null && executePathCheckReturn.getUrl() == null && getSqlpathProvider() != null){
                        executePathCheckReturn = checkPath(false, true, false,  getSqlpathProvider().getSQLPATHsetting() , null, fullFileName, encodingString, executePathCheckReturn.getLastException());
                    }
                    if ( getScriptRunnerContext().getProperty("script.runner.jline") != null ){
                        // jline
                        if ( executePathCheckReturn.getLiveReader() == null && executePathCheckReturn.getUrl() == null ){
                            executePathCheckReturn = checkPath(false, false, true, null ,null, fullFileName, encodingString, executePathCheckReturn.getLastException());
                        }  
                    }
                    
                }
                // the lowest location get the error report
                if ( executePathCheckReturn == null ){
                    executePathCheckReturn = checkPath(false, false, true, null ,null, fullFileName, encodingString, null);
                }
                
            }
        }

        if ( executePathCheckReturn != null){
            executePathCheckReturn.setArguments(arguments);
            executePathCheckReturn.setPreAppendInputFile(fileString);
        }
        return executePathCheckReturn;
    }

    /**
     * Non-file URLs pass through. File URLs are kept only when they name a directory, matching the
     * isDirectory=true lookups.
     */
    URL useIfDirectoryOrNotFile(URL url) {
        if (url == null) {
            return null;
        } else {
            if (url.getProtocol() == null || !url.getProtocol().toLowerCase().endsWith("file")) {
                return url;
            } else {
                try {
                    File f = new File(url.getFile());
                    if (f.isDirectory() == false) {
                        return null;
                    } else {
                        return url;
                    }
                } catch (NullPointerException npe) {
                    return null;
                }
            }
        }
    }
    /**
     * The reverse of useIfDirectoryOrNotFile. A file URL is kept unless it names a directory, so a
     * path that does not exist is kept too.
     */
    URL useIfNotDirectoryOrNotFile(URL url) {
        if (url == null) {
            return null;
        } else {
            if (url.getProtocol() == null || !url.getProtocol().toLowerCase().endsWith("file")) {
                return url;
            } else {
                try {
                    File f = new File(url.getFile());
                    if (f.isDirectory() == false) {
                        return url;
                    } else {
                        return null;
                    }
                } catch (NullPointerException npe) {
                    return null;
                }
            }
        }
    }
}
