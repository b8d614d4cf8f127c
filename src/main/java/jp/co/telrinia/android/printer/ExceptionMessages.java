/*
 * Every getter takes the same path: it fetches the bundle through getResourceBundle, then reads
 * one key. Nothing is cached in this class, so each message is looked up again on every call.
 */
package jp.co.telrinia.android.printer;

import java.util.ResourceBundle;

/**
 * These getters look up localized exception messages in the bundle
 * "jp.co.telrinia.android.printer.ExceptionMessages" for the default locale. ResourceBundle.getString
 * throws MissingResourceException if a key is absent.
 */
class ExceptionMessages {
	/**
	 * This is the single place that names the bundle; ResourceBundle.getBundle throws
	 * MissingResourceException if no bundle with that base name can be found.
	 */
	static ResourceBundle getResourceBundle() {
		ResourceBundle resourceBundle = ResourceBundle
				.getBundle("jp.co.telrinia.android.printer.ExceptionMessages");
		return resourceBundle;
	}

	static String getPrinterErrorString() {
		String string = getResourceBundle().getString("PrinterError");
		return string;
	}

	static String getInvalidCrcString() {
		String string = getResourceBundle().getString("InvalidCrc");
		return string;
	}

	static String getInvalidPrinterStatusString() {
		String string = getResourceBundle().getString("InvalidPrinterStatus");
		return string;
	}

	static String getPrinterReplyTimeoutString() {
		String string = getResourceBundle().getString("PrinterReplyTimeout");
		return string;
	}

	/**
	 * Used by BluetoothPrinter.connect when a socket exists and the base class still reports a
	 * connection.
	 */
	static String getConnectionAlreadyOpenedString() {
		String string = getResourceBundle().getString("ConnectionAlreadyOpened");
		return string;
	}

	static String getConnectionNotOpenedString() {
		String string = getResourceBundle().getString("ConnectionNotOpened");
		return string;
	}

	/**
	 * Used by BluetoothPrinter.connect when there is no default adapter; the next two getters
	 * cover a disabled adapter and a malformed address.
	 */
	static String getBluetoothNotSupportedString() {
		String string = getResourceBundle().getString("BluetoothNotSupported");
		return string;
	}

	static String getBluetoothNotEnabledString() {
		String string = getResourceBundle().getString("BluetoothNotEnabled");
		return string;
	}

	static String getInvalidBluetoothAddressString() {
		String string = getResourceBundle().getString("InvalidBluetoothAddress");
		return string;
	}

	static String getInvalidHostOrPortString() {
		String string = getResourceBundle().getString("InvalidHostOrPort");
		return string;
	}

	static String getCrcCanNotAddString() {
		String string = getResourceBundle().getString("CrcCanNotAdd");
		return string;
	}
}
