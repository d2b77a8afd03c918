package oracle.dbtools.raptor.newscriptrunner;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import oracle.dbtools.raptor.newscriptrunner.commands.SetAppinfo;

/**
 * SQL Runner command for implementing SQL*Plus commands
 *
 */

public class SQLPLUS extends SQLCommandRunner {

    public static String PRODUCT_NAME = "SQL Developer";
    private ScriptExecutor _runner = null;
    private void runExecuteFile()
    {
        boolean previousTopLevel = getScriptRunnerContext().getTopLevel();
        // Current script nesting depth
        Integer iDepth = (!getScriptRunnerContext().getTopLevel() && getScriptRunnerContext().getProperty("script.runner.script_depth") != null) 
        ? (Integer)getScriptRunnerContext().getProperty("script.runner.script_depth") 
        : 1;
        URL baseUrl = (URL)getScriptRunnerContext().getProperty("script.runner.base.url");
        String sourceRef = getScriptRunnerContext().getSourceRef();
        
        ExecutePathCheckReturn epcr = null;
        if (
                (epcr = checkMultiplePaths()) != null 
                && (epcr.getLiveReader() != null || epcr.getUrl() != null)) {
 
            try {
                if(epcr.getLiveReader() != null) {
                    // A live reader takes precedence over the URL, and the script encoding is used
                    // only when one is set.
                    _runner = new ScriptExecutor(epcr.getLiveReader(), conn);   
                }
                else {
                    if (getScriptRunnerContext().getEncoding() != null) {
                        _runner = new ScriptExecutor(epcr.getUrl(), conn, getScriptRunnerContext().getEncoding() );
                    }
                    else {
                        _runner = new ScriptExecutor(epcr.getUrl(), conn);
                        
                    }
                }
                String[] scriptArgs = ScriptUtils.executeArgs(epcr.getArguments());
                if (scriptArgs != null) {
                    // Globals "&n" where n starts at 1.
                    for (int i=0; i<scriptArgs.length; i++) {
                        // Arguments become substitution variables keyed from "1", so args {a, b}
                        // give "1"->a and "2"->b and overwrite any earlier values under those
                        // keys.
                        getScriptRunnerContext().getMap().put(Integer.toString(i+1), scriptArgs[i]);
                    }
                }
                _runner.setOut(out);
                // Depth caps nesting: calls at depths 1 to 20 run, so twenty nested scripts are
                // allowed and the twenty-first is refused with MAX_NEST.
                if (iDepth < 21) {                      
                    getScriptRunnerContext().putProperty("script.runner.script_depth", iDepth+1);
                    // Clearing top level makes the nested script's own @ command read the stored
                    // depth instead of starting again at 1.
                    getScriptRunnerContext().setTopLevel(false);

                    // Ensure executor has ScriptRunnerContext so it can chain to parent. 
                    _runner.setScriptRunnerContext(getScriptRunnerContext());
                    // Set up some directories for relative file references
                    String ref = null;
                    boolean isFile = false;

                    // Without a URL (live reader case) the output file name is the reference used
                    // to locate the script directory.
                    if (epcr.getUrl() == null) {
                       ref = epcr.getOutputFile();
                    }
                    else {
                       ref = epcr.getUrl().toString();  
                    }
                    isFile = new File(ref).exists();

                    if (isFile) {
                        ref = new File(ref).getCanonicalPath();
                        // Cuts at whichever separator kind comes last, e.g. "/home/u/x.sql" gives
                        // i1=7, i2=-1, so the directory is "/home/u".
                        int i1 = ref.lastIndexOf("/");int i2 = ref.lastIndexOf("\\");
                        int i3 =  (i2>i1 ? i2: i1);
                        _runner.getScriptRunnerContext().setSourceRef(ref);
                        ref = ref.substring(0, i3);
                        _runner.setDirectory(ref);
                    }
                    else if(startsWithHttpOrFtp(ref) && haveIBytes(ref) ) {
                        // HTTP, FTP or file references that read with forward slashes are stored
                        // with forward slashes.
                        ref = ref.replace("\\", "/");  
                        _runner.getScriptRunnerContext().setSourceRef(ref);

                        int i1 = ref.lastIndexOf("/");int i2 = ref.lastIndexOf("\\");
                        int i3 =  (i2>i1 ? i2: i1);
                        ref = ref.substring(0, i3);
                        _runner.setDirectory(ref);
                    } 
                    else if(startsWithHttpOrFtp(ref) && haveIBytesRaw(ref)) {
                        // References that only read with backslashes keep backslashes, so relative
                        // joins use the same separator.
                        ref = ref.replace("/", "\\");
                        _runner.getScriptRunnerContext().setSourceRef(ref);
                        int i1 = ref.lastIndexOf("/");int i2 = ref.lastIndexOf("\\");
                        int i3 =  (i2>i1 ? i2: i1);
                        ref = ref.substring(0, i3);
                        _runner.setDirectory(ref);
                    }
                    else {
                        // Neither a local file nor a readable URL: relative references get no base
                        // directory.
                        _runner.getScriptRunnerContext().setSourceRef("");
                        _runner.setDirectory("");

                    }

                    ArrayList<String> arrayList = (ArrayList<String>)getScriptRunnerContext().getProperty("script.runner.appinfo.arraylist");
                    // The app-info list is a stack of active script names; the top entry and stack
                    // size are published as the current app info.
                    arrayList.add(epcr.getPreAppendInputFile());
                    
                    getScriptRunnerContext().putProperty("script.runner.appinfo.arraylist",arrayList);
                    
                    if( arrayList.size() !=0 ) {
                        SetAppinfo.setAppinfo(getScriptRunnerContext(),
                                              getScriptRunnerContext().getCurrentConnection(),
                                              arrayList.get(arrayList.size() - 1), arrayList.size()
                                             );
                    }

                    _runner.run();
                    // If baseUrl was set by last call, we want to  restore
                    if (baseUrl != null) {
                        getScriptRunnerContext().putProperty("script.runner.base.url", baseUrl);
                    }

                    arrayList = (ArrayList<String>)getScriptRunnerContext().getProperty("script.runner.appinfo.arraylist");
                    if (arrayList.size() != 0) {
                        // Pops this script's entry so the caller's script becomes current again.
                        arrayList.remove(arrayList.size()- 1);
                    }

                    getScriptRunnerContext().putProperty("script.runner.appinfo.arraylist",arrayList);
                    if (arrayList.size() != 0) {
                        SetAppinfo.setAppinfo(getScriptRunnerContext(),
                                              getScriptRunnerContext().getCurrentConnection(),
                                              arrayList.get(arrayList.size()- 1), arrayList.size()
                        );
                    }
                    else {
                        // With no script left on the stack, app info reverts to the product name
                        // at level 0.
                        SetAppinfo.setAppinfo(getScriptRunnerContext(),
                                getScriptRunnerContext().getCurrentConnection(),
                                PRODUCT_NAME, 0
                        );

                    }


                    // Re-sync ScriptRunnerContext. Refs may have been replaced
                    setScriptRunnerContext(_runner.getScriptRunnerContext());
                    // Adopts the nested script's connection so a connection changed inside it
                    // carries over to the caller.
                    setConn(_runner.getScriptRunnerContext().getCurrentConnection());
                }
                else {
                	 report( ScriptRunnerContext.lineErr( 
                			ScriptRunnerDbArb.getString("LINE_COMMAND_ERR"),
     						ScriptRunnerDbArb.getString("LINE_FILE_COMMAND_ERR"),
     						new Integer (cmd.getStartLine()+1),
     						cmd.getSQLOrig(),
     						ScriptRunnerDbArb.getString("MAX_NEST"),
     						getScriptRunnerContext()) );	 
                }
            }
            catch(FileNotFoundException fnfe) {
           		 report( ScriptRunnerContext.lineErr( 
            			ScriptRunnerDbArb.getString("LINE_COMMAND_ERR"),
 						ScriptRunnerDbArb.getString("LINE_FILE_COMMAND_ERR"),
 						new Integer (cmd.getStartLine()+1),
 						cmd.getSQLOrig(),
 						ScriptRunnerDbArb.format("UNABLE_TO_OPEN_FILE",new Object[] {epcr.getPreAppendInputFile()}),
 						getScriptRunnerContext()) );	 
                doWhenever(false);

            }
            catch(IOException ioe) {
           		 report( ScriptRunnerContext.lineErr( 
            			ScriptRunnerDbArb.getString("LINE_COMMAND_ERR"),
 						ScriptRunnerDbArb.getString("LINE_FILE_COMMAND_ERR"),
 						new Integer (cmd.getStartLine()+1),
 						cmd.getSQLOrig(),
 						ScriptRunnerDbArb.format("UNABLE_TO_OPEN_FILE",new Object[] {epcr.getPreAppendInputFile()}),
 						getScriptRunnerContext()) );	 
                doWhenever(false);
            }
            catch (ArgumentQuoteException aqe) {
           		 report( ScriptRunnerContext.lineErr( 
            			ScriptRunnerDbArb.getString("LINE_COMMAND_ERR"),
 						ScriptRunnerDbArb.getString("LINE_FILE_COMMAND_ERR"),
 						new Integer (cmd.getStartLine()+1),
 						cmd.getSQLOrig(),
 						ScriptRunnerDbArb.format("QUOTEMISMATCH",new Object[] {aqe.getMessage()}),
 						getScriptRunnerContext()) );	 
                doWhenever(false);
            }
            finally {

               
                // Restore ScriptRunnerContext
                getScriptRunnerContext().setTopLevel(previousTopLevel);
                // The finally block restores the caller's top-level flag, depth and source
                // reference even when opening or running the script fails.
                getScriptRunnerContext().putProperty("script.runner.script_depth", iDepth);
                getScriptRunnerContext().setSourceRef(sourceRef);

                // The live reader is closed here whether or not the script ran.
                if (epcr!= null && epcr.getLiveReader() != null) {
                    try {
                        epcr.getLiveReader().close();
                    }
                    catch (IOException e) {
                        Logger.getLogger(getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(),
                                   e);
                    }
                }
                
            }

            
        }
        else {
            // The input file could not be opened

            if (epcr != null) {
                if (epcr.getLastException() != null) {
                    epcr.getLastException() .getMessage();
                    LOGGER.log(Level.FINE, epcr.getLastException().getStackTrace()[0].toString(),
                               epcr.getLastException());
                }
                
           		 report( ScriptRunnerContext.lineErr( 
            			ScriptRunnerDbArb.getString("LINE_COMMAND_ERR"),
 						ScriptRunnerDbArb.getString("LINE_FILE_COMMAND_ERR"),
 						new Integer (cmd.getStartLine()+1),
 						cmd.getSQLOrig(),
 						ScriptRunnerDbArb.format("UNABLE_TO_OPEN_FILE",new Object[] {epcr.getPreAppendInputFile()}),
 						getScriptRunnerContext()) );	 
                doWhenever(false);
            }
            // if missing argument for @@
            else {
                // With no path result, only a bare "@@" reports an invalid file name; other
                // commands report nothing here.
                String cmdStr = cmd.getModifiedSQL().toLowerCase();
                if (cmdStr.equals("@@")) {
                    report(ScriptRunnerDbArb.getString("INVALID_FILE_NAME"));
                }
            }
        }
      
    
    }
    /**
     * Returns null when either input is null, the base has no separator, or the result is not a
     * valid URL.
     */
    private URL joinUrl(boolean bFile, URL baseUrl, String appendFile) {
        URL combinedUrl = null;
        try {  
            if (baseUrl != null && appendFile != null) {
                String sBase = baseUrl.toString();
                String sResult = null;
                int i1 = sBase.lastIndexOf("/");int i2 = sBase.lastIndexOf("\\");

                if (bFile) {
                    if (i2 >i1) {
                        //windows 
                        sResult = sBase + "\\" + appendFile.replace("/", "\\");
                    }
                    else if (i1 > i2) {
                        sResult = sBase + "/" + appendFile.replace("\\", "/");
                    }
                }
                else {
                    if (i2 >i1) {
                        //windows 
                        sResult = sBase.substring(0,i2+1) + appendFile.replace("/", "\\");
                    }
                    else if (i1 > i2) {
                        sResult = sBase.substring(0,i1+1) + appendFile.replace("\\", "/");
                    }
                  }
                if (sResult != null) {
                    combinedUrl = new URL(sResult);
                }
            }
      
        }
        catch(Exception e) {
            combinedUrl = null;
            
        }   
        return combinedUrl;
    }
    
