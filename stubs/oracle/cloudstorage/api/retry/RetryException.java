// Stand-in for the object storage client's give-up exception (oracle.cloudstorage.api.retry.RetryException);
// the folder store throws it when the folder can't be read or written.
package oracle.cloudstorage.api.retry;

public class RetryException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RetryException(Throwable cause) {
        super(cause);
    }
}
