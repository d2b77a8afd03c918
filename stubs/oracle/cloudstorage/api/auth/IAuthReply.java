// Stand-in for the object storage client's sign-in reply (oracle.cloudstorage.api.auth.IAuthReply).
package oracle.cloudstorage.api.auth;

import oracle.cloudstorage.api.IReply;

public interface IAuthReply extends IReply {

    /** Status code and reason, e.g. "401 Unauthorized". */
    String getMessage();
}
