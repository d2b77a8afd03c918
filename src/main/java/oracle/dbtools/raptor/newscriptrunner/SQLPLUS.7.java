package oracle.dbtools.raptor.newscriptrunner;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import oracle.dbtools.raptor.newscriptrunner.commands.alias.Aliases;
import oracle.dbtools.raptor.query.Bind;
import oracle.dbtools.raptor.query.Parser;

/**
 * Runs PRINT, VARIABLE, EXECUTE and alias commands against the bind variables held in the script
 * runner context.
 */
public class SQLPLUS extends SQLCommandRunner {

    /**
     * Executor for the most recent alias body.
     */
    private ScriptExecutor _runner = null;

    /**
     * PRINT with no names shows every bind variable; otherwise it shows each named one.
     */
    private void runPrint() {
        report("");

        int maxVarLength = 4000;
        // Every colon in the command text is dropped, so PRINT :X and PRINT X look up the same
        // name.
        cmd.setSql(cmd.getSql().replaceAll(":",""));
        String[] spl = nextWordAndRest(cmd.getSql());
        if (spl[1].trim().equals("")) {
            Map varMap = getScriptRunnerContext().getVarMap();
            if (varMap.size() == 0) {
                report(Messages.getString("SQLPLUS.26"));
            } else {
                Set theset = varMap.keySet();
                // The map itself is the lock while its key set is walked.
                synchronized (varMap) { //FIXME probably not good practice to see the map as a synchronized obj
                    for (Iterator it = theset.iterator(); it.hasNext(); ) {
                        String varname = (String)it.next();
						Bind b = (Bind)varMap.get(varname);
                        if (b != null) {
                            String v = b.getValue();
                            // LONG and CLOB values are cut to the script.runner.setlong property,
                            // which must be set as an Integer.
                            if ((b.getType() != null && (b.getType().equals("LONG") || b.getType().equals("CLOB"))) &&
                                v != null && v.length() > ((Integer)getScriptRunnerContext().getProperty("script.runner.setlong")).intValue()) {
                                v = v.substring(0, ((Integer)getScriptRunnerContext().getProperty("script.runner.setlong")).intValue());
                            }
                            // right-align short numeric names and values in a width of 10
                            if (b.getType() != null && (b.getType().toUpperCase().startsWith("NUMBER") || b.getType().toUpperCase().startsWith("BINARY_FLOAT") || b.getType().toUpperCase().startsWith("BINARY_DOUBLE")) && 
                                v != null && v.length() < 11 && varname != null && varname.length() < 11) {
                                // Names and values under 11 characters are right-aligned in 10
                                // columns; for example, name N becomes nine spaces then N. The
                                // length test keeps the substring end from going negative.
                                varname =           "            "    .substring(0, 10 - varname.length()) + varname;
                                v       =           "             "   .substring(0, 10 - v.length()) + v;
                            }
                            if (v == null) {
                                report(varname);
                                report("------\n");
                            } else {
                                report(varname);
                                StringBuffer buffy = new StringBuffer();
                                // The underline is as long as the value. A dash is written
                                // straight out at index 0 and at each maxVarLength after it, and
                                // the rest goes through report.
                                for (int i=0; i<v.length(); i++) {
                                    buffy.append("-");
                                    if ((i % maxVarLength)==0) {
                                        getScriptRunnerContext().write(buffy.toString());
                                        buffy = new StringBuffer();
                                        try {
                                            getScriptRunnerContext().getOutputStream().flush();
                                        } catch (IOException e) {
                                            LOGGER.log(Level.WARNING, e.getStackTrace()[0].toString(), e);
                                        }
                                    }
                                }
                                report(buffy.toString());
                                int len = v.length();
                                int x = 0;
                                int y = maxVarLength;
                                String ret = "";
                                // Values go out in chunks of maxVarLength with a flush after each.
                                // The loop stops two short of the end, so the last piece can run
                                // past a full chunk. With 8001 characters, one chunk of 4000 is
                                // written and the last 4001 go to report with the newline.
                                while (y < len - 2) {
                                    ret = v.substring(x, y);
                                    getScriptRunnerContext().write(ret);
                                    x = y;
                                    try {
                                        getScriptRunnerContext().getOutputStream().flush();
                                    } catch (IOException e) {
                                        LOGGER.log(Level.WARNING, e.getStackTrace()[0].toString(), e);
                                    }
                                    y += maxVarLength;
                                }
                                ret = v.substring(x) + "\n";
                                report(ret);
                            }
                        } else {
                            report(ScriptRunnerDbArb.format("UNDECLARED_VARIABLE", new Object[]{varname}));
                        }
                    }
                }
            }
        } else {
            Map map = getScriptRunnerContext().getVarMap();
            // Names are split on single whitespace characters and upper-cased to match the keys
            // VARIABLE stores.
            String     vars[] = spl[1].split("\\s");
            for (int i=0; i<vars.length; i++) {
                String varname  = vars[i].trim().toUpperCase();
                String v        = null;
                Bind   b        = (Bind)map.get(varname.toUpperCase());
                if (b != null) {
                    v = b.getValue();
                    if ((b.getType() != null && (b.getType().equals("LONG") || b.getType().equals("CLOB"))) &&
                        v != null && v.length() > ((Integer)getScriptRunnerContext().getProperty("script.runner.setlong")).intValue()) {
                        v = v.substring(0, ((Integer)getScriptRunnerContext().getProperty("script.runner.setlong")).intValue());
                    }
                    if (b.getType() != null && b.getType().toUpperCase().startsWith("NUMBER") && 
                        v != null && v.length() < 11 && varname != null && varname.length() < 11) {
                        varname =           "            "    .substring(0, 10 - varname.length()) + varname;
                        v       =           "             "   .substring(0, 10 - v.length()) + v;
                    }
                    // binary floating point values are shown in exponent notation
                    if (b.getType() != null && (b.getType().toUpperCase().startsWith("BINARY_FLOAT") || b.getType().toUpperCase().startsWith("BINARY_DOUBLE")) && 
                        v != null && v.length() < 11 && varname != null && varname.length() < 11) {
                        // With pad 10 and expAt 8, the pad < expAt branch is not taken, and sh
                        // comes out as 2 fill characters after the point.
                        int    pad = 10;
                        varname =           "            "    .substring(0, 10 - varname.length()) + varname;
                        int expAt = 8;
                        int stardAsHex = 35;
                        // Zero skips exponent formatting and is only right-aligned.
                        if (v.trim().equals("0")) {
                            v       =           "             "   .substring(0, 10 - v.length()) + v;
                        } else {
                            DecimalFormat df = new DecimalFormat();
                            if (pad < expAt) {
                                char[] ca = new char[pad+1];
                                Arrays.fill(ca, (char)stardAsHex);
                                v = new String(ca);
                            } else {
                                String pattern = "0.{0}E000";
                                int sh = pad - expAt;
                                String hashes = "";
                                if (sh > 0) {
                                    char[] ca = new char[sh];
                                    Arrays.fill(ca, (char)stardAsHex);
                                    hashes = new String(ca);
                                } else {
                                    hashes = "#";
                                }
                                DecimalFormat exp = new DecimalFormat(MessageFormat.format(pattern, new String[]{hashes}));
                                v = exp.format(Double.valueOf(v));
                                String[] vparts = v.split("E");
                                // The exponent gets an explicit sign: 1.23E004 becomes 1.23E+004,
                                // while 1.5E-004 keeps its minus. A value that does not parse as a
                                // double throws out of this method.
                                v = vparts[0] + "E" + (vparts[1].startsWith("-")?"":"+") + vparts[1];
                                // Results longer than 10 characters are printed unpadded.
                                if (v.length() <= 10) {
                                    v = "             ".substring(0, 10 - v.length()) + v;
                                }
                            }
                        }
                    }
                    if (v == null) {
                        report(varname);
                        // A null value shows the SET NULL text under a dash line of its length.
                        // Without that text, a BFILE shows bfilename(NULL) and anything else shows
                        // a bare dash line.
                        String nullVal = (String)getScriptRunnerContext().getProperty("script.runner.setnull");
                        if (nullVal != null && !nullVal.equals("")) {
                            StringBuffer buffy = new StringBuffer();
                            for (int j=0; j<nullVal.length(); j++) {
                                buffy.append("-");
                            }
                            report(buffy.toString());
                            report(nullVal + "\n");
                        } else {
                        	if(b.getType()!= null && b.getType().startsWith("BFILE")) {
                        		String bfil = "bfilename(NULL)";
                        		StringBuffer buffy = new StringBuffer();
                                for (int j=0; j<bfil.length(); j++) {
                                    buffy.append("-");
                                }
                                report(buffy.toString());
                                report(bfil + "\n");
                        	} else {
                        		report("------\n");
                        	}
                        }
                    } else {
                        report(varname);
                        StringBuffer buffy = new StringBuffer();
                        // Here the underline follows the name's length, not the value's.
                        for (int j=0; j<varname.length(); j++) {
                            buffy.append("-");
                            if ((j % maxVarLength)==0) {
                                getScriptRunnerContext().write(buffy.toString());
                                buffy = new StringBuffer();
                                try {
                                    getScriptRunnerContext().getOutputStream().flush();
                                } catch (IOException e) {
                                    LOGGER.log(Level.WARNING, e.getStackTrace()[0].toString(), e);
                                }
                            }
                        }
                        report(buffy.toString());
                        int len = v.length();
                        int x = 0;
                        int y = maxVarLength;
			String lines[] = null;
                        int count = 0;
			// v is never null here, so the line count is always taken.
			if (v != null) {
					lines = v.split("\r\n|\r|\n");
                        }
                        while (y < len - 2) {
                            getScriptRunnerContext().write(v.substring(x, y));
                            try {
                                getScriptRunnerContext().getOutputStream().flush();
                            } catch (IOException e) {
                                LOGGER.log(Level.WARNING, e.getStackTrace()[0].toString(), e);
                            }
                            x = y;
                            y += maxVarLength;
                        }
                        report(v.substring(x));
			if (lines != null) count = lines.length;
                        // A value of eight or more lines adds the SQLPLUS.28 message with the
                        // count less two, so a 10-line value reports 8. Feedback -2 suppresses it.
                        if (count >= 8
				&&  getScriptRunnerContext().getFeedback() != -2) {
                            report(MessageFormat.format(Messages.getString("SQLPLUS.28"), new Object[]{Integer.valueOf(count - 2)}));
                        }
                    }
                } else {
                    report(ScriptRunnerDbArb.format("UNDECLARED_VARIABLE", new Object[]{varname}));
                }
            }
        }
    }
    
    
    /**
     * Returns the index of the first whitespace character, or -1 when there is none.
     */
    private int indexOfFirstWhitespace(String text) {
        for(int i=0; i<text.length(); i++) {
            if (Character.isWhitespace(text.charAt(i))) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * With no argument, lists all variables; with one word, shows that variable; otherwise
     * declares NAME TYPE.
     */
    private void runVariable() {
        String spl[] = nextWordAndRest(this.cmd.getSql());
        
        if (spl[1].trim().equals("")) {
            Map varMap = getScriptRunnerContext().getVarMap();
            
            Set theset = varMap.keySet();
            synchronized (varMap) {
                Iterator it = theset.iterator();
                if (it.hasNext()) {
                    while (it.hasNext()) {
                        String varname = (String) it.next();
                        Bind  b = (Bind) varMap.get(varname);
                        String varname1 = varname;
                        String type = (String) b.getType();
                        String bracket = b.getBracket();
                        // When a bracket form is recorded, it is shown instead of the plain type.
                        if (bracket != null) {
                            type = bracket;
                        }
                        report("VARIABLE " + varname1 + " " + " DATATYPE "
                               + type + "\n");
                    }
                } else {
                    report(Messages.getString("SQLPLUS.4"));
                }
            }
        } else if (indexOfFirstWhitespace(spl[1]) == -1 ) {
            Map        varMap = getScriptRunnerContext().getVarMap();
            Set        set = varMap.keySet();
            boolean    found = false;
            for (Iterator it = set.iterator(); it.hasNext();) {
                String varname = (String) it.next();
                // Matching ignores case, and every matching key is printed.
                if (spl[1].toLowerCase().equals(varname.toLowerCase())) {
                    Bind b = (Bind) varMap.get(varname);
                    String varname1 = varname;
                    String type = (String) b.getType();
                    String bracket = b.getBracket();
                    if (bracket != null) {
                        type = bracket;
                    }
                    report("VARIABLE " + varname1 + " " + " DATATYPE "
                           + type + "\n");
                    found = true;
                }
            }
            if (!found) {
                report(ScriptRunnerDbArb.format("UNDECLARED_VARIABLE",new Object[]{spl[1]}));
            }
        } else {
            String varname = spl[1].substring(0, indexOfFirstWhitespace(spl[1])).trim();
            String vartype = "";
            String datatype = spl[1].substring(indexOfFirstWhitespace(spl[1])+1).trim();
            String datatypeWithLength = validVariableDatatype(datatype, true);
            String datatypeWithoutLength = validVariableDatatype(datatype, false);
            
            // The name must start with a letter.
            if (!Character.isLetter(varname.charAt(0))) {
                report(ScriptRunnerDbArb.format("ILLEGAL_VARIABLE", new Object[]{varname}));
            } else {
                // Unknown types are refused. So is a length written as (0): VARCHAR2(0) leaves (0)
                // once the base name is removed.
                if (datatypeWithLength == null || datatypeWithoutLength == null || datatypeWithLength.replace(datatypeWithoutLength, "").trim().equals("(0)")) {
                    report(ScriptRunnerDbArb.format("ILLEGAL_USAGE", new Object[]{varname}));
                } else {
                    // The key and the stored types are upper-cased, and the declared spelling of
                    // the name is passed as well.
                    Bind b = new Bind(varname.toUpperCase(), datatypeWithoutLength.toUpperCase(), datatypeWithLength.toUpperCase(), varname, null, varname);
                    getScriptRunnerContext().getVarMap().put(varname.toUpperCase(), b);
                }
            }
        }
    }
    // runs a matching alias, binding the given arguments to its undeclared bind variables
    private boolean runAliases() throws ArgumentQuoteException{
        String[] tokens = cmd.getSql().split("\\s+");
        String result = "";
        String args = "";
        if(tokens.length > 0){
            String aliasV ="";
            // A two-word alias is looked up with the words joined without a space. It is tried
            // before a one-word alias named by the first word.
            if(tokens.length>1 && Aliases.getInstance().contains(tokens[0]+tokens[1])){
                String alias = tokens[0]+tokens[1];
                if(tokens.length>2){
                    args = cmd.getSql().trim().replaceAll("^\\s*"+tokens[0]+"\\s+"+tokens[1]+"\\s+", "");
                }
                System.out.println("Command="+tokens[0]+" "+tokens[1]);
                aliasV = Aliases.getInstance().get(alias).getQuery();
            }else if(Aliases.getInstance().contains(tokens[0])){
                String alias = tokens[0];
                if(tokens.length>1){
                    args = cmd.getSql().trim().replaceAll("^\\s*"+tokens[0]+"\\s+", "");
                }
                System.out.println("Command="+tokens[0]);
                aliasV = Aliases.getInstance().get(alias).getQuery();
            }
            if(aliasV!=null && !aliasV.equals("")){
                List binds = new ArrayList();
                String message = "";
                Integer depth;
                String oldSourceRef = getScriptRunnerContext().getSourceRef();
                boolean oldTopLevel = getScriptRunnerContext().getTopLevel();
                // Top-level runs start at depth 1, while nested runs carry on from the stored
                // depth.
                if(!getScriptRunnerContext().getTopLevel() && getScriptRunnerContext().getProperty("script.runner.script_depth")!=null)
                    depth = (Integer)getScriptRunnerContext().getProperty("script.runner.script_depth");
                else
                    depth = 1;
                try{
                    ScriptParser parser = new ScriptParser(aliasV);
                    // A null argument list is treated as no arguments.
                    String argsArray[] = ScriptUtils.executeArgs(args);
                    if(argsArray==null){
                        argsArray = new String[0];
                    }
                    int i = 0;
                    ISQLCommand sqlcmd = null;
                    while((sqlcmd = parser.next())!=null){
                        try{
                            List aliasVBinds = Parser.getInstance().getBinds(sqlcmd.getSql(),false);
                            List names = new ArrayList();
                            for(Iterator it = aliasVBinds.iterator(); it.hasNext();){
                                Bind bd = (Bind) it.next();
                                // Only binds not already in the variable map take an argument, in
                                // the order they appear across all statements. Once a name is
                                // added here, later statements reuse it instead of taking another
                                // argument.
                                if(!(getScriptRunnerContext().getVarMap().containsKey(bd.getName().toUpperCase()))){
                                    if(i<argsArray.length){
                                        // Each argument is bound as VARCHAR2(1000) under the
                                        // upper-cased name.
                                        Bind b = new Bind(bd.getName().toUpperCase(), "VARCHAR2", "VARCHAR2(1000)",bd.getName().toUpperCase(),argsArray[i],bd.getName().toUpperCase());
                                        i++;
                                        getScriptRunnerContext().getVarMap().put(bd.getName().toUpperCase(),b);
                                        binds.add(bd.getName().toUpperCase());
                                    }else{
                                        message = ScriptRunnerDbArb.getString("ALIASWITHBINDS_NOTENOUGH");
                                        break;
                                    }
                                }
                            }
                        }catch(Throwable th){
                            // A statement whose binds cannot be read is logged and skipped, and
                            // the remaining statements are still scanned.
                            Logger.getLogger(this.getClass().getName()).log(Level.INFO, th.getMessage());
                        }
                    }
                    // Having fewer binds than arguments only warns. Too few arguments has already
                    // set the message that stops the run below.
                    if(i!=argsArray.length)
                        report(ScriptRunnerDbArb.getString("ALIASWITHBINDS_TOOMANY"));
                    // A depth above 20 is refused with MAX_NEST before anything runs.
                    if(depth>20){
                        message = ScriptRunnerDbArb.getString("MAX_NEST");
                    }
                    if(message.equals("")){
                        // The alias runs one level deeper and not at top level. The finally block
                        // restores depth, the top-level flag and the source reference whatever
                        // happens.
                        getScriptRunnerContext().putProperty("script.runner.script_depth", depth+1);
                        getScriptRunnerContext().setTopLevel(false);
                        _runner = new ScriptExecutor(aliasV, this.conn);
                        _runner.setOut(out);
                        // The source reference names only the first word, even for a two-word
                        // alias.
                        getScriptRunnerContext().setSourceRef("/ALIAS/"+tokens[0]);
                        _runner.setScriptRunnerContext(getScriptRunnerContext());
                        _runner.setDirectory(getDirectory());
                        _runner.run();
                        // The runner's context and current connection are taken over, so a
                        // connection change made inside the alias stays in effect after it.
                        setScriptRunnerContext(_runner.getScriptRunnerContext());
                        setConn(_runner.getScriptRunnerContext().getCurrentConnection());
                    }else{
                        report(message);
                        // The message is cleared after reporting so the check after the finally
                        // block does not print it again.
                        message = "";
                    } 
                }catch(IOException ioe){
                    Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, ioe.getLocalizedMessage());
                }finally{
                    // Bind variables created only for this alias are removed so they do not
                    // outlive it. Variables that existed before are left alone.
                    Iterator it = binds.iterator();
                    while (it.hasNext()) {
                        String bd = (String) it.next();
                        getScriptRunnerContext().getVarMap().remove(bd);
                    }
                    getScriptRunnerContext().setTopLevel(oldTopLevel);
                    getScriptRunnerContext().putProperty("script.runner.script_depth", depth);
                    getScriptRunnerContext().setSourceRef(oldSourceRef);
                }
                if(message!=null && !message.equals("")){
                    report(message);
                }
                // Returns true whenever an alias with a non-empty query matched, even if it was
                // refused or failed. False means no alias matched.
                return true;
            }
        }
        return false;
    }
	//"exec" and "execute"
	private void runExecute(){
		String sql = cmd.getSql().trim();
		int i = 0;
		boolean len = false;
		// i ends at the first whitespace, so the keyword is dropped and the rest, leading space
		// included, goes into the block: EXEC p(1) becomes BEGIN p(1); END;.
		for(i = 0; i<sql.length();i++){
			if(Character.isWhitespace(sql.charAt(i))){
				len = true;
				break;
			}
		}
		Object exec = null;
		if(len){
			//we have an exec statement, wrap it in an anonymous block
			if (sql.endsWith(";")) {
				//exec plsql_block;
				cmd.setSql("BEGIN" + sql.substring(i) + " END;");
			} else {
				//exec plsql_block
				cmd.setSql("BEGIN" + sql.substring(i) + ";"+" END;");
			}
			PLSQL mphPLS = new PLSQL(cmd, out);
			mphPLS.setScriptRunnerContext(this.getScriptRunnerContext());
			mphPLS.setConn(this.conn);
			mphPLS.run();
			exec = null;
		} else {
			// A bare EXEC with nothing after it is reported as malformed.
			String cmdname = ScriptRunnerDbArb.getString("LINE_COMMAND_ERR");
			String singleline = ScriptRunnerDbArb.format("MALFORMED_EXECUTE_CONTENT", new Object[] { cmd.getSql() });
			report(ScriptRunnerContext.lineErr( cmdname,   cmdname,   new Integer(cmd.getStartLine()+1), cmd.getSQLOrig(),  singleline, getScriptRunnerContext()));
		}
	}
		
    protected String validVariableDatatype(String datatype, boolean includeLength) {
        Matcher m = null;
        StringBuilder s = new StringBuilder();
        s.append("NUMBER");
        s.append("|CHAR([\\s]*\\([\\s]*\\d+[\\s]*[CHAR|BYTE]*[\\s]*\\))*");
        s.append("|NCHAR([\\s]*\\([\\s]*\\d+[\\s]*\\))*");
        s.append("|VARCHAR2([\\s]*\\([\\s]*\\d+[\\s]*[CHAR|BYTE]*[\\s]*\\))*");
        s.append("|NVARCHAR2([\\s]*\\([\\s]*\\d+[\\s]*\\))*");
        s.append("|CLOB");
        s.append("|NCLOB");
        s.append("|BLOB");
        s.append("|BFILE");
        s.append("|REFCURSOR");		
        s.append("|BINARY_FLOAT");
        s.append("|BINARY_DOUBLE");
        Pattern p = Pattern.compile(s.toString());
        m = p.matcher(datatype.toUpperCase());

        // matches() needs the whole text to be one of the listed types. NUMBER takes no length
        // here, so NUMBER(10) gives null.
        if (m.matches()) {
            String matched = m.group();
            // With includeLength, the text up to the first ")" is kept; otherwise it stops before
            // "(". So varchar2( 20 ) gives VARCHAR2( 20 ) and VARCHAR2.
            if (includeLength && matched.indexOf(")") > 0)
               return matched.substring(0, matched.indexOf(")")+1).trim().toUpperCase();
            else
               return matched.substring(0, ((matched.indexOf("(") > 0)?matched.indexOf("("):matched.length())).trim().toUpperCase();
        } else {
           return null;        
        }
    }	
}
