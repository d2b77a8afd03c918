package oracle.dbtools.raptor.utils.oerr;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up the cause and action of a message such as "ORA-00942: ..." in the message files of
 * the client install named by ORACLE_HOME: {@code <ORACLE_HOME>/<product>/mesg/<fac>us.msg}, where
 * an entry is a line {@code 00942, 00000, "text"} followed by {@code // *Cause: ...} and
 * {@code // *Action: ...} comment lines.
 */
public class Oerr
{
  private static final Pattern CODE = Pattern.compile("\\b([A-Z]{2,4})-0*(\\d+)");

  /** The cause and action text for the first facility-number code in message, on new lines. */
  public String oerr(String message) throws OerrException
  {
    Matcher m = message == null ? null : CODE.matcher(message);
    if (m == null || !m.find()) {
      throw new OerrException("no message code in: " + message);
    }
    String home = System.getenv("ORACLE_HOME");
    File[] products = home == null ? null : new File(home).listFiles();
    if (products == null) {
      throw new OerrException("ORACLE_HOME is not set");
    }
    String file = m.group(1).toLowerCase() + "us.msg";
    int code = Integer.parseInt(m.group(2));
    for (File product : products) {
      File msg = new File(new File(product, "mesg"), file);
      if (msg.isFile()) {
        String text = lookup(msg, code);
        if (text != null) {
          return text;
        }
      }
    }
    throw new OerrException("no entry for " + m.group());
  }

  private static String lookup(File msgFile, int code) throws OerrException
  {
    Pattern entry = Pattern.compile("^0*(\\d+)\\s*,.*");
    StringBuilder sb = null;
    try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(msgFile), StandardCharsets.UTF_8))) {
      String line;
      while ((line = in.readLine()) != null) {
        Matcher m = entry.matcher(line);
        if (m.matches()) {
          if (sb != null) {
            break;
          }
          if (Integer.parseInt(m.group(1)) == code) {
            sb = new StringBuilder();
          }
        } else if (sb != null && line.startsWith("//")) {
          sb.append('\n').append(line.substring(2).trim());
        }
      }
    } catch (IOException e) {
      throw new OerrException(e.getMessage());
    }
    return sb == null ? null : sb.toString();
  }
}
