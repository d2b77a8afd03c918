// Stand-in for the object storage client's GET request builder (oracle.cloudstorage.api.get.IGetRequestBuilder).
package oracle.cloudstorage.api.get;

import oracle.cloudstorage.api.IReply;

public interface IGetRequestBuilder {

    IGetRequestBuilder container(String container);

    IGetRequestBuilder object(String object);

    /** A container GET answers an IGetContainerReply; an object GET carries the data. */
    IReply send();
}
