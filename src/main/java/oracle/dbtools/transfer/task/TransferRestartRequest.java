package oracle.dbtools.transfer.task;

/**
 * Thrown by a target that found data missing or wrong after a transfer: what is not yet
 * transferred is to be sent again.
 */
public class TransferRestartRequest extends Exception {

    public TransferRestartRequest() {
    }

    private static final long serialVersionUID = 1;
}
