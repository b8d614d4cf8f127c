package jp.co.telrinia.android.smapri.driver.printer;

import jp.co.telrinia.android.printer.PrinterStatus;

/**
 * Carries the printer status that made an operation refuse to go on; prepare() throws it with the
 * status that failed isDownloadable().
 */
public class PrinterStatusException extends Exception {

	/**
	 * Serial version.
	 */
	private static final long serialVersionUID = 3576250429935732320L;

	/** Printer status. */
	private PrinterStatus mPrinterStatus;

	/**
	 * Constructor.
	 * 
	 * @param printerStatus
	 *            Printer status.
	 */
	public PrinterStatusException(PrinterStatus printerStatus) {
		super();

		// Stored as given; the exception does not check it, so getPrinterStatus() may return null.
		mPrinterStatus = printerStatus;
	}

	/**
	 * Constructor.
	 * 
	 * @param printerStatus
	 *            Printer status.
	 * @param detailMessage
	 *            Detail message.
	 */
	public PrinterStatusException(PrinterStatus printerStatus,
			String detailMessage) {
		super(detailMessage);

		mPrinterStatus = printerStatus;
	}

	/**
	 * Constructor.
	 * 
	 * @param printerStatus
	 *            Printer status.
	 * @param detailMessage
	 *            Detail message.
	 * @param throwable
	 *            Source throwable.
	 */
	public PrinterStatusException(PrinterStatus printerStatus,
			String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);

		mPrinterStatus = printerStatus;
	}

	/**
	 * Constructor.
	 * 
	 * @param printerStatus
	 *            Printer status.
	 * @param throwable
	 *            Source throwable.
	 */
	public PrinterStatusException(PrinterStatus printerStatus,
			Throwable throwable) {
		super(throwable);

		mPrinterStatus = printerStatus;
	}

	/**
	 * Gets the printer status that caused the error.
	 * 
	 * @return Printer status that caused the error.
	 */
	public PrinterStatus getPrinterStatus() {
		return mPrinterStatus;
	}
}
