package oracle.dbtools.parser.plsql.doc;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.parser.plsql.SqlEarley;

/**
 * A tiny data structure for storing a URL: a page string together with the Manual it belongs to.
 */
public class DocURL implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Each manual knows its base address, and a page URL is that base followed by the page string.
	 */
	public enum Manual implements Serializable { 

		/*  
		 * The base URL has to match the oracle release No. In this case to 121.
		 */

		SQL, 

		PLSQL; 

		public String getBasePrivateURL() { 
			switch (this) {
				case SQL:
					return "http://internal-docs.example/database/121/SQLRF/"; 
				case PLSQL:
					return "http://internal-docs.example/12/121/appdev.121/e17622/"; 
				default:
					// Unreachable while the enum has only these two constants.
					throw new AssertionError("VT:impossible");
			}
		} 

		public String getBasePublicURL() { 
			switch (this) {
				case SQL:
					return "http://docs.oracle.com/database/121/SQLRF/"; 
				case PLSQL:
					return "http://docs.oracle.com/database/121/LNPLS/"; 
				default:
					throw new AssertionError("VT:impossible");
			}
		}
	}
	
	private final String pageParagraph;	
	private final Manual man;	

	public DocURL(Manual man, String pageParagraph) {
		this.pageParagraph = pageParagraph;
		this.man = man;
	}

	/**
	 * Formed by plain concatenation, so pageParagraph must not start with a separator.
	 */
	public String getPublicURL() {
		return man.getBasePublicURL()+pageParagraph;
	}

	public String getPrivateURL() {
		return man.getBasePrivateURL()+pageParagraph;
	}

	@Override
	public String toString() {
		return getPublicURL();
	}
	
	public static void main(String[] args) {
		Map<Integer, DocURL>  rrs = HarvestDoc.getRailroads();
		for (Integer k : rrs.keySet())	{		
			// Keys are symbol indexes into the SqlEarley symbol table.
			System.out.println(SqlEarley.getInstance().allSymbols[k.intValue()]+" -> "+rrs.get(k).getPublicURL());		
		}
	}
}
