package oracle.dbtools.raptor.utils;

/**
 * A tnsnames.ora entry that names a TCP host and port with a service name or SID.
 */
public class TCPTNSEntry
{
  private final String name;
  private final String host;
  private final String port;
  private final String service;
  private final String sid;

  TCPTNSEntry(String name, String host, String port, String service, String sid)
  {
    this.name = name;
    this.host = host;
    this.port = port;
    this.service = service;
    this.sid = sid;
  }

  public String getName()
  {
    return name;
  }

  /** The part of a thin URL after the @: host:port/service, or host:port:sid. */
  public String getSpecUrl()
  {
    return service != null ? host + ":" + port + "/" + service : host + ":" + port + ":" + sid;
  }
}
