package oracle.dbtools.common.utils;

import java.io.InputStream;

/**
 * Names a resource on a class loader's class path.
 */
public class MetaResource
{
  private final ClassLoader loader;
  private final String path;

  public MetaResource(ClassLoader loader, String path)
  {
    this.loader = loader;
    this.path = path;
  }

  public String getPath()
  {
    return path;
  }

  /** The resource's content, or null when the class path has no such resource. */
  public InputStream openStream()
  {
    return loader.getResourceAsStream(path);
  }
}
