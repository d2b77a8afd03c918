// Stand-in for the object storage client's session interface (oracle.cloudstorage.api.ISession);
// the working session is jaxrs.FolderSession, which keeps the store in a local folder.
package oracle.cloudstorage.api;

import oracle.cloudstorage.api.auth.IAuthRequestBuilder;
import oracle.cloudstorage.api.get.IGetRequestBuilder;
import oracle.cloudstorage.api.head.IHeadRequestBuilder;
import oracle.cloudstorage.api.put.IPutRequestBuilder;

public interface ISession {

    IAuthRequestBuilder auth();

    IPutRequestBuilder put();

    IGetRequestBuilder get();

    IHeadRequestBuilder head();

    /** Ends the session; later requests answer 401. */
    void close();
}
