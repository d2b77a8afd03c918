package oracle.dbtools.raptor.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.util.Logger;

/**
 * Reads the entries of tnsnames.ora in the folder named by TNS_ADMIN (a system property, else
 * the environment variable).
 */
public final class TNSHelper
{
  private TNSHelper()
  {
  }

  /**
   * The TCP entries of tnsnames.ora in file order (an entry with several names gives one per
   * name), or null when TNS_ADMIN is not set or the file cannot be read.
   */
  public static ArrayList<TCPTNSEntry> getTNSEntries()
  {
    String dir = System.getProperty("TNS_ADMIN");
    if (dir == null) {
      dir = System.getenv("TNS_ADMIN");
    }
    if (dir == null) {
      return null;
    }
    String text;
    try {
      text = new String(Files.readAllBytes(new File(dir, "tnsnames.ora").toPath()), StandardCharsets.UTF_8);
    } catch (IOException e) {
      Logger.fine(TNSHelper.class, "no tnsnames.ora in " + dir, e);
      return null;
    }
    ArrayList<TCPTNSEntry> entries = new ArrayList<TCPTNSEntry>();
    text = text.replaceAll("#[^\\n]*", "");
    int i = 0;
    while (i < text.length()) {
      int eq = text.indexOf('=', i);
      if (eq < 0) {
        break;
      }
      String names = text.substring(i, eq).trim();
      // the value is the balanced (...) after the =
      int open = text.indexOf('(', eq);
      if (open < 0) {
        break;
      }
      int depth = 0;
      int j = open;
      for (; j < text.length(); j++) {
        char c = text.charAt(j);
        if (c == '(') {
          depth++;
        } else if (c == ')' && --depth == 0) {
          break;
        }
      }
      String value = text.substring(open, Math.min(j + 1, text.length()));
      String host = param(value, "HOST");
      String port = param(value, "PORT");
      String service = param(value, "SERVICE_NAME");
      String sid = param(value, "SID");
      if (host != null && (service != null || sid != null)) {
        for (String name : names.split(",")) {
          if (name.trim().length() > 0) {
            entries.add(new TCPTNSEntry(name.trim(), host, port == null ? "1521" : port, service, sid));
          }
        }
      }
      i = j + 1;
    }
    return entries;
  }

  private static String param(String value, String key)
  {
    Matcher m = Pattern.compile("\\(\\s*" + key + "\\s*=\\s*([^)\\s]+)\\s*\\)", Pattern.CASE_INSENSITIVE).matcher(value);
    return m.find() ? m.group(1) : null;
  }
}
