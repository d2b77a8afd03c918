// Stand-in for the object storage client's container listing reply
// (oracle.cloudstorage.api.get.IGetContainerReply).
package oracle.cloudstorage.api.get;

import java.util.Set;

import oracle.cloudstorage.api.IReply;

public interface IGetContainerReply extends IReply {

    /** The names of the container's objects, in name order. */
    Set<String> getObjectIds();
}
