package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedReader;
import java.net.URL;

/**
 * Where a script named by @ or START was found: an open reader or a URL, the local file, the
 * name as typed, its arguments and the last reason a place did not do.
 */
public class ExecutePathCheckReturn
{
  private BufferedReader liveReader;
  private URL url;
  private String outputFile;
  private String arguments;
  private String preAppendInputFile;
  private PathException lastException;

  public ExecutePathCheckReturn()
  {
  }

  public BufferedReader getLiveReader() { return liveReader; }

  public void setLiveReader(BufferedReader liveReader) { this.liveReader = liveReader; }

  public URL getUrl() { return url; }

  public void setUrl(URL url) { this.url = url; }

  public String getOutputFile() { return outputFile; }

  public void setOutputFile(String outputFile) { this.outputFile = outputFile; }

  public String getArguments() { return arguments; }

  public void setArguments(String arguments) { this.arguments = arguments; }

  public String getPreAppendInputFile() { return preAppendInputFile; }

  public void setPreAppendInputFile(String name) { this.preAppendInputFile = name; }

  public PathException getLastException() { return lastException; }

  public void setLastException(PathException e) { this.lastException = e; }
}
