package jp.co.telrinia.android.printer;

/**
 * This class indicates the printing has finished abnormally.
 */
public class PrinterErrorException extends Exception {
	//--------------------------------------------------------------------------------------------------------------
	//@name Serial version uid
	//--------------------------------------------------------------------------------------------------------------
	private static final long serialVersionUID = 1840655007872664450L;


	//--------------------------------------------------------------------------------------------------------------
	// @name Constructors
	//--------------------------------------------------------------------------------------------------------------
	/**
	 * Constructor.
	 */
	public PrinterErrorException() {
		// This uses the library's generic printer error text; Printer throws this form when the
		// printer answers NAK to a print or cancel command.
		super(ExceptionMessages.getPrinterErrorString());
	}

	/**
	 * Constructor.
	 * @param detailMessage the message to describe details
	 */
	public PrinterErrorException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * Constructor.
	 * @param detailMessage the message to describe details
	 * @param throwable the original exception which is the relevant
	 */
	public PrinterErrorException(String detailMessage, Throwable throwable) {
		// The cause is kept so stack traces show the underlying failure.
		super(detailMessage, throwable);
	}

	/**
	 * Constructor.
	 * @param throwable the original exception which is the relevant
	 */
	public PrinterErrorException(Throwable throwable) {
		super(throwable);
	}
}
