// Stand-in for the object storage client's keep-alive policy
// (oracle.cloudstorage.api.auth.ReAuthOnResponseStatus): sign in again when a reply has the status.
// The folder store's sign-in never runs out, so the session takes it and has nothing to renew.
package oracle.cloudstorage.api.auth;

import oracle.cloudstorage.api.http.Status;

public class ReAuthOnResponseStatus {

    public ReAuthOnResponseStatus(Status status) {
    }
}
