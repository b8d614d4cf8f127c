package jp.co.telrinia.android.printer;

/**
 * This enumeration represents the status return format of the printer.
 */
public enum PrinterProtocolType {
	/** Status3 */
	STATUS_3,

	/** Status3 Lapin */
	STATUS_3_LAPIN,

	/** Status4 */
	STATUS_4
}