    /**
     * True only when the resource opens and yields at least one byte; an empty resource or any
     * exception gives false.
     */
    private boolean haveIBytes(URL url) {

        if (url !=null) {
            InputStream is = null;
            boolean bOk = false;
            try {
                URLConnection connection = url.openConnection();
                is = connection.getInputStream();
                int iChar = is.read();
                if (iChar == -1) {
                    bOk = false;
                }
                else {
                    bOk = true;
                }
            }
            catch (MalformedURLException mue) {
                bOk = false;
            }
            catch (IOException ioe) {
                bOk = false;
            }
            catch(Exception e) {
                bOk = false;
            }
            finally {
                if (is != null) {
                  try {
                    is.close();
                  }
                  catch(Exception e) {
                  }
                }
            }
          
           return bOk;
        }
        return false;
    }

    private boolean containsFile(String sURL){
        boolean bOk = false;

        // Requiring the colon past index 1 keeps a drive letter like "c:\x" (colon at index 1)
        // from counting as a scheme.
        if (sURL.indexOf(":") > 1) {
            String first = sURL.substring(0,sURL.indexOf(":"));
            // The part before the first colon must end in "file" and contain no separator; callers
            // pass lowercased text.
            if (first.endsWith("file") && first.indexOf("/") == -1 && first.indexOf("\\") == -1) {
                bOk = true;
            }
           
        }
     return bOk;
    }
    // Checks the URL with backslashes turned into forward slashes
    private boolean haveIBytes(String sURL) {
        if(!startsWithHttpOrFtp(sURL)) {
            return false;
        }
        InputStream is = null;
        boolean bOk = false;
        try {
            
            URL url = null;
            String sFile = sURL.toLowerCase();
            if (containsFile(sFile)) {
                // Drops anything before "file:", e.g. "xfile:/a" becomes "file:/a".
                sURL = sURL.substring(sFile.indexOf("file:"));
            }
            url = new URL((sURL.replaceAll("\\\\", "/")));

            URLConnection connection = url.openConnection();
            is = connection.getInputStream();
            int iChar = is.read();
            if (iChar == -1) {
                bOk = false;
            }
            else {
                bOk = true;
            }
        }
        catch (MalformedURLException mue) {
            bOk = false;
        }
        catch (IOException ioe) {
            bOk = false;
        }
        catch(Exception e) {
            bOk = false;
        }
        finally {
            if (is != null) {
              try {
                is.close();
              }
              catch(Exception e) {
              }
            }
        }
      
       return bOk;
    }

