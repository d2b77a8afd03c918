package oracle.dbtools.raptor.newscriptrunner;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.newscriptrunner.commands.HelpMessages;
import oracle.dbtools.util.Pair;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

public class SQLPLUS extends SQLCommandRunner {

    private void commitIgnoreAutocommitError (Connection conn) throws SQLException {
        // JDBC commit throws in autocommit mode, so it is called only when autocommit is off.
        if (!conn.getAutoCommit())
            conn.commit();
    }

    // free temporary lobs and empty both lists
    private void freelobs(ArrayList<Blob> blobs, ArrayList<Clob> clobs) {
        // The casts require the Oracle driver LOB classes. A failure freeing one lob is ignored,
        // so the rest are still freed.
        for (Blob blob : blobs) {
            try {
                ((BLOB) blob).freeTemporary();
            } catch (SQLException e) { }
        }
        // Clearing keeps a later call from freeing the same lobs twice.
        blobs.clear();
        for (Clob clob : clobs) {
            try {
                ((CLOB) clob).freeTemporary();
            } catch (SQLException e) { }
        }
        clobs.clear();
    }

    // command specific implementation code
    private void runSetPlus() {
        // Lowercasing the whole command makes keywords and on/off case-insensitive.
        cmd.setSql(cmd.getSql().toLowerCase());
        String[] setPlusCommand = nextWordAndRest(cmd.getSql());    // Do "set", then rest
        
        if (setPlusCommand == null) {
            // nothing passed
        } else if (cmd.getStmtSubType().equals(SQLCommand.StmtSubType.G_S_SET_UNKNOWN)) {
            // Got here because the SQL was set something, where something is unknown/un-accessable
            StringTokenizer st = new StringTokenizer(cmd.getSql());
            if (st.countTokens() >= 2) {
                st.nextToken();
                // The word after SET is named in the message.
                report(ScriptRunnerDbArb.format("SQLPLUS_UNKNOWN_SET_COMMAND", st.nextToken()));
            }
        } else if (cmd.getStmtSubType().equals(SQLCommand.StmtSubType.G_S_SET_OBSOLETE)) {
            report(ScriptRunnerDbArb.format("SQLPLUS_COMMAND_OBSOLETE", (Integer)(cmd.getStartLine()+1), cmd.getSQLOrig()));
        } else {
            // setPlusCommand[0] is "set", so look at the next word
            String [] tests = nextWordAndRest(setPlusCommand[1]);   // after set, get following word
            
            if (tests == null) {
                // nothing was passed in
            } else {
                // scan/verify/def/define/ ...
                String testWord = tests[0];
                
                if (tests[0].equals("def") || tests[0].equals("defi") || tests[0].equals("defin") || tests[0].equals("define")
                        || tests[0].equals("verify") || tests[0].equals("ver") || tests[0].equals("scan")) {
                    
                    tests = nextWordAndRest(tests[1]);              //  Get next word in string. 
                    if (tests != null) {
                        String value = tests[0];
                        String original_value = value;
                        String second_value = null;
                        
                        // A one-character value in quotes is unwrapped; second_value then holds
                        // the closing quote and marks that the value was quoted.
                        if (value.startsWith("'") && value.endsWith("'") && value.length() == 3) {
                            value = value.substring(1,2);
                            second_value = tests[0].substring(2,3);
                        }
                        if (value.startsWith("\"") && value.endsWith("\"") && value.length() == 3) {
                            value = value.substring(1,2);
                            second_value = tests[0].substring(2,3);
                        }
                        if (value.equals("on")) {
                            if (testWord.startsWith("def")) {
                                // ON also resets the character to &, so a character chosen earlier
                                // is lost.
                                getScriptRunnerContext().setSubstitutionOn(true);        //  set & is on
                                getScriptRunnerContext().setSubstitutionChar('&');           //  Set the substitution character to &
                            }
                            else {
                                getScriptRunnerContext().setScanOn(true);
                            }
                        }
                        else if (value.equals("off")) {
                            if (testWord.startsWith("def")) {                             
                                getScriptRunnerContext().setSubstitutionOn(false);       //  set & is off
                            }
                            else {
                                getScriptRunnerContext().setScanOn(false);        
                            }
                        }
                        else if (value.length() == 1
                                && (!Character.isWhitespace(value.charAt(0)))
                                && (!Character.isLetterOrDigit(value.charAt(0))) 
                                && !testWord.equals("scan")
                                && (value.charAt(0) != '\"' || (second_value != null && value.charAt(0) == '\"'))
                                && (value.charAt(0) != '\'' || (second_value != null && value.charAt(0) == '\''))
                                && !original_value.equals("\"\"\"")
                                && !original_value.equals("'''")) {
                            // Any single non-blank, non-alphanumeric character becomes the
                            // substitution character for every keyword but scan. A quote character
                            // is accepted only inside the other kind of quote: '"' gives ", while
                            // """ and ''' are rejected.
                            getScriptRunnerContext().setSubstitutionOn(true);
                            getScriptRunnerContext().setSubstitutionChar(value.charAt(0));   //  Set substitution character to whatever is provided
                        }
                        else {
                            // Reached by SCAN with anything but on or off, and by a letter, digit,
                            // longer word or bare quote.
                            String message = ScriptRunnerDbArb.format("INVALID_NAME_COMMAND", "set " + testWord);
                            report(ScriptRunnerContext.lineErr(ScriptRunnerDbArb.getString("LINE_COMMAND_ERR"), ScriptRunnerDbArb.getString("LINE_FILE_COMMAND_ERR"), (Integer)(cmd.getStartLine()+1), cmd.getSQLOrig(), message, getScriptRunnerContext()));
                        }
                    }
                }
            }
        }
    }

