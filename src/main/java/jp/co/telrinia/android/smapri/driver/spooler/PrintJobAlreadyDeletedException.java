/*
 * Thrown by PrintJob.addCommand when a job has reached its progress maximum and has no info file
 * and no data files left, marking it as already deleted.
 */
package jp.co.telrinia.android.smapri.driver.spooler;

/**
 * A class for identifying print jobs that have already been deleted.
 *
 */
public class PrintJobAlreadyDeletedException extends Exception {
    
    private static final long serialVersionUID = -1392474429406050665L;

    public PrintJobAlreadyDeletedException() {
        super();
    }

    public PrintJobAlreadyDeletedException(String message) {
        super(message);
    }

    public PrintJobAlreadyDeletedException(String message, Throwable cause) {
        super(message, cause);
    }

    public PrintJobAlreadyDeletedException(Throwable cause) {
        super(cause);
    }

}
