// Stand-in for the object storage client's HEAD request builder (oracle.cloudstorage.api.head.IHeadRequestBuilder).
package oracle.cloudstorage.api.head;

import oracle.cloudstorage.api.IReply;

public interface IHeadRequestBuilder {

    IHeadRequestBuilder container(String container);

    IHeadRequestBuilder object(String object);

    /** Without a container this is the account HEAD. */
    IReply send();
}