    private void runColumn() {
    }
    
    // Remove every variable named after UNDEFINE from the substitution map.
    private void runUndefine() {
        // Joining dash-continued lines first lets one UNDEFINE name variables across several
        // lines.
        cmd.setSql(removeDashNewline(cmd, cmd.getSql()));
        
        String[] command = nextWordAndRest(cmd.getSql());

        if (!command[1].trim().equals("")) {
            String otherThingsHaveSpaces = command[1].trim();
            
            Map map = getScriptRunnerContext().getMap();
            while (!otherThingsHaveSpaces.trim().equals("")) {
                command = nextWordAndRest(otherThingsHaveSpaces);
                // Names are uppercased to match the keys DEFINE stores. Unknown names are removed
                // without any message.
                String key = command[0].toUpperCase();
                otherThingsHaveSpaces = command[1];
                map.remove(key);
            }
        }
    }
    
    //Check first if user wants to change define value. If so, assign this value
    //to the variable.  If not, just print out key value.
    @SuppressWarnings("unchecked")
    private void runDefine() {        
        String[] command = nextWordAndRest(cmd.getSql());
        // DEFINE with no argument lists the predefined variables first and then every user
        // variable.
        if (command[1].trim().equals("")) {
            for (ScriptRunnerContext.SqlplusVariable sVar : ScriptRunnerContext.SqlplusVariable.values()) {
                String value = getScriptRunnerContext().doPromptReplaceSqlplusVar(sVar.toString(), sVar);
                String key = sVar.toString();
                boolean isValueANumber = (value.equals("") ? false : Pattern.matches("^\\d*$", value)); // check if the value can be converted into a number 
                if (isValueANumber) {
                    report("DEFINE " + key + " =  " + value + " (NUMBER)");
                }
                else {
                    report("DEFINE " + key + " =  \"" + value + "\"" + " (CHAR)");

                }
            }

            Map map = getScriptRunnerContext().getMap();
            Set keys = map.keySet();
            // The map is locked while its key set is iterated.
            synchronized (map) {
                for (String key : (Set<String>)keys) {
                    boolean isPredefine = true;
                    try {
                        // Keys naming a predefined variable were already listed above and are
                        // skipped here.
                        ScriptRunnerContext.SqlplusVariable.valueOf(key.toUpperCase());
                    } catch (IllegalArgumentException ex) {
                        isPredefine = false;
                    }
                    
                    if (!isPredefine) {
                        String value = (String) map.get(key);
                        boolean isValueANumber = (value.equals("") ? false : Pattern.matches("^\\d*$", value));   //  converted value to number check
                        boolean isValueABinaryFloat = (value.equals("") ? false : Pattern.matches("^[-+]?[0-9]*\\.?[0-9]+([eE][-+]?[0-9]+)?$|^[+-][iI][nN][fF]$", value)); // check if the value can be converted into a float (TODO - NaN behaviour)
                        if (isValueABinaryFloat) {
                            report("DEFINE " + key + " =  " + value + " (BINARY_FLOAT)");
                        }
                        else if (isValueANumber) {
                            report("DEFINE " + key + " =  " + value + " (NUMBER)");
                        }
                        else {
                            report("DEFINE " + key + " =  \"" + value + "\"" + " (CHAR)");
                        }
                    }
                }
            }
        } else {
            String errorChar = "";
            if (command[1].indexOf("=") == -1) {

                //Check if get predefine variable based on alias name
                Map map = getScriptRunnerContext().getMap();
                String key = command[1].trim().toUpperCase();
                String value = (String) map.get(key);

                // _PRIVILEGE and _DATE are always recomputed through prompt replacement, even when
                // the map holds a value. Other predefined names are computed only when missing.
                if (value == null || (key.equals(ScriptRunnerContext.SqlplusVariable._PRIVILEGE.toString()) 
                         || key.equals(ScriptRunnerContext.SqlplusVariable._DATE.toString()))) {

                    boolean isPredefined = true;
                    ScriptRunnerContext.SqlplusVariable selectedVariable = null;
                    try{
                        selectedVariable = ScriptRunnerContext.SqlplusVariable.valueOf(key);
                    } catch (IllegalArgumentException ex){
                        isPredefined = false;
                    }
                    
                    if (isPredefined) {
                        value = getScriptRunnerContext().doPromptReplaceSqlplusVar(key.toString(), selectedVariable);
                    }
                } 
                if (value == null) {
                    report(ScriptRunnerDbArb.format("UNDEFINED_SYMBOL", key)); 
                } else {
                    boolean isValueANumber = (value.equals("") ? false : Pattern.matches("^\\d*$", value));   //  Convert value to number
                    boolean isValueABinaryFloat = (value.equals("") ? false : Pattern.matches("^[-+]?[0-9]*\\.?[0-9]+([eE][-+]?[0-9]+)?$|^[+-][iI][nN][fF]$", value)); // check if the value can be converted into a float (TODO - NaN behaviour)
                    if (isValueABinaryFloat) {
                        report("DEFINE " + key + " =  " + value + " (BINARY_FLOAT)");
                    }
                    else if (isValueANumber) {
                        report("DEFINE " + key + " =  " + value + " (NUMBER)");
                    }
                    else {
                        // When _PRIVILEGE or _USER resolves to its own name, it is shown as "".
                        if (key.equals(value) && 
                                (key.equals(ScriptRunnerContext.SqlplusVariable._PRIVILEGE.toString()) 
                                        || key.equals(ScriptRunnerContext.SqlplusVariable._USER.toString()))) {
                            //If variable name same as value ignore quotes
                            value = "";
                            report("DEFINE " + key + " =  \"" + value + "\"" + " (CHAR)");
                        } else {
                            report("DEFINE " + key + " =  \"" + value + "\"" + " (CHAR)");
                        }
                    }
                }
            } else {

                // Keys are trimmed and uppercased, so define x = 1 and DEFINE X = 1 set the same
                // variable.
                String key = command[1].substring(0, command[1].indexOf("=")).trim().toUpperCase();
                String value = "";
                
                boolean isContinue = false;
                // A trailing = with nothing after it stores nothing and reports nothing.
                if (command[1].indexOf("=") != command[1].length() - 1) {
                    value = command[1].substring(command[1].indexOf("=") + 1).trim();
                    //strip enclosing double or single quotes
                    if ( value.startsWith("\"") ) {
                        value = (String) getDefineValue('"', value);
                    } else if ( value.startsWith("'") ) {
                        value = (String) getDefineValue('\'', value);
                    }
                    // A quoted value rejected by getDefineValue is null and leads to the
                    // DEFINE_INVALID error. Unquoted text is stored trimmed but otherwise as
                    // typed.
                    if (value != null)
                        getScriptRunnerContext().getMap().put(key, value);
                    else 
                        isContinue = true;
                }
                if ( isContinue ) {
                    String  msg = ScriptRunnerDbArb.getString("DEFINE_REQUIRES_VALUE");
                    if ( value == null ){
                        msg = ScriptRunnerDbArb.getString("DEFINE_INVALID");
                    }
                    report(ScriptRunnerContext.lineErr(ScriptRunnerDbArb.getString("LINE_COMMAND_ERR"), ScriptRunnerDbArb.getString("LINE_FILE_COMMAND_ERR"), (Integer)(cmd.getStartLine()+1), cmd.getSQLOrig(), msg, getScriptRunnerContext()));
                }
            }
        }
    }
    
