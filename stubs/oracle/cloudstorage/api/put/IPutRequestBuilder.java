// Stand-in for the object storage client's PUT request builder (oracle.cloudstorage.api.put.IPutRequestBuilder).
package oracle.cloudstorage.api.put;

import java.io.InputStream;

import oracle.cloudstorage.api.header.Header;

public interface IPutRequestBuilder {

    IPutRequestBuilder header(Header.Value header);

    IPutRequestBuilder container(String container);

    IPutRequestBuilder object(String object);

    IPutRequestBuilder encrypt(boolean encrypt);

    /** Read to its end and closed by send(); null stores an empty object. */
    IPutRequestBuilder data(InputStream data);

    /** Without an object this creates the container. */
    IPutObjectReply send();
}
