package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.db.DBUtil;
import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.NUMBER;

public class SQLPLUS extends SQLCommandRunner {
    
    /**
     * COPY command processing
     * 
     */
    private void runCopy() {
        // Remove "-" line continuations before parsing the command
        cmd.setSql(removeDashNewline(cmd, cmd.getSql()));
        
        String sql = cmd.getSql().trim();
        
        String sourceConnectInfo = null;
        Connection sourceConnection = null;
        String destConnectInfo = null;
        Connection destConnection = null;
        String destTableName = null;
        String destAction = null;
        String destColumnNamesString = null;
        ArrayList<String> destColumnNames = null;
        String usingSQL = null;
        
        // Every step below checks that the split gave a non-null two-element result with a
        // non-null rest before using it. A missing word sets COPY_SYNTAX_ERROR or leaves
        // parsedCommand null, which is reported the same way at the end.
        String[] parsedCommand = nextWordAndRest(sql);
        String errorMsg = null;
        boolean isByteSemantics = false;
        boolean isCopyDone = false;
        
        // Verify that the command is "copy"
        if (parsedCommand != null && parsedCommand[0] != null && parsedCommand[0].equalsIgnoreCase("COPY") && (parsedCommand.length == 2) && parsedCommand[1] != null) {
            // Find the optional "from" and "to" clauses
            parsedCommand = nextWordAndRest(parsedCommand[1].trim());
            // Each pass looks for FROM and then TO, and there are two passes. This accepts both
            // "FROM a TO b" and "TO b FROM a". If a clause appears again in the second pass, the
            // later connect string replaces the first.
            if (parsedCommand != null && parsedCommand[0] != null && parsedCommand[0].equalsIgnoreCase("FROM") && (parsedCommand.length == 2) && parsedCommand[1] != null) {
                parsedCommand = nextWordAndRest(parsedCommand[1].trim());
                if (parsedCommand != null && parsedCommand[0] != null && (parsedCommand.length == 2) && parsedCommand[1] != null) {
                    // The connect string is taken as one word, so it ends at the first whitespace.
                    sourceConnectInfo = parsedCommand[0];
                    parsedCommand = nextWordAndRest(parsedCommand[1].trim());
                } else {
                    errorMsg = ScriptRunnerDbArb.getString("COPY_SYNTAX_ERROR");
                }
            }
            if (errorMsg == null && parsedCommand != null && parsedCommand[0] != null && parsedCommand[0].equalsIgnoreCase("TO") && (parsedCommand.length == 2) && parsedCommand[1] != null) {
                parsedCommand = nextWordAndRest(parsedCommand[1].trim());
                if (parsedCommand != null && parsedCommand[0] != null && (parsedCommand.length == 2) && parsedCommand[1] != null) {
                    destConnectInfo = parsedCommand[0];
                    parsedCommand = nextWordAndRest(parsedCommand[1].trim());
                } else {
                    errorMsg = ScriptRunnerDbArb.getString("COPY_SYNTAX_ERROR");
                }
            }
            
            // Now process the db source and dest connectors a second time (in
            // case the first time was missed).
            if (errorMsg == null && parsedCommand != null && parsedCommand[0] != null && parsedCommand[0].equalsIgnoreCase("FROM") && (parsedCommand.length == 2) && parsedCommand[1] != null) {
                parsedCommand = nextWordAndRest(parsedCommand[1].trim());
                if (parsedCommand != null && parsedCommand[0] != null && (parsedCommand.length == 2) && parsedCommand[1] != null) {
                    sourceConnectInfo = parsedCommand[0];
                    parsedCommand = nextWordAndRest(parsedCommand[1].trim());
                } else {
                    errorMsg = ScriptRunnerDbArb.getString("COPY_SYNTAX_ERROR");
                }
            }
            if (errorMsg == null && parsedCommand != null && parsedCommand[0] != null && parsedCommand[0].equalsIgnoreCase("TO") && (parsedCommand.length == 2) && parsedCommand[1] != null) {
                parsedCommand = nextWordAndRest(parsedCommand[1].trim());
                if (parsedCommand != null && parsedCommand[0] != null && (parsedCommand.length == 2) && parsedCommand[1] != null) {
                    destConnectInfo = parsedCommand[0];
                    parsedCommand = nextWordAndRest(parsedCommand[1].trim());
                } else {
                    errorMsg = ScriptRunnerDbArb.getString("COPY_SYNTAX_ERROR");
                }
            }
            
            // Find the operation (APPEND, CREATE, INSERT, REPLACE)
            if (errorMsg == null && parsedCommand != null && parsedCommand[0] != null && (parsedCommand[0].equalsIgnoreCase("APPEND") || parsedCommand[0].equalsIgnoreCase("APPEND_BYTE") || parsedCommand[0].equalsIgnoreCase("CREATE") || parsedCommand[0].equalsIgnoreCase("CREATE_BYTE") || parsedCommand[0].equalsIgnoreCase("INSERT")
                    || parsedCommand[0].equalsIgnoreCase("REPLACE_BYTE") || parsedCommand[0].equalsIgnoreCase("REPLACE")

            ) && (parsedCommand.length == 2) && parsedCommand[1] != null) {
                // After this block destAction is one of APPEND, CREATE, INSERT or REPLACE. The
                // _BYTE forms only turn on BYTE length semantics in the generated CREATE TABLE.
                destAction = parsedCommand[0].toUpperCase();
                if (destAction.equals("CREATE_BYTE")) {
                    isByteSemantics = true;
                    destAction = "CREATE";
                }
                if (destAction.equals("APPEND_BYTE")) {
                    isByteSemantics = true;
                    destAction = "APPEND";
                }
                if (destAction.equals("REPLACE_BYTE")) {
                    isByteSemantics = true;
                    destAction = "REPLACE";
                }
                
                
            } else {
                errorMsg = ScriptRunnerDbArb.getString("COPY_SYNTAX_ERROR");
            }
            
            // Find the destination table name
            if (errorMsg == null && parsedCommand != null) {
                parsedCommand = nextWordAndRestOrString(parsedCommand[1].trim(), "(");
            }
            if (errorMsg == null && parsedCommand != null && parsedCommand[0] != null && (parsedCommand.length == 2) && parsedCommand[1] != null) {
                // If the table name is not double-quoted, uppercase it
                final String tmp = parsedCommand[0];
                // A quoted name keeps its case and loses its quotes, so "\"MyTab\"" becomes MyTab,
                // while my_tab becomes MY_TAB. The length test means "\"\"" is not stripped to an
                // empty name.
                if (tmp.length() > 2 && tmp.startsWith("\"") && tmp.endsWith("\"")) {
                    destTableName = tmp.substring(1, tmp.length() - 1);
                } else {
                    destTableName = tmp.toUpperCase();
                }
            } else {
                errorMsg = ScriptRunnerDbArb.getString("COPY_SYNTAX_ERROR");
            }
            if (errorMsg == null && parsedCommand != null) {
                // Process column name list in parentheses, if any.
                String restOfMsg = parsedCommand[1].trim();
                // The column list runs to the first ")" in the remainder; whatever follows it must
                // begin with USING.
                if (restOfMsg.startsWith("(") && restOfMsg.indexOf(")") != -1) {
                    destColumnNamesString = restOfMsg.substring(1, restOfMsg.indexOf(")"));
                    try {
                        restOfMsg = restOfMsg.substring(restOfMsg.indexOf(")") + 1);
                    } catch (Exception e) {
                        errorMsg = ScriptRunnerDbArb.getString("COPY_SYNTAX_ERROR");
                    }
                    restOfMsg = restOfMsg.trim();
                }
                
                // Find the USING clause
                if (errorMsg == null && parsedCommand != null) {
                    parsedCommand = nextWordAndRest(restOfMsg);
                }
                // USING must be the last clause. Everything after it is kept verbatim as the
                // source query.
                if (errorMsg == null && parsedCommand != null && parsedCommand[0] != null && parsedCommand[0].equalsIgnoreCase("USING") && (parsedCommand.length == 2) && parsedCommand[1] != null) {
                    usingSQL = parsedCommand[1];
                    // destColumnNamesString has comma-delimited column names,
                    // and any which were not enclosed in double-quotes are now
                    // uppercased, to handle the case-insensitive nature of
                    // Oracle.
                    destColumnNames = new ArrayList<String>();
                    if (destColumnNamesString != null) {
                        // For example, " a , \"Mixed\" ,b" gives A, Mixed and B.
                        String[] destColumnNamesStrings = destColumnNamesString.trim().split("\\s*,\\s*");
                        for (String tmp : destColumnNamesStrings) {
                            String tmpString = tmp;
                            if (tmpString.length() > 2 && tmpString.startsWith("\"") && tmpString.endsWith("\"")) {
                                tmpString = tmpString.substring(1, tmpString.length() - 1);
                            } else {
                                tmpString = tmpString.toUpperCase();
                            }
                            destColumnNames.add(tmpString);
                        }
                    }
                    
                } else {
                    errorMsg = ScriptRunnerDbArb.getString("COPY_SYNTAX_ERROR");
                }
            }
            
            // cons holds only the connections opened by this command: index 0 is the source and
            // index 1 the destination. A null slot means the current script connection is used for
            // that side. Cleanup closes only these slots, so the current connection is never
            // closed here.
            Connection[] cons = { null, null };
            // The "from" and "to" database connections
            final String[] connectInfo = { sourceConnectInfo, destConnectInfo };
            for (int loopIndex = 0; loopIndex < 2; loopIndex++) {
                if (errorMsg == null && connectInfo[loopIndex] != null) {
                    boolean gotConnection;
                    Connection conn = null;
                    final ArrayList<String> outputMessages = new ArrayList<String>();
                    
                    // See if we were given a user name and password. If so,
                    // process the command and get the user name, password and
                    // database from it.
                    gotConnection = false;
                    // The "connect " prefix lets the CONNECT parser read the
                    // user/password@database text.
                    final ConnectionDetails connDetails = ScriptUtils.getConnectionDetails("connect " + connectInfo[loopIndex]);
                    // A bad role in the connect string is reported as a COPY syntax error.
                    if (connDetails != null && connDetails.getRoleBad()) {
                        errorMsg = ScriptRunnerDbArb.getString("COPY_SYNTAX_ERROR");
                    } else {
                        
                        // A connect string that parses to a JDBC URL with a
                        // known driver is not passed to the connect dialog.
                        if (connDetails != null) {
                            if (connDetails.getConnectDB() != null && !connDetails.getConnectDB().equals("")) {
                                oracle.dbtools.db.ConnectionDetails dbConnDetails = null;
                                try {
                                    dbConnDetails = new oracle.dbtools.db.ConnectionDetails(connDetails.getConnectDB());
                                } catch (final Exception e) {
                                    Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, e.getMessage());
                                }
                                if (dbConnDetails != null && dbConnDetails.getDriver() != null) {
                                    gotConnection = true;
                                }
                            }
                        }

                        boolean connCancelled = false;
                        try {
                            if (gotConnection == false) {
                                if (connDetails != null) {
                                    // A false result from the connect dialog counts as a cancel,
                                    // and no connection is attempted after it.
                                    connCancelled = !connectCallDialog(connDetails);
                                }
                            }
                            // Once the script has exited, no connection is made.
                            if ((getScriptRunnerContext().getExited() == false)) {
                                if ((connDetails != null)) {
                                    if ((connCancelled == false)) {
                                        if (gotConnection == false) {
                                            if (connDetails.getConnection() != null) {
                                                conn = getConnection(outputMessages, connDetails.getConnectName(), connDetails.getConnectPassword(), connDetails.getConnectDB(), connDetails.getRole());
                                            } else {
                                                conn = connDetails.getConnection();
                                                connDetails.setConnection(null);
                                            }
                                        }
                                    }
                                }
                            }
                        } finally {
                            // Only a connection still held by connDetails is closed here. One
                            // handed over to conn was detached first by setConnection(null), so
                            // the connection used for the copy stays open.
                            if (connDetails != null) {
                                if (connDetails.getConnection() != null) {
                                    try {
                                        connDetails.getConnection().close();// close old connection
                                    } catch (final SQLException e2) {
                                        Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e2.getStackTrace()[0].toString(), e2);
                                    }
                                }
                            }
                        }
                        
                        if (getScriptRunnerContext().getExited() == false) {
                            // Messages collected by getConnection are shown only when an attempt
                            // was made and failed, not after a cancel. They go to the script
                            // output when there is one, otherwise to standard output.
                            if ((connDetails != null) && (connCancelled == false) && (gotConnection == false) && (conn == null)) {
                                for (final String message : outputMessages) {
                                    if (getScriptRunnerContext().getOutputStream() != null) {
                                        getScriptRunnerContext().write(message);
                                    } else {
                                        System.out.print(message);
                                    }
                                } // end for
                            }
                            if (conn != null) {
                                cons[loopIndex] = conn;
                            }
                        }
                        
                        // If we couldn't get the "to" connection, close the
                        // "from" connection.
                        if (conn == null) {
                            if (cons[0] != null) {
                                try {
                                    cons[0].close();
                                } catch (final SQLException e2) {
                                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e2.getStackTrace()[0].toString(), e2);
                                }
                            }
                            errorMsg = ScriptRunnerDbArb.getString("COPY_CONNECTION_FAILED");
                        }
                    }
                }
            }
            // At least one of FROM or TO must yield a connection.
            if (errorMsg == null && cons[0] == null && cons[1] == null) {
                errorMsg = ScriptRunnerDbArb.getString("COPY_EITHER_FROM_OR_TO");
            }
            
            if (errorMsg == null) {
                sourceConnection = cons[0];
                destConnection = cons[1];
                
                // With the autocommit checkbox unset or false, the connections opened here run
                // with autocommit off, so commits come only from this method. The current
                // connection's autocommit is not changed.
                final Boolean autoCommitCheckbox = (Boolean) getScriptRunnerContext().getProperty("script.runner.autocommit.checkbox");
                try {
                    if (autoCommitCheckbox == null || autoCommitCheckbox.equals(Boolean.FALSE)) {
                        if (destConnection != null) {
                            destConnection.setAutoCommit(false);
                        }
                        if (sourceConnection != null) {
                            sourceConnection.setAutoCommit(false);
                        }
                    } else {
                        if (destConnection != null) {
                            destConnection.setAutoCommit(true);
                        }
                        if (sourceConnection != null) {
                            sourceConnection.setAutoCommit(true);
                        }
                    }
                } catch (final SQLException e2) {
                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e2.getStackTrace()[0].toString(), e2);
                }
                
                if (sourceConnection == null) {
                    sourceConnection = getScriptRunnerContext().getCurrentConnection();
                }
                if (destConnection == null) {
                    destConnection = getScriptRunnerContext().getCurrentConnection();
                }
                
                // The COPYCOMMIT setting. An unset or non-numeric value gives 0, and then the only
                // commit is the one after the last batch.
                int commit = 0;
                final String commitStr = (String) getScriptRunnerContext().getProperty("script.runner.copycommit");
                if (commitStr != null) {
                    try {
                        commit = Integer.parseInt(commitStr);
                    } catch (final NumberFormatException e2) {
                        // do nothing, commit is already 0
                    }
                }
                
                Integer arraySize = null;
                
                if (getScriptRunnerContext().getProperty("script.runner.arraysize") != null) {
                    arraySize = Integer.valueOf((String) getScriptRunnerContext().getProperty("script.runner.arraysize"));
                } else {
                    // Fall back to the fetch size of the connection
                    final Properties properties = getConnectionInfo();
                    try {
                        if (properties != null) {
                            // A missing or non-numeric property leaves arraySize null, since
                            // Integer.valueOf(null) also throws NumberFormatException.
                            arraySize = Integer.valueOf(properties.getProperty("PreferfedFetchSize"));
                        }
                    } catch (final NumberFormatException e2) {
                    }
                }
                // The message shows the size in use, 0 when unknown, next to the configured value
                // or the COPY_DEFAULT text.
                String arraySizeMsg = ScriptRunnerDbArb.getString("COPY_DEFAULT");
                if (arraySize != null) {
                    arraySizeMsg = arraySize.toString();
                }
                
                Integer arraySizetoUse = arraySize;
                if (arraySize == null) {
                    arraySizetoUse = 0;
                }
                
                report(ScriptRunnerDbArb.format("COPY_ARRAY", new Integer(arraySizetoUse.intValue()).toString(), arraySizeMsg));
                if (commit == 0) {
                    report(ScriptRunnerDbArb.getString("COPY_COMMIT_WHEN_DONE"));
                } else {
                    report(ScriptRunnerDbArb.format("COPY_COMMIT", new Integer(commit).toString()));
                }
                
                // The setlong property must be set, or toString() throws here.
                report(ScriptRunnerDbArb.format("COPY_LONG", getScriptRunnerContext().getProperty("script.runner.setlong").toString()));
                
                Statement statement = null;
                PreparedStatement insertStatement = null;
                ResultSet resultSet = null;
                boolean gotLock = false, isDestCreated = false, isDestDropped = false, isSourceAutoCommit = false;
                ArrayList<Blob> blobs = new ArrayList<Blob>();
                ArrayList<Clob> clobs = new ArrayList<Clob>();
                
                try {
                    // The current connection is locked only when it serves as one end of the copy.
                    // If it is null, gotLock stays false and the copy stops with
                    // COPY_FAILED_TO_LOCK_CONNECTION. The lock is released in the outermost
                    // finally only when it was taken.
                    if ((cons[0] == null) || (cons[1] == null)) {
                        // One or the other of the connections is the current
                        // connection. Lock the current connection.
                        if (getScriptRunnerContext().getCurrentConnection() != null) {
                            gotLock = DBUtil.getConnectionResolver().lock(getScriptRunnerContext().getCurrentConnection());
                        }
                        if (!gotLock) {
                            errorMsg = ScriptRunnerDbArb.getString("COPY_FAILED_TO_LOCK_CONNECTION");
                        }
                    }
                    
                    boolean isDestNotExists = false;
                    ArrayList<String> destTypeNames = new ArrayList<String>();
                    ArrayList<Integer> destTypePrecisions = new ArrayList<Integer>();
                    ArrayList<Integer> destTypeScale = new ArrayList<Integer>();
                    
                    ArrayList<Integer> typeList = new ArrayList<Integer>();
                    ArrayList<String> columnNames = new ArrayList<String>();
                    ArrayList<String> typeNames = new ArrayList<String>();
                    ArrayList<Integer> typePrecisions = new ArrayList<Integer>();
                    ArrayList<Integer> typeScale = new ArrayList<Integer>();
                    ArrayList<Boolean> typeIsNullabe = new ArrayList<Boolean>();
                    // The destination name is quoted in the DDL, so the case and characters from
                    // parsing are kept exactly.
                    StringBuilder selectString = new StringBuilder("create table \"" + destTableName + "\" (");
                    String createTable = null;
                    
                    try {
                        // Open the from query
                        if (errorMsg == null) {
                            // Commit any pending work on the destination
                            // connection first
                            commitIgnoreAutocommitError(destConnection);
                            
                            // This flag is set just before the first source query runs. The outer
                            // finally block rolls back the destination on error only once this
                            // point has been reached.
                            isSourceAutoCommit = true;
                            statement = sourceConnection.createStatement();
                            // This first run of the USING query is used only for its metadata, to
                            // build the CREATE TABLE text. The query is executed again when the
                            // rows are fetched, so it runs twice on the source.
                            resultSet = statement.executeQuery(usingSQL);
                            
                            // Save the number of columns returned and type
                            // names/precisions.
                            final ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
                            int cols = resultSetMetaData.getColumnCount();
                            // A given column list must match the source column count; an empty
                            // list skips this check.
                            if (cols != destColumnNames.size() && destColumnNames.size() != 0) {
                                errorMsg = ScriptRunnerDbArb.getString("COPY_NUMBER_OF_COLUMNS_MISMATCH");
                            } else {
                                for (int colsIndex = 1; colsIndex <= cols; colsIndex++) {
                                    typeList.add(resultSetMetaData.getColumnType(colsIndex));
                                    columnNames.add(resultSetMetaData.getColumnName(colsIndex));
                                    typeNames.add(resultSetMetaData.getColumnTypeName(colsIndex));
                                    // columnNullableUnknown is treated like columnNoNulls, so such
                                    // a column is created NOT NULL.
                                    if (resultSetMetaData.isNullable(colsIndex) != ResultSetMetaData.columnNullable) {
                                        typeIsNullabe.add(Boolean.FALSE);
                                    } else {
                                        typeIsNullabe.add(Boolean.TRUE);
                                    }
                                    Integer tmpPrecision = resultSetMetaData.getPrecision(colsIndex);
                                    
                                    // A zero or unknown precision is reported
                                    // for some character types; use 1 instead
                                    if ((tmpPrecision == 0 || tmpPrecision == -1) && (typeNames.get(colsIndex - 1).equalsIgnoreCase("VARCHAR2") || typeNames.get(colsIndex - 1).equalsIgnoreCase("CHAR") || typeNames.get(colsIndex - 1).equalsIgnoreCase("NVARCHAR2") || typeNames.get(colsIndex - 1).equalsIgnoreCase("NCHAR") || typeNames.get(colsIndex - 1).equalsIgnoreCase("RAW"))) {
                                        // For example, a VARCHAR2 reported with precision 0 is
                                        // created as VARCHAR2(1 CHAR).
                                        tmpPrecision = 1;
                                    }
                                    
                                    typePrecisions.add(tmpPrecision);
                                    typeScale.add(Integer.valueOf(resultSetMetaData.getScale(colsIndex)));
                                    
                                    // Store the new string for the create
                                    // table column
                                    String toColumnName = columnNames.get(colsIndex - 1);
                                    if (destColumnNames.size() > 0) {
                                        toColumnName = destColumnNames.get(colsIndex - 1);
                                    }
                                    // For example, precision 2 and scale 6 give "INTERVAL DAY (2)
                                    // TO SECOND (6) ". A value of 0 is still written, because only
                                    // -1 is skipped.
                                    if (typeNames.get(colsIndex - 1).equalsIgnoreCase("INTERVALDS")) {
                                        String precisionStr = "";
                                        if (typePrecisions.get(colsIndex - 1) > -1) {
                                            precisionStr = " (" + typePrecisions.get(colsIndex - 1) + ")";
                                        }
                                        String scaleStr = "";
                                        if (typeScale.get(colsIndex - 1) > -1) {
                                            scaleStr = "(" + typeScale.get(colsIndex - 1) + ") ";
                                        }
                                        selectString.append("\"" + toColumnName + "\" " + "INTERVAL DAY" + precisionStr + " TO SECOND " + scaleStr);
                                    } else if (typeNames.get(colsIndex - 1).equalsIgnoreCase("INTERVALYM")) {
                                        String precisionStr = "";
                                        if (typePrecisions.get(colsIndex - 1) > -1) {
                                            precisionStr = " (" + typePrecisions.get(colsIndex - 1) + ")";
                                        }
                                        selectString.append("\"" + toColumnName + "\" " + "INTERVAL YEAR" + precisionStr + " TO MONTH ");
                                    } else {
                                        // For example, NUMBER with precision 10 and scale 2 gives
                                        // NUMBER(10, 2), a 20-wide VARCHAR2 under _BYTE gives
                                        // VARCHAR2(20 BYTE), and NUMBER with precision 0 stays
                                        // plain NUMBER. Only VARCHAR2 and CHAR get a BYTE or CHAR
                                        // qualifier.
                                        selectString.append("\"" + toColumnName + "\" " + typeNames.get(colsIndex - 1));
                                        
                                        // getPrecision()/getScale() return 0
                                        // or -1 for some types; a size is only
                                        // added when it is known and the type
                                        // is not a LONG type.
                                        if (typePrecisions.get(colsIndex - 1) != 0 && typePrecisions.get(colsIndex - 1) != -1 && !typeNames.get(colsIndex - 1).toUpperCase().startsWith("LONG")) {
                                            selectString.append("(" + typePrecisions.get(colsIndex - 1));
                                            if (typeNames.get(colsIndex - 1).equalsIgnoreCase("VARCHAR2") || typeNames.get(colsIndex - 1).equalsIgnoreCase("CHAR")) {
                                                if (isByteSemantics) {
                                                    selectString.append(" BYTE");
                                                } else {
                                                    selectString.append(" CHAR");
                                                }
                                            }
                                            if (typeScale.get(colsIndex - 1) != 0)
                                            {
                                                selectString.append(", " + typeScale.get(colsIndex - 1));
                                            }
                                            selectString.append(") ");
                                        }
                                    }
                                    if (typeIsNullabe.get(colsIndex - 1).equals(Boolean.FALSE)) {
                                        selectString.append(" NOT NULL, ");
                                    } else {
                                        selectString.append(", ");
                                    }
                                }
                                
                                // Each column ends with ", "; the text from the last comma on is
                                // cut and ")" added. For example, create table "T" ("A" NUMBER(10)
                                // NOT NULL, "B" DATE,  becomes create table "T" ("A" NUMBER(10)
                                // NOT NULL, "B" DATE).
                                createTable = selectString.substring(0, selectString.lastIndexOf(",")) + ")";
                                
                            }
                        }
                    } catch (final SQLException e2) {
                        errorMsg = e2.getLocalizedMessage();
                    } finally {
                        if (resultSet != null) {
                            try {
                                resultSet.close();
                            } catch (final SQLException e2) {
                                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e2.getStackTrace()[0].toString(), e2);
                            }
                        }
                        if (statement != null) {
                            try {
                                statement.close();
                            } catch (final SQLException e2) {
                                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e2.getStackTrace()[0].toString(), e2);
                            }
                        }
                    }
                    
                    ResultSet resultSet2 = null;
                    Statement statement2 = null;
                    
                    try {
                        if (errorMsg == null) {
                            statement2 = destConnection.createStatement();
                            // With "where 1=2" no rows come back. The query only tests that the
                            // table exists and reads its column count, and any SQLException counts
                            // as the table not existing.
                            resultSet2 = statement2.executeQuery("select * from \"" + destTableName + "\" where 1=2");
                            // verify number of columns are same in to and from
                            // query
                            final ResultSetMetaData resultSetMetaData2 = resultSet2.getMetaData();
                            if (resultSetMetaData2.getColumnCount() != destColumnNames.size() && destColumnNames.size() != 0) {
                                errorMsg = ScriptRunnerDbArb.getString("COPY_NUMBER_OF_COLUMNS_MISMATCH");
                            }
                        }
                    } catch (final SQLException e2) {
                        // Any failure of the probe query counts as "table does not exist". Only
                        // INSERT treats that as an error; the other actions go on to create the
                        // table.
                        isDestNotExists = true;
                        if (destAction.equals("INSERT")) {
                            errorMsg = ScriptRunnerDbArb.getString("COPY_DESTINATION_DOES_NOT_EXIST");
                        }
                    } finally {
                        if (resultSet2 != null) {
                            try {
                                resultSet2.close();
                            } catch (final SQLException e2) {
                                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e2.getStackTrace()[0].toString(), e2);
                            }
                        }
                        if (statement2 != null) {
                            try {
                                statement2.close();
                            } catch (final SQLException e2) {
                                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e2.getStackTrace()[0].toString(), e2);
                            }
                        }
                    }
                    
                    if (errorMsg == null) {
                        if (isDestNotExists == false) {
                            // CREATE refuses a destination table that already exists.
                            if (destAction.equals("CREATE")) {
                                errorMsg = ScriptRunnerDbArb.getString("COPY_DESTINATION_DOES_EXIST");
                            }
                        }
                    }
                    
                    // Drop the destination table
                    String stmtSQL = "";
                    try {
                        // REPLACE drops an existing table and then recreates it from the source
                        // metadata below. A REPLACE on a missing table only creates it.
                        if (errorMsg == null && destAction.equals("REPLACE") && isDestNotExists == false) {
                            stmtSQL = "drop table \"" + destTableName + "\"";
                            statement = destConnection.createStatement();
                            statement.execute(stmtSQL);
                            isDestDropped = true;
                            statement.close();
                        }
                        
                        // Only these cases create the table: APPEND and CREATE when the table is
                        // missing, and REPLACE always, after the drop above if the table existed.
                        // INSERT never creates.
                        if (errorMsg == null && (destAction.equals("APPEND") && (isDestNotExists == true) || destAction.equals("REPLACE") || (destAction.equals("CREATE") && (isDestNotExists == true)))) {
                            // If the destination table doesn't exist, create
                            // it.
                            statement = destConnection.createStatement();
                            stmtSQL = createTable;
                            statement.execute(stmtSQL);
                            isDestCreated = true;
                            report(ScriptRunnerDbArb.format("COPY_TABLE_CREATED", destTableName));
                        }
                    } catch (final SQLException e2) {
                        isDestCreated = false;
                        // stmtSQL holds the drop or create text that failed, so the message shows
                        // it.
                        errorMsg = ScriptRunnerDbArb.format("COPY_CREATE_ERROR", stmtSQL, e2.getLocalizedMessage(), "COPY_DESTINATION_WAS_NOT_CREATED");
                    } finally {
                        if (resultSet != null) {
                            try {
                                resultSet.close();
                            } catch (final SQLException e2_2) {
                                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e2_2.getStackTrace()[0].toString(), e2_2);
                            }
                        }
                        if (statement != null) {
                            try {
                                statement.close();
                            } catch (final SQLException e2_2) {
                                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e2_2.getStackTrace()[0].toString(), e2_2);
                            }
                        }
                    }
                    
                    if (errorMsg == null) {
                        int updateCount = 0;
                        int columnNumber = 0;
                        final StringBuilder colNamesStr = new StringBuilder("");
                        final StringBuilder colPlaceholder = new StringBuilder("");
                        String colName = "";
                        String placeHolderValues = "";
                        
                        // For insert, verify the column types in the target
                        // table. For all operations do the insert.
                        try // destination column details
                        {
                            // Verify the column types in the target table
                            statement = destConnection.createStatement();
                            // Without a column list, all target columns are read and the
                            // placeholders are built in the loop below. With one, the parsed names
                            // go unquoted into both the probe select and the insert column list.
                            if (destColumnNames.size() == 0) {
                                resultSet = statement.executeQuery("select * from \"" + destTableName + "\"  where 1=2");
                            } else {
                                int placeholderIndex = 0;
                                for (final String name : destColumnNames) {
                                    placeholderIndex++;
                                    colNamesStr.append(name + ", ");
                                    // For columns A and B, colName becomes "A, B" and
                                    // placeHolderValues ":1, :2".
                                    colPlaceholder.append(":" + placeholderIndex + ", ");
                                }
                                colName = colNamesStr.substring(0, colNamesStr.lastIndexOf(","));
                                placeHolderValues = colPlaceholder.substring(0, colPlaceholder.lastIndexOf(","));
                                resultSet = statement.executeQuery("select " + colName + " from \"" + destTableName + "\" where 1 = 2");
                            }
                            final ResultSetMetaData resultSetMetaData3 = resultSet.getMetaData();
                            columnNumber = resultSetMetaData3.getColumnCount();
                            if (columnNumber != destColumnNames.size() && destColumnNames.size() != 0) {
                                errorMsg = ScriptRunnerDbArb.getString("COPY_NUMBER_OF_COLUMNS_MISMATCH");
                            } else {
                                for (int colIndex = 1; colIndex <= columnNumber; colIndex++) {
                                    destTypeNames.add(resultSetMetaData3.getColumnTypeName(colIndex));
                                    destTypePrecisions.add(resultSetMetaData3.getPrecision(colIndex));
                                    destTypeScale.add(resultSetMetaData3.getScale(colIndex));
                                    // construct place holders
                                    if (destColumnNames.size() == 0) {
                                        colPlaceholder.append(":" + colIndex + ", ");
                                    }
                                }
                                if ((destColumnNames.size() == 0) && colPlaceholder.length() != 0) {
                                    placeHolderValues = colPlaceholder.substring(0, colPlaceholder.lastIndexOf(","));
                                }
                            }
                        } catch (final SQLException e2) {
                            columnNumber = 1;
                            errorMsg = ScriptRunnerDbArb.getString("COPY_DESTINATION_DOES_NOT_EXIST");
                        } finally {
                            if (resultSet != null) {
                                try {
                                    resultSet.close();
                                } catch (final SQLException e2_2) {
                                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e2_2.getStackTrace()[0].toString(), e2_2);
                                }
                            }
                            if (statement != null) {
                                try {
                                    statement.close();
                                } catch (final SQLException e2_2) {
                                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e2_2.getStackTrace()[0].toString(), e2_2);
                                }
                            }
                        }
                        // destination column details
                        
                        // Now do the insert
                        if (errorMsg == null) {
                            // The rows are fetched from this second run of the USING query, with
                            // the array size as the fetch size when one is set.
                            final ResultSet sourceRS = sourceConnection.createStatement().executeQuery(usingSQL);
                            if (arraySize != null) {
                                sourceRS.setFetchSize(arraySize);
                            }
                            final ResultSetMetaData resultSetMetaData2 = sourceRS.getMetaData();
                            if (resultSetMetaData2.getColumnCount() != destColumnNames.size() && destColumnNames.size() != 0) {
                                errorMsg = ScriptRunnerDbArb.getString("COPY_NUMBER_OF_COLUMNS_MISMATCH");
                            } else {
                                int totalLobs = 0;
                                
                                for (int i = 1; i <= resultSetMetaData2.getColumnCount(); i++) {
                                    // LONG, LONG RAW, BLOB, CLOB and NCLOB source columns count
                                    // toward the LOB limit on the batch size.
                                    if (typeNames.get(i - 1).toUpperCase().equals("LONG") || typeNames.get(i - 1).toUpperCase().equals("LONG RAW") || typeNames.get(i - 1).toUpperCase().equals("BLOB") || typeNames.get(i - 1).toUpperCase().equals("NCLOB")
                                            || typeNames.get(i - 1).toUpperCase().equals("CLOB")) {
                                        totalLobs++;
                                    }
                                }
                                if (errorMsg == null) {
                                    final String insertPrepare;
                                    if (colName.equals("")) {
                                        insertPrepare = "insert into \"" + destTableName + "\" values (" + placeHolderValues + ")";
                                    } else {
                                        insertPrepare = "insert into \"" + destTableName + "\" (" + colName + ") values (" + placeHolderValues + ")";
                                    }
                                    // Binding by position relies on the insert columns being in
                                    // the same order as the source select list.
                                    insertStatement = destConnection.prepareStatement(insertPrepare);
                                    
                                    for (int colIndex = 1; colIndex <= resultSetMetaData2.getColumnCount(); colIndex++) {
                                        // National character types are bound
                                        // with the NCHAR form of use
                                        if (typeNames.get(colIndex - 1).toLowerCase().equals("nvarchar2") || typeNames.get(colIndex - 1).toLowerCase().equals("nvarchar") || typeNames.get(colIndex - 1).toLowerCase().equals("nchar") || typeNames.get(colIndex - 1).toLowerCase().equals("nclob")) {
                                            
                                            ((OraclePreparedStatement) insertStatement).setFormOfUse(colIndex, OraclePreparedStatement.FORM_NCHAR);
                                        }
                                    }
                                    
                                    // get the rows and insert them into the
                                    // target table in batches
                                    int nextRoundRecords = 0;
                                    int lastRecordsCommitted = 0;
                                    int batchCount = 0;
                                    // The batch size is 200 by default, or the array size when one
                                    // is set, capped at 200. When LOB columns are copied it is
                                    // capped at 50 divided by their count, and is at least 1. For
                                    // example, an array size of 500 with no LOBs gives 200, two
                                    // LOB columns give 25, and 60 LOB columns give 50/60 = 0,
                                    // which is raised to 1. An array size of 0 keeps batchSz at 0,
                                    // so no batch is sent inside the loop and every row goes out
                                    // at the final executeBatch.
                                    int batchSz = 200;
                                    if (arraySize != null) {
                                        batchSz = arraySize;
                                    }
                                    
                                    // Keep batches small when LOB columns are
                                    // copied
                                    if ((totalLobs > 0) && (batchSz > (50 / totalLobs))) {
                                        batchSz = (50 / totalLobs);
                                        if (batchSz == 0) {
                                            batchSz = 1;
                                        }
                                    } else if (batchSz > 200) {
                                        batchSz = 200;
                                    }
                                    
                                    while (sourceRS.next()) {
                                        for (int i = 1; i <= resultSetMetaData2.getColumnCount(); i++) {
                                            final Object obj = sourceRS.getObject(i);
                                            if (sourceRS.wasNull()) {
                                                // A null is bound with the source column's JDBC type
                                                // taken from the first metadata pass.
                                                insertStatement.setNull(i, typeList.get(i - 1));
                                            } else {
                                                final int BUF_SIZE = 2048;
                                                
                                                // BigInteger values are bound as oracle.sql.NUMBER
                                                // through the Oracle statement interface.
                                                if (obj instanceof BigInteger) {
                                                    final NUMBER oracleNumber = new oracle.sql.NUMBER(((BigInteger) obj));
                                                    ((OraclePreparedStatement) insertStatement).setNUMBER(i, oracleNumber);
                                                } else if (obj instanceof Blob) {
                                                    Blob bl = null;
                                                    
                                                    BufferedInputStream bis = null;
                                                    BufferedOutputStream bos = null;
                                                    InputStream is = null;
                                                    OutputStream os = null;
                                                    
                                                    try {
                                                        // The temporary LOB is created on the destination
                                                        // connection and filled from the source value, so
                                                        // the inserted value belongs to the destination
                                                        // session. It is kept in blobs because the batched
                                                        // row still refers to it; it is freed only after the
                                                        // batch holding it has been executed.
                                                        bl = BLOB.createTemporary(destConnection, false, BLOB.DURATION_SESSION);
                                                        blobs.add(bl);
                                                        ((BLOB) bl).open(BLOB.MODE_READWRITE);
                                                        is = ((Blob) obj).getBinaryStream();
                                                        bis = new BufferedInputStream(is);
                                                        final byte[] dataBuffer = new byte[BUF_SIZE];
                                                        os = bl.setBinaryStream(1);
                                                        int offset = 0;
                                                        int length;
                                                        bos = new BufferedOutputStream(os);
                                                        // The value is copied in BUF_SIZE (2048) byte
                                                        // chunks; the CLOB branch below does the same with
                                                        // chars.
                                                        while ((length = bis.read(dataBuffer, 0,
                                                                dataBuffer.length)) 
                                                                != -1) {
                                                            bos.write(dataBuffer, 0, length);
                                                        }
                                                        bos.flush();
                                                    } catch (final IOException e2) {
                                                        throw new SQLException(e2);
                                                    } finally {
                                                        if (is != null) {
                                                            try {
                                                                is.close();
                                                            } catch (final IOException ioException) {
                                                                // ignore
                                                            }
                                                        }
                                                        if (os != null) {
                                                            try {
                                                                os.close();
                                                            } catch (final IOException ioException) {
                                                                // ignore
                                                            }
                                                        }
                                                        if (bis != null) {
                                                            try {
                                                                bis.close();
                                                            } catch (final IOException ioException) {
                                                                // ignore
                                                            }
                                                        }
                                                        if (bos != null) {
                                                            try {
                                                                bos.close();
                                                            } catch (final IOException ioException) {
                                                                // ignore
                                                            }
                                                        }
                                                    }
                                                    insertStatement.setObject(i, bl);
                                                } else if (obj instanceof Clob) {
                                                    Clob cl = null;
                                                    BufferedReader bufferedReaderClob = null;
                                                    BufferedWriter bufferedWriterClob = null;
                                                    Reader r = null;
                                                    Writer w = null;
                                                    
                                                    try {
                                                        // An NCLOB target is created with the NCHAR form,
                                                        // matching the NCHAR form of use set on the insert
                                                        // parameter for nclob columns.
                                                        if (typeNames.get(i - 1).toUpperCase().equals("NCLOB")) {
                                                            cl = CLOB.createTemporary(destConnection, false, CLOB.DURATION_SESSION, OraclePreparedStatement.FORM_NCHAR);
                                                        } else {
                                                            cl = CLOB.createTemporary(destConnection, false, CLOB.DURATION_SESSION);
                                                        }
                                                        // As with BLOBs, the temporary CLOB stays in clobs
                                                        // until the batch that binds it has been executed.
                                                        clobs.add(cl);
                                                        ((CLOB) cl).open(CLOB.MODE_READWRITE);
                                                        r = ((Clob) obj).getCharacterStream();
                                                        bufferedReaderClob = new BufferedReader(r);
                                                        final char[] cbuf = new char[BUF_SIZE];
                                                        w = cl.setCharacterStream(1);
                                                        int offset = 0;
                                                        int length;
                                                        bufferedWriterClob = new BufferedWriter(w);
                                                        while ((length = bufferedReaderClob.read(cbuf, 0,
                                                                cbuf.length)) 
                                                                != -1) {
                                                            bufferedWriterClob.write(cbuf, 0, length);
                                                        }
                                                        bufferedWriterClob.flush();
                                                    } catch (final IOException e2) {
                                                        throw new SQLException(e2);
                                                    } finally {
                                                        if (r != null) {
                                                            try {
                                                                r.close();
                                                            } catch (final IOException ioException) {
                                                                // ignore
                                                            }
                                                        }
                                                        if (w != null) {
                                                            try {
                                                                w.close();
                                                            } catch (final IOException ioException) {
                                                                // ignore
                                                            }
                                                        }
                                                        if (bufferedReaderClob != null) {
                                                            try {
                                                                bufferedReaderClob.close();
                                                            } catch (final IOException ioException) {
                                                                // ignore
                                                            }
                                                        }
                                                        if (bufferedWriterClob != null) {
                                                            try {
                                                                bufferedWriterClob.close();
                                                            } catch (final IOException ioException) {
                                                                // ignore
                                                            }
                                                        }
                                                    }
                                                    insertStatement.setObject(i, cl);
                                                } else {
                                                    insertStatement.setObject(i, obj);
                                                }
                                            }
                                        }
                                        updateCount++;
                                        nextRoundRecords++;
                                        insertStatement.addBatch();
                                        
                                        // After every batchSz rows the batch is sent, and the
                                        // temporary LOBs it used are freed. The lists are replaced
                                        // so the next batch starts empty.
                                        if (batchSz > 0) {
                                            if ((updateCount % batchSz) == 0) {
                                                insertStatement.executeBatch();
                                                batchCount++;
                                                
                                                for (final Blob blob2 : blobs) {
                                                    try {
                                                        ((BLOB) blob2).freeTemporary();
                                                    } catch (final SQLException se) {
                                                        // ignore
                                                    }
                                                }
                                                blobs = new ArrayList<Blob>();
                                                for (final Clob clob2 : clobs) {
                                                    try {
                                                        ((CLOB) clob2).freeTemporary();
                                                    } catch (final SQLException se) {
                                                        // ignore
                                                    }
                                                }
                                                clobs = new ArrayList<Clob>();
                                            } // end if
                                        }
                                        
                                        // With a COPYCOMMIT value, the pending rows are executed
                                        // and committed whenever the number of executed batches is
                                        // a multiple of it. nextRoundRecords counts rows since the
                                        // last commit, for the final report.
                                        if (commit != 0) {
                                            if ((batchCount % commit) == 0) {
                                                insertStatement.executeBatch();
                                                commitIgnoreAutocommitError(destConnection);
                                                lastRecordsCommitted += nextRoundRecords;
                                                nextRoundRecords = 0;
                                                freelobs(blobs, clobs);
                                            }
                                        }
                                    }
                                    
                                    // This sends the rows of the last partial batch, or all rows
                                    // when batchSz is 0.
                                    insertStatement.executeBatch();
                                    
                                    int selectUpOne = updateCount;
                                    
                                    // This final commit always runs, so COPYCOMMIT 0 means one
                                    // commit at the end.
                                    commitIgnoreAutocommitError(destConnection);
                                    
                                    // Rows committed earlier plus those just committed, which is
                                    // every row read. For example, 950 earlier plus 50 now gives
                                    // 1000.
                                    int toLast = lastRecordsCommitted + nextRoundRecords;
                                    
                                    // isCopyDone is set only here. A run that never reaches this
                                    // point but leaves errorMsg null is reported as
                                    // COPY_SYNTAX_ERROR further down.
                                    isCopyDone = true;
                                    freelobs(blobs, clobs);
                                    
                                    String selTabName;
                                    // The destination is shown as the default host text when TO
                                    // was not given, otherwise as user@db. An empty user becomes
                                    // COPY_UNKNOWN, and the password is never shown.
                                    if (destConnectInfo == null) {
                                        selTabName = ScriptRunnerDbArb.getString("COPY_DEFAULT_HOST");
                                    } else {
                                        final ConnectionDetails connDetail = ScriptUtils.getConnectionDetails("connect " + destConnectInfo);
                                        String unknownName = ScriptRunnerDbArb.get("COPY_UNKNOWN");
                                        String defaultName = connDetail.getConnectName();
                                        String defaultDb = connDetail.getConnectDB();
                                        if (defaultName == null || defaultName.equals("")) {
                                            defaultName = unknownName;
                                        }
                                        // append db if available
                                        if (defaultDb != null && !defaultDb.equals("")) {
                                            defaultName += "@" + defaultDb;
                                        }
                                        selTabName = defaultName;
                                    }
                                    
                                    String insTabName;
                                    // The source label is built the same way from the FROM connect
                                    // string.
                                    if (sourceConnectInfo == null) {
                                        insTabName = ScriptRunnerDbArb.getString("COPY_DEFAULT_HOST");
                                    } else {
                                        final ConnectionDetails connDetail = ScriptUtils.getConnectionDetails("connect " + sourceConnectInfo);
                                        String unknownName = ScriptRunnerDbArb.get("COPY_UNKNOWN");
                                        String defaultName = connDetail.getConnectName();
                                        String defaultDb = connDetail.getConnectDB();
                                        if (defaultName == null || defaultName.equals("")) {
                                            defaultName = unknownName;
                                        }
                                        // append db if available
                                        if (defaultDb != null && !defaultDb.equals("")) {
                                            defaultName += "@" + defaultDb;
                                        }
                                        insTabName = defaultName;
                                    }
                                    
                                    String colIndent = "    "; // 4 spaces
                                    report(colIndent + ScriptRunnerDbArb.format("COPY_ROWS_SELECTED", (new Integer(updateCount)).toString(), insTabName));
                                    report(colIndent + ScriptRunnerDbArb.format("COPY_ROWS_INSERTED", (new Integer(selectUpOne)).toString(), selTabName));
                                    report(colIndent + ScriptRunnerDbArb.format("COPY_ROWS_COMMITED", (new Integer(toLast)).toString(), selTabName));
                                } // end if errorMsg==null
                                
                            } // end verify # of columns are equal
                        }
                    } // end if errorMsg==null
                } catch (final SQLException e2) {
                    // Any SQLException from the copy becomes the message that is reported.
                    errorMsg = e2.getLocalizedMessage();
                }
                finally {
                    // Cleanup order: free the LOBs, close the insert statement, roll back on
                    // error, then close the connections opened here. The unlock sits in an inner
                    // finally so it runs even if the steps before it throw.
                    try {
                        freelobs(blobs, clobs);
                        
                        if (insertStatement != null) {
                            try {
                                insertStatement.close();
                            } catch (final SQLException e2) {
                                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e2.getStackTrace()[0].toString(), e2);
                            }
                        }
                        
                        try {
                            // The rollback happens only for errors raised after the source query
                            // step began. A table already dropped or created here is not restored,
                            // because Oracle DDL commits on its own.
                            if ((errorMsg != null) && isSourceAutoCommit) {
                                destConnection.rollback();
                            }
                        } catch (final SQLException e2) {
                            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e2.getStackTrace()[0].toString(), e2);
                        }
                        
                        if (cons[0] != null) {
                            try {
                                cons[0].close();
                            } catch (final SQLException e2) {
                                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e2.getStackTrace()[0].toString(), e2);
                            }
                        }
                        
                        if (cons[1] != null) {
                            try {
                                cons[1].close();
                            } catch (final SQLException e2) {
                                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e2.getStackTrace()[0].toString(), e2);
                            }
                        }
                        
                    } finally {
                        if (gotLock) {
                            try {
                                DBUtil.getConnectionResolver().unlock(getScriptRunnerContext().getCurrentConnection());
                            } catch (final Exception e2) {
                                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e2.getStackTrace()[0].toString(), e2);
                            }
                        }
                    }
                } // end finally
            } // end if errorMsg==null
        } // end if COPY
        
        // Check for a syntax error
        if (errorMsg == null && parsedCommand == null) {
            // parsedCommand is null when a split ran out of words.
            errorMsg = ScriptRunnerDbArb.getString("COPY_SYNTAX_ERROR");
        }
        
        if (errorMsg == null && isCopyDone == false) {
            // This also covers text that does not start with COPY, since then nothing in the block
            // above ran.
            errorMsg = ScriptRunnerDbArb.getString("COPY_SYNTAX_ERROR");
        }
        
        boolean exitCmd = true;
        if (errorMsg != null) {
            report(errorMsg);
            doWhenever(exitCmd);
        }
        
    }
    
}