    // Returns the text between the opening quote and its closing quote, with doubled
    // quotes collapsed to one; null if the value is not properly quoted.
    String getDefineValue( Character quote,  String value) {
        int quoteNumber = -1;
        // Implictly add a space at the end
        String sub = value+" ";
        StringBuilder sb = new StringBuilder("");
        char charNow = ' ';
        char charAfter = ' ';
        char charBefore= ' ';
        // Index 0 is the opening quote and is skipped. charNow starts as a blank, so for '' the
        // first quote seen is taken as closing and "" is returned.
        for (int i = 1; i< value.length(); i++) {
            charBefore = charNow;
            charNow = value.charAt(i);
            // sub has one extra blank at the end, so charAfter at the last index is always a
            // non-quote; a closing quote in the final position therefore ends the loop instead of
            // running past the string.
            charAfter = sub.charAt(i + 1);
            if (!quote.equals(charNow)) {
                sb.append(charNow);
                // Reaching the last character with no closing quote makes the value invalid, so
                // null is returned.
                if ( i == value.length() -1 ) {
                    sb = null;
                }
            } else {
                // The first quote not followed by another quote closes the value; anything after
                // it, as in 'a' b, is dropped.
                if ((!quote.equals(charBefore) || quoteNumber == i - 1)
                        && quote.equals(charNow) 
                        && !quote.equals(charAfter)) {
                    // closing quote, stop here
                    break;
                }
                if (quote.equals(charBefore) && quoteNumber != i - 1
                        || !quote.equals(charNow)
                        || !quote.equals(charAfter)) {
                    if (!quote.equals(charBefore) || !quote.equals(charNow) || quoteNumber == i - 1) {
                        sb = null;
                        break;
                    }
                    sb.append(charNow);
                    if ( i == value.length() -1 ) {
                        sb = null;
                    }
                } else {
                    // first quote of a doubled quote
                    quoteNumber = i + 1;
                }
            }
        }
        // A lone quote character has no content and also gives null.
        String resultValue = (value.length() == 1 ? null : (sb == null ? null : sb.toString() ));
        return resultValue;
    }
    