    // Checks the URL as given; only URLs containing a backslash are tried
    private boolean haveIBytesRaw(String sURL) {
        if(!startsWithHttpOrFtp(sURL)) {
            return false;
        }
        InputStream is = null;
        boolean bOk = false;
        try {
            
            URL url = null;
            String sFile = sURL.toLowerCase();
            if (containsFile(sFile)) {
                sURL = sURL.substring(sFile.indexOf("file:"));
            }
            if (sURL.indexOf("\\") == -1) {
                return false;
            }
            sURL.replace("/", "\\");           
            url = new URL(sURL);

            URLConnection connection = url.openConnection();
            is = connection.getInputStream();
            int iChar = is.read();
            if (iChar == -1) {
                bOk = false;
            }
            else {
                bOk = true;
            }
        }
        catch (MalformedURLException mue) {
            bOk = false;
        }
        catch (IOException ioe) {
            bOk = false;
        }
        catch(Exception e) {
            bOk = false;
        }
        finally {
            if (is != null) {
              try {
                is.close();
              }
              catch(Exception e) {
              }
            }
        }
      
       return bOk;
    }

    /**
     * Returns null when the reference is not HTTP, FTP or file, or when both attempts to open it
     * fail.
     */
    private InputStream getInputStream(String sURL) {
        if(!startsWithHttpOrFtp(sURL)) {
            return null;
        }
        URLConnection connection = null;
        try {
            URL url = null;
            String sFile = sURL.toLowerCase();
            if (containsFile(sFile)) {
                sURL = sURL.substring(sFile.indexOf("file:"));
            }
            boolean tryAgain = false;
            try {
                url = new URL((sURL.replace("\\", "/")));
                connection = url.openConnection();
            }
            catch (MalformedURLException mue) {
                tryAgain = true;
            }
            catch (IOException ioe) {
                tryAgain = true;
            }

            // The second attempt turns "//" into a backslash before opening again.
            if (tryAgain) {
                url = new URL((sURL.replace("//", "\\")));
                connection = url.openConnection();                
            }

            return connection.getInputStream();
        }
        catch (MalformedURLException mue) {
            return null;
        }
        catch (IOException ioe) {
            return null;
        }
    }
    
    /**
     * Case-insensitive; file references as judged by containsFile also count, as do backslash
     * forms of http and ftp.
     */
    private boolean startsWithHttpOrFtp(String url) {
        if (url == null) {
            return false;
        }
        String sINurl = url.toLowerCase();
        if (sINurl.startsWith("http://") || (sINurl.startsWith("http:\\\\")) || containsFile(sINurl) || sINurl.startsWith("ftp:\\\\") || sINurl.startsWith("ftp://")) {return true;}
        return false;
    }
    private void runPrompt()
    {
        boolean space=false;  
        int i = 0;
        String s = cmd.getSql().trim();
        
        // The text to print starts at the first whitespace after the keyword.
        for(i = 0;i<s.length();i++) {
           char k = s.charAt(i) ;
           if(Character.isWhitespace(k)){
              space = true;
              break;
              }
        }
        if (space==true) {
            // Text after the PROMPT keyword
            report(s.substring(i).trim());
        }
        else {
            // A PROMPT with no text prints an empty line.
            report("");
        }
       
    }
   
}
