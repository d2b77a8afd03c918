/*
 * Moves transfer files into object storage containers and reads them back through one cloud
 * storage session. connect signs in and keeps the session in a field; copy, doPreProcessing,
 * doPostProcessing and asInputStream all send their requests on that session, so connect must come
 * first. Before an upload, pre-processing creates the container, marks files and chunks whose
 * stored ETag matches their MD5 as transferred, and checks the remaining bytes against the account
 * quota. copy uploads each object while counting progress. Post-processing confirms every chunk
 * and writes a manifest object for files split into several chunks, asking for a restart when
 * anything is missing.
 */
package oracle.dbtools.transfer.location;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.CopyOption;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.cloudstorage.api.IReply;
import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.auth.IAuthReply;
import oracle.cloudstorage.api.auth.ReAuthOnResponseStatus;
import oracle.cloudstorage.api.get.IGetContainerReply;
import oracle.cloudstorage.api.get.IGetRequestBuilder;
import oracle.cloudstorage.api.head.IHeadRequestBuilder;
import oracle.cloudstorage.api.header.Header;
import oracle.cloudstorage.api.http.Status;
import oracle.cloudstorage.api.jaxrs.JaxrsSessionBuilder;
import oracle.cloudstorage.api.put.IPutObjectReply;
import oracle.cloudstorage.api.put.IPutRequestBuilder;
import oracle.cloudstorage.api.retry.RetryException;
import oracle.dbtools.common.utils.ModelUtil;
import oracle.dbtools.transfer.TransferMessages;
import oracle.dbtools.transfer.file.FileChunk;
import oracle.dbtools.transfer.file.FileInfo;
import oracle.dbtools.transfer.task.TransferRestartRequest;
import oracle.dbtools.transfer.task.TransferTaskProgressMonitor;
import oracle.dbtools.transfer.utility.ScriptOutput;
import oracle.dbtools.transfer.validation.DataFileScriptGenerator;
import oracle.dbtools.util.Logger;

/**
 * Oracle Storage Cloud Service
 */
public class OracleStorageCloudService extends Location
{
  /**
   * Property key for enabling Oracle Storage Cloud Service
   */
  public static final String INCLUDE_OSS = "oss.enabled";

  // ///// BEGIN: properties for access to Cloud Storage Service //////

  public static final String SERVICE_NAME_KEY = "oss.service_name";

  public static final String IDENTITY_DOMAIN_KEY = "oss.identity_domain";

  public static final String USERNAME_KEY = "oss.username";

  public static final String PASSWORD_KEY = "oss.password";

  // ///// END: properties for access to Cloud Storage Service //////

  private String serviceName;

  private String identityDomain;

  private String userName;

  private char[] userData;

  private String serviceUrl;

  /**
   * Null until connect succeeds and set back to null by disconnect; every request method below
   * uses it.
   */
  private ISession session;

  /**
   * @param service
   * @param identityDomain
   * @param userName
   * @param password
   * @param serviceUrl
   */
  public OracleStorageCloudService(String service, String identityDomain, String userName, char[] password, String serviceUrl)
  {
    // Asserts are only checked when assertions are enabled; identityDomain is not checked and may
    // be null.
    assert service != null;
    assert userName != null;
    assert password != null;
    assert serviceUrl != null;
    this.serviceName = service;
    this.identityDomain = identityDomain;
    this.userName = userName;
    // The caller's array is kept by reference, so later changes to it change the password this
    // object signs in with.
    this.userData = password;
    this.serviceUrl = serviceUrl;
  }

  @Override
  public OracleStorageCloudService clone()
  {
    // The copy shares the same password array but has no session, so it must connect on its own.
    return new OracleStorageCloudService(serviceName, identityDomain, userName, userData, serviceUrl);
  }

  @Override
  public void connect() throws IOException
  {
    // A second connect while a session is open does nothing and reuses that session.
    if (null == session)
    {
      session = new JaxrsSessionBuilder().session();

      IAuthReply reply = null;
      try
      {
        reply = session.auth().keepAlive(new ReAuthOnResponseStatus(Status.UNAUTHORIZED)).url(serviceUrl).user(serviceName, identityDomain, userName).password(String.valueOf(userData)).send();
        if (!reply.isSuccessful())
        {
          throw new IOException(reply.getMessage());
        }
      }
      catch (RetryException | InterruptedException e)
      {
        // reply is still null when send itself threw, so the log then shows "null".
        Logger.severe(getClass(), String.valueOf(reply), e);
        throw new IOException(e);
      }
      finally
      {
        // A session that did not sign in is closed, so that a later connect signs in again.
        if (null == reply || !reply.isSuccessful())
        {
          disconnect();
        }
      }
      Logger.info(getClass(), this.toString());
    }
  }