    private void runWhenever() {
        boolean err = false;
        boolean isSqlerror = false;
        boolean isContinue = false;
        // action is a bit set: 4 is EXIT, 1 is COMMIT, 2 is ROLLBACK, 0 is CONTINUE with neither.
        // WHENEVER SQLERROR EXIT ROLLBACK gives 6, a bare EXIT gives 5, CONTINUE COMMIT gives 1.
        int action = 0;
        
        String whenever = cmd.getSql().toUpperCase();
        String t = ScriptUtils.stripFirstN(whenever, 9999, cmd.getProperty("STRIPPED_CONTINUATION") == null, true, true);
        if (t == null) {
            err = true;
        }
        else {
            whenever = t;
        }
        
        if (!err) {
            String w = whenever;
            // A trailing ; or / is dropped before tokenizing, but a one-character command is kept
            // as is.
            if (w.length() > 1 && (w.endsWith(";") || w.endsWith("/"))) {
                w = w.substring(0, w.length()-1);
            }
            String[] toks = nextWordAndRest(w);
            if (!err && toks!=null && !toks[1].equals("")) {
                String command = toks[0];

                String[] cmdToks = nextWordAndRest(toks[1]);
                if (cmdToks!=null && !cmdToks[1].equals("")) {
                    String action2 = cmdToks[0];
                    String rest = cmdToks[1];
                    if (action2.equals("SQLERROR") || action2.equals("OSERROR")) {
                        if (action2.equals("SQLERROR")) {
                            isSqlerror = true;
                        } else {
                            isSqlerror = false;
                        }
                        
                        String[] whenToks = nextWordAndRest(rest);
                        if (whenToks != null) {
                            String whenAction = whenToks[0];
                            rest = whenToks[1];
                            if (whenAction.equals("CONTINUE") || whenAction.equals("EXIT")) {
                                if (whenAction.equals("EXIT")) {
                                    action = 4;
                                } else {
                                    action = 0;
                                }
                                String actionRest = (rest==null)?"":rest;
                                
                                String commitType = "NONE";
                                // An empty rest splits into one empty token, which matches nothing
                                // and keeps the default.
                                String[] typeToks = actionRest.trim().split("\\s+");
                                
                                if (action == 4) {
                                    // EXIT defaults to COMMIT. The first COMMIT or ROLLBACK token
                                    // overrides it, and other tokens, such as an exit value, are
                                    // passed over.
                                    commitType = "COMMIT";
                                }
                                if (typeToks!=null) {
                                    int toksCount = 0;
                                    for (String tok : typeToks) {
                                        if (action != 4) {
                                            // For CONTINUE only two tokens are examined; reaching
                                            // a third without COMMIT, ROLLBACK or NONE is a syntax
                                            // error.
                                            if (++toksCount > 2) {
                                                err = true;
                                                break;
                                            }
                                            if (tok.equals("NONE")) {
                                                commitType = tok;
                                                break;
                                            }
                                        } else {
                                            if (toksCount > 1) {
                                                err = true;
                                                break;
                                            }
                                        }
                                        if (tok.equals("COMMIT") || tok.equals("ROLLBACK")) {
                                            commitType = tok;
                                            break;
                                        }
                                    }
                                }
                                if (commitType.equals("COMMIT")) {
                                    action |= 1;
                                } else if (commitType.equals("ROLLBACK")) {
                                    action |= 2;
                                } else {
                                    action |= 0;
                                }
                                isContinue = true;
                            }
                        }
                    }
                }
            }
        }
        // Any form that does not reach a CONTINUE or EXIT action, or that was rejected above, gets
        // the WHENEVER usage text and changes no setting.
        if (!isContinue || err) {
            report(ScriptRunnerContext.lineErr(ScriptRunnerDbArb.getString("LINE_COMMAND_ERR"), ScriptRunnerDbArb.getString("LINE_FILE_COMMAND_ERR"), (Integer)(cmd.getStartLine()+1), cmd.getSQLOrig(), HelpMessages.getString("WHENEVER"), getScriptRunnerContext()));
        }
        else {
            if (isSqlerror) {
                getScriptRunnerContext().setSqlError(action);
            }
            else {
                getScriptRunnerContext().setOsError(action);
            }
        }
    }
    
