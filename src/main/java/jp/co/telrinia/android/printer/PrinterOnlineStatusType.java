package jp.co.telrinia.android.printer;

/**
 * This enumeration represents the online status of the printer.
 */
public enum PrinterOnlineStatusType {
	/** Offline (Stop the printing.) */
	OFFLINE,

	/** Online (Printer is ready to print.) */
	ONLINE,

	/** Error (Printer is in error. Data can be sent if an error is resolved at once.) */
	ERROR
}