  /**
   * @return session
   */
  public ISession getSession()
  {
    return session;
  }

  @Override
  public void disconnect()
  {
    if (session != null)
    {
      // Clearing the field after closing lets the next connect build and sign in a fresh session.
      session.close();
      session = null;
    }
    Logger.info(getClass(), this.toString());
  }

  @Override
  public long copy(InputStream is, String target, TransferTaskProgressMonitor progressMonitor, CopyOption... options) throws IOException
  {
    // The count from available() is the progress maximum and also the value copy returns.
    long len = is.available();

    Logger.info(getClass(), is + ", " + target + ", " + Arrays.toString(options) + ", len=" + len / 1024d / 1024 + " MiB");

    // containername
    // objectname
    String arr[] = target.split("/");
    // target is split on '/': for example "backup/data.csv" gives container "backup" and object
    // "data.csv". Only the first two parts are used.
    String cName = arr[0];
    String oName = arr[1];

    IPutObjectReply reply = null;
    try
    {
      final InputStream wrapper = new InputStreamProgressWrapper(is, progressMonitor, len);
  
      reply = session.put().container(cName).object(oName).data(wrapper).send();
      if (!reply.isSuccessful())
      {
        throw new IOException(TransferMessages.format("OracleStorageCloudService.refused", target, reply));
      }
  
      return len;
    }
    catch (Throwable t)
    {
      Logger.severe(getClass(), String.valueOf(reply), t);
      // Every Throwable, runtime errors included, is logged with the reply and rethrown as an
      // IOException.
      throw asIOException(t);
    }
   
  }

  /**
   * A {@link FilterInputStream} that reports the bytes read to a
   * {@link TransferTaskProgressMonitor}
   */
  class InputStreamProgressWrapper extends FilterInputStream
  {

    /**
     * The monitor is told of every byte passed through, skipped or rolled back by reset, so its
     * count follows the stream position.
     */
    protected volatile TransferTaskProgressMonitor progressMonitor;

    // progress count at the last mark
    private long mark;

    /**
     * Constructs a {@link FilterInputStream} reporting to the given progress
     * monitor.
     * 
     * @param in
     * @param progressMonitor
     * @param max
     */
    InputStreamProgressWrapper(final InputStream in, final TransferTaskProgressMonitor progressMonitor, final long max)
    {
      super(in);
      assert progressMonitor != null;
      this.progressMonitor = progressMonitor;
      // The progress range runs from 0 to the byte count measured by copy.
      this.progressMonitor.init(0, null, null, max);
    }

    @Override
    public void close() throws IOException
    {
      super.close();
      progressMonitor.end();
    }

    @Override
    public int read() throws IOException
    {
      final int ret = super.read();
      if (ret != -1)
      {
        // The -1 returned at end of stream is not counted as a byte.
        progressMonitor.count(1);
      }
      return ret;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException
    {
      final int ret = super.read(b, off, len);
      if (ret > 0)
      {
        progressMonitor.count(ret);
      }
      return ret;
    }

    @Override
    public int read(final byte[] b) throws IOException
    {
      // FilterInputStream.read(byte[]) calls read(b, 0, b.length), which is overridden above, so
      // bytes are counted there and not twice.
      return super.read(b);
    }

    @Override
    public long skip(final long n) throws IOException
    {
      final long ret = super.skip(n);
      // Skipped bytes count as progress, just like bytes that were read.
      progressMonitor.count(ret);
      return ret;
    }

    @Override
    public synchronized void mark(final int readlimit)
    {
      // The count is saved so that reset can take back what was read after the mark.
      mark = progressMonitor.getCount();
      Logger.info(getClass(), "" + readlimit);
      super.mark(readlimit);
    }

    @Override
    public boolean markSupported()
    {
      Logger.info(getClass(), "=" + super.markSupported());
      return super.markSupported();
    }

    @Override
    public synchronized void reset() throws IOException
    {
      // Example: mark at a count of 1000 and a read up to 1500 give reset = 500, so the monitor
      // drops back to 1000.
      final long reset = progressMonitor.getCount() - mark;
      progressMonitor.count(-reset);
      Logger.info(getClass(), "" + -reset);
      super.reset();
    }
  }

