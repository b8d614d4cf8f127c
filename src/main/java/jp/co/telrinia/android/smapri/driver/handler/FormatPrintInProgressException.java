/*
 * A checked exception that carries only a message and/or a cause through the four standard
 * Exception constructors, with no added fields or behavior.
 */
package jp.co.telrinia.android.smapri.driver.handler;

public class FormatPrintInProgressException extends Exception {
	private static final long serialVersionUID = -1878284134641781314L;
	
	public FormatPrintInProgressException() {
		super();
	}
	
	public FormatPrintInProgressException(String message) {
		super(message);
	}
	
	public FormatPrintInProgressException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public FormatPrintInProgressException(Throwable cause) {
		super(cause);
	}

}
