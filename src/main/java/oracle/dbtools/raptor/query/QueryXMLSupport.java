/*
 * Parses a query XML resource once per path into a map from each query element's id attribute to
 * the trimmed text of its first sql child. That parse is cached in a static map shared by all
 * callers. getQueryXMLSupport is the only way to get an instance, and getQuery then looks names up
 * in the parsed map.
 */
package oracle.dbtools.raptor.query;

import java.io.InputStream;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.dbtools.common.utils.MetaResource;
import oracle.dbtools.util.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The named queries of one XML resource:
 * {@code <queries><query id="NAME"><sql>SELECT ...</sql></query>...</queries>}.
 */
public class QueryXMLSupport
{
  /**
   * Keyed by resource path and guarded by the static synchronized getQueryXMLSupport.
   */
  private static final Map<String, QueryXMLSupport> LOADED = new HashMap<String, QueryXMLSupport>();

  private final Map<String, Query> queries = new HashMap<String, Query>();

  private QueryXMLSupport(MetaResource resource)
  {
    InputStream in = null;
    try {
      in = resource.openStream();
      // A missing stream or a parse error leaves the map empty or partly filled, yet the instance
      // is still cached, so later lookups of the missing ids return null.
      if (in == null) {
        Logger.warn(QueryXMLSupport.class, "query resource not found: " + resource.getPath());
        return;
      }
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
      NodeList list = doc.getElementsByTagName("query");
      for (int i = 0; i < list.getLength(); i++) {
        Element query = (Element) list.item(i);
        NodeList sql = query.getElementsByTagName("sql");
        if (sql.getLength() > 0) {
          // A query without an sql child is skipped; a repeated id keeps the last one.
          queries.put(query.getAttribute("id"), new Query(sql.item(0).getTextContent().trim()));
        }
      }
    } catch (Exception e) {
      Logger.warn(QueryXMLSupport.class, "cannot read query resource " + resource.getPath(), e);
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (Exception e) {
          Logger.ignore(QueryXMLSupport.class, e);
        }
      }
    }
  }

  /** The queries of the resource, read once per resource path. */
  public static synchronized QueryXMLSupport getQueryXMLSupport(MetaResource resource)
  {
    QueryXMLSupport qxs = LOADED.get(resource.getPath());
    if (qxs == null) {
      qxs = new QueryXMLSupport(resource);
      LOADED.put(resource.getPath(), qxs);
    }
    return qxs;
  }

  /** The query named id, or null when the resource has none of that name. */
  public Query getQuery(String id, Connection conn)
  {
    return queries.get(id);
  }
}