  @Override
  public String toString()
  {
    // Gives "userName@serviceName" followed by the Location text; connect and disconnect log this.
    return userName + '@' + serviceName + ' ' + super.toString();
  }

  @Override
  public boolean doPreProcessing(String baseName, List<FileInfo> files, String targetDir) throws IOException
  {
    IReply reply = null;
    try
    {
      String containerName = targetDir;
      if (containerName.endsWith("/") )
      {
        // One trailing slash is removed, so "backup/" and "backup" name the same container.
        containerName = containerName.substring(0, containerName.length() - 1);
      }
     
      // The reply to creating the container is not checked; the container listing that follows
      // decides whether the target exists.
      session.put().container(containerName).send();

      reply = session.get().container(containerName).send();
 
      if (!reply.isSuccessful())
      {
        throw new IOException(TransferMessages.format("TransferControlTask.doPreprocessingOnTarget.noTgtDir", targetDir));
      }

      // Check if the list is empty
      Set<String> tgtObjects = ((IGetContainerReply) reply).getObjectIds();

      if(tgtObjects != null && !tgtObjects.isEmpty())
      {
        // Target file list map: name <-> file info
        Map<String, FileInfo> fMap = DataFileScriptGenerator.getMappedFileList(files);
        // Target chunk list map: name <-> chunk info
        Map<String, FileChunk> cMap = DataFileScriptGenerator.getMappedChunkList(files);

        for (String tgtObject : tgtObjects)
        {
          // An object named like a whole file is compared by its ETag against the file's MD5.
          FileInfo fi = fMap.get(tgtObject);
          if (null != fi)
          {       
            reply = session.head().container(containerName).object(tgtObject).send();
            if(!reply.isSuccessful())
            {
              continue;
            }
            // If it does exist, compare MD5s.
            if(ModelUtil.areEqual(reply.getHeader(Header.eTag), fi.getMd5()))
            {
              fi.setTransferred(true);
              for(FileChunk fc: fi.getFileChunks())
              {
                fc.setTransferred(true);
                // Chunks of a matching file leave cMap, so the chunk lookup below skips them.
                cMap.remove(fc.getName());
              }
            }
          }

          FileChunk fc = cMap.get(tgtObject);
          if (null != fc)
          {
            reply = session.head().container(containerName).object(tgtObject).send();
            if(reply.isSuccessful()){
              String etag = reply.getHeader(Header.eTag);
              // The chunk MD5 is computed just before it is compared with the ETag.
              fc.calculateMd5();
              if(ModelUtil.areEqual(etag, fc.getMd5()))
              {
                fc.setTransferred(true);
              }
            }
          }
        }
      }
      
      // Check the account quota
      long bytes = 0;
      // Files not yet transferred are counted in full. Their chunks already on the target are then
      // subtracted. For example, a 100 MiB file in four 25 MiB chunks with two present counts as
      // 50 MiB.
      for (FileInfo info : files)
      {
        // Skip the complete file
        if(!info.isTransferred())
        {
          bytes += info.getLength();
          // A file with a single chunk keeps its full length, because its one chunk is not
          // subtracted.
          if(info.getFileChunks().size()>1)
          {
            for(FileChunk fc: info.getFileChunks())
            {
              if(fc.isTransferred())
              {
                bytes -= fc.getSize();
              }
            }
          }
        }
      }
      
      // The account HEAD reply carries the quota and used bytes in its headers.
      reply = session.head().send();
      if (reply.isSuccessful())
      {
        try
        {
          String quota = reply.getHeader("x-account-meta-quota-bytes"); //$NON-NLS-1$
          String used = reply.getHeader("x-account-bytes-used"); //$NON-NLS-1$
          // Example: a quota of 1000 and 400 used give a capacity of 600, so 700 pending bytes
          // throw.
          long capacity = Long.valueOf(quota) - Long.valueOf(used);
          if (bytes > capacity)
          {
            throw new IOException(TransferMessages.format("TransferControlTask.doPreprocessingOnTarget.noSpaceDetail", bytes, capacity));
          }
        }
        catch (NumberFormatException ignore)
        {
        }
      }
      
      // Reached only when no step threw; the result is true on every path that returns.
      return true;
    }
    catch (Throwable t)
    {
      throw asIOException(t);
    }
  }

