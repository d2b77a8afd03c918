package oracle.dbtools.raptor.newscriptrunner;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.newscriptrunner.commands.net.NetCommand;
import oracle.dbtools.raptor.newscriptrunner.commands.net.NetEntries;
import oracle.dbtools.raptor.nls.DefaultNLSProvider;
import oracle.dbtools.raptor.nls.OracleNLSProvider;
import oracle.dbtools.raptor.utils.TCPTNSEntry;
import oracle.dbtools.raptor.utils.TNSHelper;

public class SQLPLUS extends SQLCommandRunner {

	protected static final String m_lineSeparator = System.getProperty("line.separator");

	private String directory = null;

	/**
	 * Shared by all instances through the static accessors below.
	 */
	public static ProviderForSQLPATH sqlpathProvider = null;

	/**
	 * Tries connect strings in a fixed order and returns the first connection that opens, or null.
	 * The order is ConnectionDetails, then LDAP, then an exact TNS alias, then a TNS alias
	 * ignoring domain, then a net entry, then the host as given, then host-derived forms. With no
	 * host it uses the current connection's URL or local defaults. Failures go to errorList and
	 * the last-error property rather than being thrown.
	 */
	private Connection getConnection(ArrayList<String> errorList, String user, String password, String host, String asClause) {
		Connection returnConn = null;
		String   matchingNetname = null;
		
		Properties props = new java.util.Properties();

        {
    		// Identify this client in v$session
    		props.setProperty("v$session.program", "SQL Command Line");
        }

		if (user != null && user.length() > 0) {
            // Set the user property to include the role 
            String attUser = user;
            // Add role if present
			if (asClause != null && asClause.length() > 1){
		    	String asPieces[] = nextWordAndRest(asClause);
				// The role is appended to the user name for every role except SYSDBA. SYSDBA is
				// sent only as internal_logon, and only in the fallback path below.
				if (  asPieces[0].trim().equalsIgnoreCase("as") && !asPieces[1].trim().equalsIgnoreCase("sysdba")){
					attUser = attUser + " as " + asPieces[1].trim().toLowerCase();
				}
			}
			props.setProperty("user", attUser);
		}
		if (password != null && password.length() > 0) { 
            // Set the password property
			props.setProperty("password", password);
		}
		
		// Build a host string that carries the credentials for ConnectionDetails
		String origHost = host;
		if (user != null){
			String passwordString;
			if (password != null){
				passwordString = "PASSWORD=" + password + "]"+ origHost;	
			} else {
				passwordString = "PASSWORD=]"+ origHost;
			}
			// Example: user scott, password tiger, host db gives
			// "[USERNAME=scott,PASSWORD=tiger]db".
			origHost = "[USERNAME=" + user +"," + passwordString;
		}
		oracle.dbtools.db.ConnectionDetails con = null;
		try {
			con = new oracle.dbtools.db.ConnectionDetails(origHost);
		} catch(Exception e) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE,  e.getMessage());
		}
		// A parsed ConnectionDetails with a driver short-circuits every URL attempt below and uses
		// its own connection.
		if (con == null || con.getDriver() == null) { // Without usable connection details fall back to the internal connect logic.
			
			// Handle SYSDBA connection request //
			if (asClause != null && asClause.length() > 1){
		    	String asPieces[] = nextWordAndRest(asClause);
				if (  asPieces[0].trim().equalsIgnoreCase("as") && asPieces[1].trim().equalsIgnoreCase("sysdba")){
					props.setProperty("internal_logon", "SYSDBA");
				}
			}

			Boolean oci = (Boolean)getScriptRunnerContext().getProperty("DBConfig.USE_THICK_DRIVER");
			
			// HANDLE No host string
			if ((host == null || host.equals(""))&&(getScriptRunnerContext().getProperty("script.runner.jline") != null)){
				// Now check for default TWO_TASK
				String TWO_TASK = "TWO_TASK";
				if (System.getProperty("os.name").toLowerCase().indexOf("win") >= 0) {
				 	TWO_TASK = "LOCAL";
				}
				String twoT = System.getenv(TWO_TASK);
				if (twoT != null && twoT.equals("")==false) {
					host = twoT;
				}
			}

			if (host != null && host.equals("") == false) {
				int alias = -1;
				returnConn = null;

				// first test for ldapcon property with # then if not check LDAPCON environment
				String ldapcon = null;
				// The ldapcon property wins over the LDAPCON variable. Either is used only when it
				// contains #ENTRY#, which is replaced by the host.
				if (getScriptRunnerContext().getProperty("script.runner.ldapcon") != null && ((String)getScriptRunnerContext().getProperty("script.runner.ldapcon")).contains("#ENTRY#")) {
					ldapcon = ((String)getScriptRunnerContext().getProperty("script.runner.ldapcon")).replace("#ENTRY#",host);
				}
				if (ldapcon == null && System.getenv("LDAPCON") != null && System.getenv("LDAPCON").contains("#ENTRY#")) {
					ldapcon = System.getenv("LDAPCON").replace("#ENTRY#",host);
				}
				if (ldapcon != null) {
					try {
						returnConn= logConnectionURL(errorList,  user, ldapcon, props, true);
					} catch (Throwable e1) {
					}
				}

				ArrayList<TCPTNSEntry> tnsAliases = null;
				// TNS aliases are loaded only when LDAP produced no connection, so tnsAliases can
				// stay null below.
				if (returnConn==null) {
					tnsAliases = TNSHelper.getTNSEntries();
					if(tnsAliases!=null) {
						for(int i=0;i<tnsAliases.size();i++) {
							if(tnsAliases.get(i).getName().toUpperCase().equals(host.toUpperCase())) {
								alias = i;
								break;
							}
						}
					}
				}
				
				// now test for host string aspects.
				if (alias==-1 && host.indexOf("/")==-1 && host.indexOf("\\")==-1 && host.indexOf(":") == -1) {
					// Now we test and see if the names should match (even if top level domain differ)
					String pureHost = host;
					int index = pureHost.indexOf(".");
					// Example: host "db.example" is compared as "DB" with alias "DB.WORLD", also
					// compared as "DB".
					if (index!=-1){pureHost = pureHost.substring(0,index);}
					if(tnsAliases!=null) {
						for(int i=0;i<tnsAliases.size();i++) {
							String tempName = tnsAliases.get(i).getName();
							index = tempName.indexOf(".");
							if (index!=-1){tempName = tempName.substring(0,index);}
							if(tempName.toUpperCase().equals(pureHost.toUpperCase())) {
								alias = i;
								break;
							}
						}
					}
					// Net entries are consulted only on the command line, and only when setnet is
					// unset or not OFF.
					if (alias == -1 && getScriptRunnerContext().isCommandLine() && (getScriptRunnerContext().getProperty("script.runner.setnet") == null || (((String)getScriptRunnerContext().getProperty("script.runner.setnet"))) != null && !((String)getScriptRunnerContext().getProperty("script.runner.setnet")).equals("OFF"))) {
						// Check for alias
				    	String host_url =  NetEntries.getInstance().get(host);
						if (host_url != null) {
                            try {
								// OCI only when the thick driver is requested, otherwise thin
								if (oci == null || !oci) {
									// Throwing here skips the OCI attempt so the catch falls
									// through to thin. The same pattern repeats below.
									throw new Exception();
								}
								returnConn = logConnectionURL(errorList, user, "jdbc:oracle:oci8:@"+host_url, props, true);
							} catch (Throwable e1) {
								try {
									returnConn = logConnectionURL(errorList, user, "jdbc:oracle:thin:@"+host_url, props, true);
								} catch (Throwable e2) {
									returnConn = null;
									getScriptRunnerContext().putProperty("sqldev.last.err.message.forsqlcode", e2.getMessage());
								}
							}
                        }
					}	
				}
				// Until here null meant "thin". From here on it is a plain false.
				if (oci==null) {
					oci = false; // default to the thin driver
				}
				if (alias==-1 && returnConn==null)  {
					// Now test for defaults.
					try {
						if (!oci) {
							throw new Exception();
						}
						returnConn = logConnectionURL(errorList, user, "jdbc:oracle:oci8:@"+host, props, true);
						matchingNetname =  host;
					} catch (Throwable e1) {
						try {
							returnConn = logConnectionURL(errorList, user, "jdbc:oracle:thin:@"+host, props, true);
							matchingNetname =  host;
						} catch (Throwable e2) {
							// keep the error, e.g. ORA-1017 on a wrong password
							returnConn = null;
							getScriptRunnerContext().putProperty("sqldev.last.err.message.forsqlcode", e2.getMessage());
						}
					}
					// and try host:port/service forms built from the host string
					if (returnConn==null && host.indexOf("(")==-1) {
						// Only "host/service" with a single slash and no port is rewritten.
						// Example: "dbhost/orcl" becomes "dbhost:1521/orcl". "dbhost:1522/orcl" is
						// left alone.
						if((!host.matches("^[^:]+\\:[0-9]+\\/.*")) && (host.indexOf("/")!=-1) && (host.substring(host.indexOf("/") + 1).indexOf("/") == -1)) {
							String newhost = host.replaceAll("/",":"+ "1521" + "/");
							try {
								if (!oci) {
									throw new Exception();
								}
								returnConn = logConnectionURL(errorList, user, "jdbc:oracle:oci8:@"+newhost, props, true);
								matchingNetname =  newhost;
							} catch (Throwable e1) {
								try {
									returnConn = logConnectionURL(errorList, user, "jdbc:oracle:thin:@"+newhost, props, true);
									matchingNetname =  newhost;
								} catch (Throwable e2) {
									returnConn = null;
								}
							}
						}

						if (returnConn == null){ 

							// Host-derived service names are tried when the host has no colon, or
							// has several colons, does not end in one and has no slash.
							if (host.indexOf(":") == -1 || ((host.endsWith(":") == false) && host.substring(host.indexOf(":") + 1).indexOf(":") != -1 && host.indexOf("/") == -1)){
						        String fullHostName = null;
						        try {
						            InetAddress thisIp =InetAddress.getByName(host); 
						            // Building the address without a name makes
						            // getCanonicalHostName do a reverse lookup rather than return
						            // the name given.
						            InetAddress address = InetAddress.getByAddress(thisIp.getAddress());
						            fullHostName = address.getCanonicalHostName();									
								} catch (UnknownHostException e1) {
									// no canonical name available
									fullHostName = null;
								}

						                 // Tries the host as typed, then its canonical name. A
						                 // null name is skipped, and the loop stops at the start
						                 // of the next pass once a connection exists.
						                 for (String aStringToTest : new String[]{host,fullHostName}) {
										    if (aStringToTest == null) {
										    	continue;
										    } else if (returnConn != null) {
										    	break;
										    }
										    // the part before the first dot is used as service name
										    String pureHost;
											// Example: "db1.example.com" first tries
											// "db1.example.com:1521/db1", then
											// "db1.example.com:1521/db1.example.com".
											if (aStringToTest.indexOf(".")==-1) {
												pureHost = aStringToTest;	
											} else {
												pureHost = aStringToTest.substring(0,aStringToTest.indexOf("."));
											}
											// only names that are not numbers are tried
											boolean isNumber = true;
				                            try {
				                            	Integer.parseInt(pureHost);
				                            }
				                            catch (NumberFormatException e1) {
				                            	isNumber = false;
				                            }
											try {
												if (isNumber == false) {
														// The five-argument overload passes statusOfSilent
														// false here, which disables the prelim_auth retry
														// for these guesses.
														returnConn = logConnectionURL(errorList, user, "jdbc:oracle:thin:@"+aStringToTest+":1521/" +pureHost, props, false);
														matchingNetname =  aStringToTest+":1521/" +pureHost;
												}
											} catch (Throwable e1) {
												returnConn = null;
											}
											// and try the full name as service name
											if (returnConn == null && aStringToTest.indexOf(".") != -1) {
												pureHost =  aStringToTest;
												try {
													if (isNumber == false) {
														returnConn = logConnectionURL(errorList, user, "jdbc:oracle:thin:@"+aStringToTest+":1521/" +pureHost, props, false);
														matchingNetname = aStringToTest + ":1521/" +pureHost;
													}
												} catch (Throwable e1) {
													returnConn = null;
												}
											}
						                 }
									}
								}
							}
				} else if (returnConn==null){
					// Now try the matching TNS entry
					try {
						if (!oci) {
							throw new Exception();
						}
						returnConn = logConnectionURL(errorList, user, "jdbc:oracle:oci8:@"+tnsAliases.get(alias).getSpecUrl(), props, true);
					} catch (Throwable e1) {
						try {
							returnConn = logConnectionURL(errorList, user, "jdbc:oracle:thin:@"+tnsAliases.get(alias).getSpecUrl(), props, true);
						} catch (java.sql.SQLException e2) {
							if (oci){
								Logger.getLogger(getClass().getName()).log(Level.WARNING,  ScriptRunnerDbArb.getString("OCI_FAILED_TRYING_THIN"));
							} 
							getScriptRunnerContext().putProperty("sqldev.last.err.message.forsqlcode", e2.getMessage());
							returnConn = null;
						} catch (Throwable e2) {
							returnConn = null;
						}
					}
				}
			}  else {
					// take the connection and just get it.
					try {
						java.sql.Connection conn = getScriptRunnerContext().getBaseConnection();

						// Prefer the current connection over the base connection
						if (getScriptRunnerContext().getCurrentConnection()!=null) {
							conn = getScriptRunnerContext().getCurrentConnection();
							// With nolog set, the current connection is ignored and the local
							// defaults below are tried instead.
							if ((getScriptRunnerContext() != null && getScriptRunnerContext().getProperty("script.runner.sqlplus.nolog") != null && Boolean.valueOf(getScriptRunnerContext().getProperty("script.runner.sqlplus.nolog").equals(Boolean.TRUE)))) {
								conn = null;
							}							
						}
						
						if (conn != null) {						
							String url ="";
							// The URL is read only while the resolver lock is held. If the lock is
							// not obtained, an empty URL is used.
							if (DBUtil.getConnectionResolver().lock(conn)) {
				        		try {
			        	    		url = conn.getMetaData().getURL();
				        		} finally { 
				        			DBUtil.getConnectionResolver().unlock(conn);
				        		}
							}
		                    returnConn = logConnectionURL(errorList, user, url, props, true);
						} else {
							returnConn = null;
					        try {
					        	if (oci) {
					        		// statusOfSilent is true here, so a bare OCI connect may take
					        		// the prelim_auth retry.
					        		returnConn = logConnectionURL(errorList, user, "jdbc:oracle:oci8:@", props, oci.booleanValue(), true);
					        	}
					        } catch (Throwable e1) {
					        }
					        if ( returnConn == null) {
					        	try {
					        		String sid = System.getenv("ORACLE_SID");
					        		if (sid!=null && !sid.equals("")) {
					        			// ORACLE_SID is used in SID form (host:port:SID), not as a
					        			// service name.
					        			returnConn= logConnectionURL(errorList, user, "jdbc:oracle:thin:@"+ "127.0.0.1:1521:" + System.getenv("ORACLE_SID"), props, true);
					        		}
					        	} catch (Throwable e1) {
					        	}
					        }
					        if (returnConn == null) {
					        	try {
					        		returnConn = logConnectionURL(errorList, user, "jdbc:oracle:thin:@localhost:1521/orcl", props, false);
					        	} catch (Throwable e1) {
					        	}
					        }
						}
					} catch (java.sql.SQLException e) {
						getScriptRunnerContext().putProperty("sqldev.last.err.message.forsqlcode", e.getMessage());
						try { 
				    		if (returnConn != null && !returnConn.isClosed()) {
				    			returnConn.close();
				    		}
				    	} catch (java.sql.SQLException e1){
				    		
				    	}						
	 					returnConn = null;
					} catch (Throwable e) {
						returnConn = null;
					}
			}
		}   else {
			returnConn =  con.getConn();
		}
		
		// NLS defaults apply to every returned connection, including one from ConnectionDetails. A
		// null connection is a no-op.
		setupNLS(returnConn);
		
		// remember the working connect string as a net alias
		if (returnConn!=null) {
			// matchingNetname is set only by the host-derived attempts, never by LDAP, TNS or net
			// entries. It is saved as a net alias on the command line unless setnet is READONLY.
			if(matchingNetname != null && getScriptRunnerContext().isCommandLine() && (getScriptRunnerContext().getProperty("script.runner.setnet") == null || (((String)getScriptRunnerContext().getProperty("script.runner.setnet")) != null && !((String)getScriptRunnerContext().getProperty("script.runner.setnet")).equals("READONLY"))))  {
				NetCommand.add(getScriptRunnerContext(), (String)getScriptRunnerContext().getProperty("script.runner.setnetoverwrite"), matchingNetname, matchingNetname , false);
			}
			// A successful connect clears the error left by earlier failed attempts.
			getScriptRunnerContext().putProperty("sqldev.last.err.message.forsqlcode", null);
		}

		return returnConn;
	}

	private Connection connect(String url, Properties props) throws SQLException {
		ScriptRunnerContext src = getScriptRunnerContext();
		if (src != null) {
			// Stored before the possibly blocking connect so an interrupt can see which URL is in
			// progress.
			src.putProperty("cli.conn.url", url); // for interrupt
			src.putProperty("cli.conn.props", props); // for interrupt
		}
		return DriverManager.getConnection(url, props);
	}
	
	private Connection logConnectionURL(ArrayList<String> errorList, String userName,  String url, Properties props, boolean statusOfSilent ) throws Throwable {
		return logConnectionURL(errorList, userName,  url,  props, statusOfSilent , true);
	}

	private Connection logConnectionURL(ArrayList<String> errorList, String userName,  String url, Properties props, boolean statusOfSilent , boolean logItInUI) throws Throwable {
        Connection conn           = null;
        String dbExceptionMessage  = "";
        boolean as_sysdba = false;
        
        if (logItInUI) {
        	Logger.getLogger(getClass().getName()).log(Level.INFO,  ScriptRunnerDbArb.format("CONNECTING", url));
        }
        ScriptRunnerDbArb.getString("NO_ERROR");
		try {
            conn = connect(url, props);
            // Every normal connect resets PRELIM_AUTH, so it reflects only the latest connection.
            getScriptRunnerContext().putProperty("script.runner.PRELIM_AUTH", false);
        } catch (Throwable e) {
        	    dbExceptionMessage = e.getLocalizedMessage();
        	    if (dbExceptionMessage == null){
        	    	dbExceptionMessage = e.getMessage();
        	    }
                if (dbExceptionMessage != null){
                	dbExceptionMessage=dbExceptionMessage.trim();
                } else {
                	dbExceptionMessage = "";
                }

        		String inUser = props.getProperty("user");
        		if (inUser == null) {
        			inUser = "";
        		}

        		try {

        			/* A SYSDBA connect (internal_logon) to an instance that is not started fails, e.g.

					  SQL> connect / as sysdba
					  ERROR:
					  ORA-01034: ORACLE not available
					  ORA-27101: shared memory realm does not exist
					  SVR4 Error: 2: No such file or directory

					  so retry with prelim_auth and keep that connection instead of throwing the error.
        			 */
        				
			        	String stmt = props.getProperty("internal_logon");
        			// The prelim_auth retry needs all of these: a silent attempt on the command
        			// line, ORA-1034, a CONNECT statement and internal_logon SYSDBA.
        			if (statusOfSilent && getScriptRunnerContext().isCommandLine()){
        				if (e instanceof java.sql.SQLException){
        					if(((java.sql.SQLException) e).getErrorCode() == 1034) {
					        	if (cmd.getStmtSubType().equals(SQLCommand.StmtSubType.G_S_CONNECT)){
						        	if (stmt!=null && stmt.equalsIgnoreCase("SYSDBA")) {
						        		// Try again with prelim_auth
						        		java.util.Properties prelimSystemProps = new java.util.Properties();        		
						        		String user = props.getProperty("user");
						        		if (user != null) {
						        			prelimSystemProps.setProperty("user", user);
						        		}
						        		String password = props.getProperty("password");
						        		if (password != null) {
						        			prelimSystemProps.setProperty("password", password);
						        		}
						        		prelimSystemProps.setProperty("prelim_auth", "true");
						        		prelimSystemProps.setProperty("internal_logon", "SYSDBA");
										ScriptRunnerContext src = getScriptRunnerContext();
				        		        try {
				        		        	conn = DriverManager.getConnection(url, prelimSystemProps);
				        		        	getScriptRunnerContext().putProperty("script.runner.PRELIM_AUTH", true);
				        	        		if (src != null) {
				        	        			src.putProperty("cli.conn.url", url); // for interrupt
				        	        			src.putProperty("cli.conn.props", props); // for interrupt
				        	        		}
				        		        } catch (Throwable e2) {
				        		        	if (logItInUI) {
				        		        		// On a failed retry, the original error is listed
				        		        		// here. Its message is then replaced by the retry's,
				        		        		// and the finally block lists it again tagged "
				        		        		// prelim_auth".
				        		        		errorList.add(ScriptRunnerDbArb.format("URL_MESSAGE", inUser, url, dbExceptionMessage));
				        		        	}
				        		        	dbExceptionMessage = "";
				        		        	dbExceptionMessage = e2.getLocalizedMessage();
				        		    	    if (dbExceptionMessage == null){
				        		    	    	dbExceptionMessage = e.getMessage();
				        		    	    }
				        		            if (dbExceptionMessage != null){
				        		            	dbExceptionMessage=dbExceptionMessage.trim();
				        		            } else {
				        		            	dbExceptionMessage = "";
				        		            }
				        		            as_sysdba = true;
				        		    		throw e2;				            		
				        		        }
				        		        // On success the finally block still adds the original
				        		        // error to errorList before this connection is returned.
				        		        return conn;
						        	}
					        	}
        					}
        		        }
        			}
        		} finally {
        			if (dbExceptionMessage != null   && !dbExceptionMessage.equals("")) {
    					inUser = props.getProperty("user");
                		if (inUser == null) {
                			inUser = "";
                		}
                		if (as_sysdba == true) {
                			inUser=inUser + " prelim_auth";
                		}
    					if (logItInUI) {
    						errorList.add(ScriptRunnerDbArb.format("URL_MESSAGE", inUser, url, dbExceptionMessage));
    					}
        			}
        		}
        	    // Rethrows the original failure, not any retry failure.
        	    throw e;
        }   
        return conn;
    }

	private void setupNLS(Connection conn) {
		Map nls_data =  getScriptRunnerContext().getNLSMap();
		if (conn != null && nls_data != null && nls_data.isEmpty() == false) {
			DefaultNLSProvider nls_provider = new OracleNLSProvider(conn);
			nls_provider.initConnection();
			nls_provider.updateDefaults(nls_data);
		}
	}
	
	/**
	 * Returns null for blank input, otherwise {first word, trimmed rest}.
	 */
	private String[] nextWordAndRest(String input) {
		return nextWordAndRestOrString(input, null);
	}
	
	/**
	 * Splits at the first whitespace, or at any character in token, that lies outside double
	 * quotes. Example: as "my role" gives {"as", "\"my role\""}.
	 */
	private String[] nextWordAndRestOrString(String input, String token) {
		String rest = "";
		String word = "";
		boolean foundToken = false;
		input = input.trim();
		if (input.length() == 0) {
			return null;
		}
		int i = 0;
		boolean inQ = false;
		for (; i < input.length(); i++) {
			if (input.charAt(i) == '"') {
				if (inQ) {
					inQ = false;
				} else {
					inQ = true;
				}
			}
			if (Character.isWhitespace(input.charAt(i)) == true
					|| (token != null && token.indexOf(input.charAt(i)) != -1)) {
				if (inQ == false) {
					foundToken = true;
					break;
				}
			}
		}
		if (foundToken) {
			rest = input.substring(i).trim();
			word = input.substring(0, i);
		} else {
			word = input;
		}
		String result[] = { word, rest };
		return result;
	}
	
	public static String removeDashNewline(ISQLCommand scriptRunnerContext, String input) {
	        // Input that has already had continuations stripped is returned unchanged.
	        if (scriptRunnerContext.getProperty("STRIPPED_CONTINUATION")!=null) {
	            return input;
	        }
        return removeDashNewline(input);
	}
	
	/**
	 * Trims, drops one leading and one trailing '-', then removes '-' outside quotes and
	 * line-separator characters everywhere. Example: "a-b '-x'-" gives "ab '-x'". Single and
	 * double quotes toggle the same flag. Only a one-character line separator can equal a single
	 * char.
	 */
	public static String removeDashNewline(String input) {
		StringBuffer foo = new StringBuffer();
		boolean inQ = false;
		String fixedInput = input.trim();
		if (fixedInput.endsWith("-")) {
			fixedInput = fixedInput.substring(0, fixedInput.length() - 1);
		}
		if (fixedInput.startsWith("-")) {
			fixedInput = fixedInput.substring(1, fixedInput.length());
		}
		for (int i = 0; i < fixedInput.length(); i++) {
			char ch = fixedInput.charAt(i);
			if (ch == '\'' || ch == '"') {
				if (inQ) {
					foo.append(ch);
					inQ = false;
				} else {
					foo.append(ch);
					inQ = true;
				}
			} else if (inQ) {
                if (!(""+ch).equals(m_lineSeparator)) {
                    foo.append(ch);
                }
			} else if (ch != '-' && !(""+ch).equals(m_lineSeparator)) {
                foo.append(ch);
            }
		}
		return foo.toString();
	}

	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public static ProviderForSQLPATH getSqlpathProvider() {
		return SQLPLUS.sqlpathProvider;
	}

	public static void setSqlpathProvider(ProviderForSQLPATH sqlpathProvider) {
        SQLPLUS.sqlpathProvider = sqlpathProvider;
	}

}