    private void runPassword() {
        Boolean locked = false;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            if (getScriptRunnerContext().getBaseConnection() == null) {
                report(ScriptRunnerDbArb.getString("FAILED_TO_ALTER_USER"));
                doWhenever(true);
            } else if (locked = DBUtil.getConnectionResolver().lock(getScriptRunnerContext().getBaseConnection())) {
                String user = null;
                String tmpCmd = cmd.getSql().replaceAll("^\\s+", "");
                if (tmpCmd.split("\\s+").length > 1) {
                    user = tmpCmd.replaceFirst("^[^\\s]+\\s*", "").trim();
                }
                
                // get the current user;
                stmt = conn.createStatement();
                rs = stmt.executeQuery("Select user from dual");
                rs.next();
                String currentUser = rs.getString(1);
                rs.close();
                stmt.close();
                String userNm = null;
                
                if ( user != null && !user.equals("")) {
                    String tmpUsr = user;
                    // A quoted name keeps its case with the quotes removed; an unquoted one is
                    // uppercased. A bare "" (length 2) is uppercased as is.
                    if (tmpUsr.startsWith("\"") && tmpUsr.endsWith("\"") && tmpUsr.length()>2 ) {
                        userNm = tmpUsr.substring(1,tmpUsr.length()-1);
                    } else {
                        userNm = tmpUsr.toUpperCase();
                    }
                }
                // With no name given, the change applies to the session user.
                if (userNm == null) {
                    userNm = currentUser;
                }
    
                Pair<String,String> npwds = getScriptRunnerContext().getPasswordFieldsProvider().passwordGetPassword(getScriptRunnerContext(),currentUser,userNm);
                // Names and passwords are placed inside double-quoted literals, so any value
                // holding " is refused rather than sent. A null pair means no passwords were
                // supplied.
                if ( npwds != null && isQuotable(userNm) && isQuotable(npwds.first()) && isQuotable(npwds.second()) ) {
                    stmt = conn.createStatement();
                    stmt.execute("alter user \"" + userNm + "\" identified by \"" + npwds.first()+ "\" replace \"" + npwds.second() + "\"");
                    report(ScriptRunnerDbArb.getString("PASSWORD_CHANGED"));
                } else {
                    report(ScriptRunnerDbArb.getString("FAILED_TO_ALTER_USER"));
                    doWhenever(true);
                }
            }
        } catch (SQLException e) {
            // This error code gets the PDBPASSWORDERROR message in place of the driver text.
            if (e.getErrorCode() != 65066) {
                report(e.getMessage());
            }
            else {
                report(ScriptRunnerDbArb.getString("PDBPASSWORDERROR"));
            }  
            report(ScriptRunnerDbArb.getString("FAILED_TO_ALTER_USER"));
            doWhenever(true);
        } finally {
            // rs may already be closed here; JDBC close on a closed object has no effect.
            if (rs!=null) { try{rs.close();}catch (SQLException sq) { }}
            if (stmt!=null) { try{stmt.close();}catch (SQLException sq) { }}
            if (locked) {
                DBUtil.getConnectionResolver().unlock(getScriptRunnerContext().getBaseConnection());
            }
        }
    }

    // Oracle quoted names and passwords cannot contain a double quote
    private static boolean isQuotable(String value) {
        // null counts as quotable.
        return value == null || value.indexOf('"') < 0;
    }

    //   closes the given old connection if it is still open
    private void configureOldConnections(Connection aNewConnection) {
        if (getScriptRunnerContext().getProperty("script.runner.jline") == null) {
            if (!isConnectionClosed(aNewConnection)) {
                closeOldConnection(aNewConnection);
            }
            getScriptRunnerContext().setCloseConnection(true);
        } else {
            // This is worked out before closing so the base connection can be dropped from the
            // context when it is the one closed.
            Boolean baseIsNew = (getScriptRunnerContext().getBaseConnection() != null && aNewConnection != null) && getScriptRunnerContext().getBaseConnection().equals(aNewConnection);
            getScriptRunnerContext().setCloseConnection(true);
            if (!isConnectionClosed(aNewConnection)) {
                closeOldConnection(aNewConnection);
            }
            if (baseIsNew) {
                //  the closed connection was the base connection, so drop it from the context
                getScriptRunnerContext().setBaseConnection(null);
            }
            // In this branch the close flag is raised only around the close; the other branch
            // leaves it set.
            getScriptRunnerContext().setCloseConnection(false);
        }
    }
    
}