  @Override
  public void doPostProcessing(String baseName, List<FileInfo> files, String targetDir) throws IOException, TransferRestartRequest
  {
    IReply reply = null;
    boolean restart = false;
    try
    {
      String containerName = targetDir;
      if (containerName.endsWith("/") )
      {
        containerName = containerName.substring(0, containerName.length() - 1);
      }

      for (FileInfo info : files)
      {
        // Holds the chunks of this file that are not yet confirmed on the target; confirmed ones
        // are removed below.
        Map<String, FileChunk> objectMap = new HashMap<String, FileChunk>();
        for(FileChunk chunk:  info.getFileChunks())
        {
          objectMap.put(chunk.getName(), chunk);
        }
        
        for(FileChunk chunk: info.getFileChunks())
        {
          // Lookup the object, check if it exists
          reply = session.head().container(containerName).object(chunk.getName()).send();
          if(reply.isSuccessful())
          {
            String etag = reply.getHeader(Header.eTag);
            chunk.calculateMd5();
            // If yes, compare the md5 to the chunk
            if(ModelUtil.areEqual(etag, chunk.getMd5()))
            {
              chunk.setTransferred(true);
              objectMap.remove(chunk.getName());
            }
          }        
        }
        
        // An empty map means every chunk of the file was found with a matching MD5.
        if(objectMap.isEmpty())
        {
          // Build the dynamic large object
          if(info.getFileChunks().size() > 1)
          {
            String oName = info.getPath().getFileName().toString();
            // The manifest holds a prefix, for example "backup/data.csv-" for file data.csv in
            // container backup.
            String manifest = containerName + '/' + oName + '-';
            String md5 = info.getMd5();
             
            // The manifest object is written with no body and without encryption; the file's MD5
            // goes in a header.
            reply = session.put().header(Header.dynamicLargeObjectManifest.provide(manifest))
                           .header(Header.dynamicLargeObjectMd5.provide(md5))
                           .container(containerName).object(oName)
                           .encrypt(false)
                           .data((InputStream) null)
                           .send();
            
            if(!reply.isSuccessful())
            {
              // A failed manifest write sets restart but does not stop the loop, so the remaining
              // files are still checked.
              restart = true;
            }
            
            info.setTransferred(true);
          }
         }
        else
        {
          // Some of the file chunks cannot be found on the destination
          restart = true;
        }
      }
      
    }
    catch (Throwable t)
    {
      throw asIOException(t);
    }
    
    // The restart is thrown only after every file is checked, and outside the try, so it reaches
    // the caller as a TransferRestartRequest and is not wrapped in an IOException.
    if(restart)
    {
      throw new TransferRestartRequest();
    }
  }

  @Override
  public InputStream asInputStream(Path path, long offset, long length) throws IOException
  {
    IReply reply = null;
    String oName = path.getFileName().toString();
    // The last path element is the object and its parent's name is the container, e.g.
    // /backup/data.csv.
    String cName = path.getParent().getFileName().toString();
    
    try
    {
      // The whole object is fetched; the range is cut out locally below.
      reply = session.get().container(cName).object(oName).send();
      if (!reply.isSuccessful())
      {
        throw new IOException(TransferMessages.format("OracleStorageCloudService.refused", cName + '/' + oName, reply));
      }
      // Only the length bytes of the object that start at offset are returned. skip may pass over
      // fewer bytes than asked; readByte takes one more and throws EOFException at the end.
      byte[] buf = new byte[(int) length];
      // length is cast to int for the buffer, and readFully throws EOFException when fewer than
      // length bytes follow the offset.
      try (DataInputStream in = new DataInputStream(reply.getData()))
      {
        // Example: with offset 10, skip(9) returning 9 sets skipped to 9, readByte takes the tenth
        // byte, and the loop increment makes 10, ending the loop.
        for (long skipped = 0; skipped < offset; skipped++)
        {
          skipped += in.skip(offset - skipped - 1);
          in.readByte();
        }
        in.readFully(buf);
      }
      return new ByteArrayInputStream(buf);
    }
    catch (Throwable t)
    {
      throw asIOException(t);
    }
  }

  @Override
  public ScriptOutput logExecuteScript(String stage, String script, String scriptFile, String dir)
  {
    // No script runs for this location, so callers get null.
    return null;
  }

  /**
   * An IOException is returned unchanged; any other Throwable becomes the cause of a new
   * IOException.
   */
  private IOException asIOException(Throwable t)
  {
    if (t instanceof IOException)
    {
      return (IOException) t;
    }
    return new IOException(t);
  }

}
