package jp.co.telrinia.android.printer;

/**
 * This enumeration represents the buffer status of the printer.
 */
public enum PrinterBufferStatusType {
	/** Normal (Data can be sent.) */
	NORMAL,

	/** Near full (Printer is busy.) */
	NEAR_FULL,

	/** Full (Data does not send.) */
	FULL
}
