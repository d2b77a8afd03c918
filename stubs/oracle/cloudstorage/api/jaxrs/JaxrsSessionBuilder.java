// Stand-in for the object storage client's session builder (oracle.cloudstorage.api.jaxrs.JaxrsSessionBuilder):
// its sessions keep the store in the local folder that the service URL (a file: URL) names.
package oracle.cloudstorage.api.jaxrs;

import oracle.cloudstorage.api.ISession;

public class JaxrsSessionBuilder {

    public ISession session() {
        return new FolderSession();
    }
}
