// Stand-in for the object storage client's sign-in request builder (package oracle.cloudstorage.api.auth).
package oracle.cloudstorage.api.auth;

public interface IAuthRequestBuilder {

    IAuthRequestBuilder keepAlive(ReAuthOnResponseStatus keepAlive);

    /** The service URL; in the stand-in a file: URL naming the store's folder. */
    IAuthRequestBuilder url(String url);

    IAuthRequestBuilder user(String service, String identityDomain, String user);

    IAuthRequestBuilder password(String password);

    IAuthReply send() throws InterruptedException;
}
