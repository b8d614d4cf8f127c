package jp.co.telrinia.android.printer;

/**
 * This enumeration represents the interface type to communicate to the printer.
 */
public enum PrinterInterfaceType {
	/** Bluetooth. */
	BLUETOOTH,

	/** TCP/IP */
	TCP_IP
}
