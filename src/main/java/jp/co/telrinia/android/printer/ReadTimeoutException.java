package jp.co.telrinia.android.printer;

/**
 * This is the exception class when the read timeout occurs.
 *
 */
public class ReadTimeoutException extends Exception {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 7208731337961367182L;

	/**
	 * Constructor
	 */
	public ReadTimeoutException() {

		super();
	}

	/**
	 * Constructor
	 * @param detailMessage detailMessage
	 */
	public ReadTimeoutException(String detailMessage) {

		super(detailMessage);
	}

	/**
	 * Constructor
	 * @param detailMessage detailMessage
	 * @param throwable Exception
	 */
	public ReadTimeoutException(String detailMessage, Throwable throwable) {

		// The cause is kept and returned by getCause(), so the failure that led to the timeout
		// stays available to callers.
		super(detailMessage, throwable);
	}

	/**
	 * Constructor
	 * @param throwable Exception
	 */
	public ReadTimeoutException(Throwable throwable) {

		super(throwable);
	}
}
