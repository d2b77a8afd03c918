// Stand-in for the object storage client's reply interface (oracle.cloudstorage.api.IReply).
package oracle.cloudstorage.api;

import java.io.InputStream;

import oracle.cloudstorage.api.header.Header;

public interface IReply {

    boolean isSuccessful();

    String getHeader(Header header);

    /** Header names are matched without regard to case. */
    String getHeader(String name);

    /** The body of an object GET; null for other requests. */
    InputStream getData();
}
