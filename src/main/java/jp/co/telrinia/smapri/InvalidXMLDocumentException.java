/*
 * Checked exception whose four constructors pass a message, a cause, both or neither straight to
 * Exception, so callers must catch or declare it.
 */
package jp.co.telrinia.smapri;

public class InvalidXMLDocumentException extends Exception {

	private static final long serialVersionUID = -8958474044970833798L;

	public InvalidXMLDocumentException() {
		super();
	}

	public InvalidXMLDocumentException(String detailMessage) {
		super(detailMessage);
	}

	public InvalidXMLDocumentException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public InvalidXMLDocumentException(Throwable throwable) {
		super(throwable);
	}

}
