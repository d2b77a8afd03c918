// Stand-in for the object storage client's PUT reply (oracle.cloudstorage.api.put.IPutObjectReply).
package oracle.cloudstorage.api.put;

import oracle.cloudstorage.api.IReply;

public interface IPutObjectReply extends IReply {
}
