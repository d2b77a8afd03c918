/*
 * Checked exception for background task failures, built from a cause, a message, or both.
 */
package oracle.dbtools.raptor.backgroundTask;

public class TaskException extends Exception {
    public TaskException(Throwable cause) {
        super(cause);
    }
    
    public TaskException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public TaskException(String message) {
        super(message);
    }
    
    private static final long serialVersionUID = 1;
}
