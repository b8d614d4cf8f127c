package jp.co.telrinia.android.smapri.driver.spooler;

/**
 * It is a class to indicate that there is still a print job.
 *
 */
public class PrintJobRemainingException extends Exception {

    private static final long serialVersionUID = 2742336369642994541L;
    
    /**
     * Adds no fields of its own. Every constructor only passes its message and cause on to
     * Exception.
     */
    public PrintJobRemainingException() {
        super();
    }

    public PrintJobRemainingException(String message) {
        super(message);
    }

    public PrintJobRemainingException(String message, Throwable cause) {
        super(message, cause);
    }

    public PrintJobRemainingException(Throwable cause) {
        super(cause);
    }

}
