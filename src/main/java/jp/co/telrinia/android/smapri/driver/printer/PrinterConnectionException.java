package jp.co.telrinia.android.smapri.driver.printer;

import android.content.Context;

import jp.co.telrinia.android.smapri.driver.R;

/**
 * Carries the connection state and cause with the failure, so callers can branch on them instead
 * of parsing the message.
 */
public class PrinterConnectionException extends Exception {

	/**
	 * Serial version.
	 */
	private static final long serialVersionUID = 1L;

	/** Connection state. */
	private PrinterConnection.CONNECTION_STATE_ENUM mState = PrinterConnection.CONNECTION_STATE_ENUM.STATE_CLOSED;

	/** Connection cause. */
	private PrinterConnection.CONNECTION_CAUSE_ENUM mCause = PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_NONE;

	/**
	 * Constructor.
	 * 
	 * @param state
	 *            Connection state.
	 * @param cause
	 *            Connection cause.
	 * @param detailMessage
	 *            Detailed message.
	 */
	public PrinterConnectionException(PrinterConnection.CONNECTION_STATE_ENUM state,
			PrinterConnection.CONNECTION_CAUSE_ENUM cause, String detailMessage) {
		super(detailMessage);

		mState = state;
		mCause = cause;
	}

	/**
	 * Constructor.
	 * 
	 * @param state
	 *            Connection state.
	 * @param cause
	 *            Connection cause.
	 * @param detailMessage
	 *            Detailed message.
	 * @param throwable
	 *            Source throwable.
	 */
	public PrinterConnectionException(PrinterConnection.CONNECTION_STATE_ENUM state,
			PrinterConnection.CONNECTION_CAUSE_ENUM cause, String detailMessage,
			Throwable throwable) {
		super(detailMessage, throwable);

		mState = state;
		mCause = cause;
	}

	/**
	 * Gets the connection state.
	 * 
	 * @return Connection state.
	 */
	public PrinterConnection.CONNECTION_STATE_ENUM getConnectionState() {
		return mState;
	}

	/**
	 * Gets the connection cause.
	 * 
	 * @return Connection cause.
	 */
	public PrinterConnection.CONNECTION_CAUSE_ENUM getConnectionCause() {
		return mCause;
	}

	/**
	 * Gets the message describing the cause.
	 * 
	 * @param context
	 *            Context.
	 * @param cause
	 *            Cause.
	 * @return Message describing the cause.
	 */
	public static String getCauseMessage(Context context,
			PrinterConnection.CONNECTION_CAUSE_ENUM cause) {

		String result = null;

		// A null cause throws NullPointerException here, because Java switches on enums call
		// ordinal().
		switch (cause) {
		case CAUSE_ALREADY_CONNECTED:
			/**
			 * Already connected.
			 */
			result = context.getString(R.string.printer_already_connected);
			break;

		case CAUSE_BLUETOOTH_UNSUPPORTED:
			/**
			 * Bluetooth is unsupported.
			 */
			result = context.getString(R.string.bluetooth_unsupported);
			break;

		case CAUSE_WIFI_UNSUPPORTED:
			/**
			 * WIFI is unsupported.
			 */
			result = context.getString(R.string.wifi_unsupported);
			break;

		case CAUSE_FAILED_TO_ENABLE_BLUETOOTH:
			/**
			 * Failed to enable Bluetooth.
			 */
			result = context.getString(R.string.failed_to_enable_bluetooth);
			break;

		case CAUSE_FAILED_TO_ENABLE_WIFI:
			/**
			 * Failed to enable WIFI.
			 */
			result = context.getString(R.string.failed_to_enable_wifi);
			break;

		case CAUSE_BLUETOOTH_NOT_ENABLED:
			/**
			 * Bluetooth is not enabled.
			 */
			result = context.getString(R.string.bluetooth_not_enabled);
			break;

		case CAUSE_WIFI_NOT_ENABLED:
			/**
			 * WIFI is not enabled.
			 */
			result = context.getString(R.string.wifi_not_enabled);
			break;

		case CAUSE_FAILED_TO_DISABLE_BLUETOOTH:
			/**
			 * Failed to disable Bluetooth.
			 */
			result = context.getString(R.string.failed_to_disable_bluetooth);
			break;

		case CAUSE_FAILED_TO_DISABLE_WIFI:
			/**
			 * Failed to disable WIFI.
			 */
			result = context.getString(R.string.failed_to_disable_wifi);
			break;

		case CAUSE_TARGET_NOT_SET:
			/**
			 * Target not set.
			 */
			result = context.getString(R.string.target_not_set);
			break;

		case CAUSE_TARGET_BLUETOOTH_DEVICE_NOT_BONDED:
			/**
			 * Target Bluetooth device not bonded.
			 */
			result = context
					.getString(R.string.target_bluetooth_device_not_bonded);
			break;

		case CAUSE_FAILED_TO_CONNECT:
			/**
			 * Failed to connect.
			 */
			result = context.getString(R.string.failed_to_connect);
			break;

		// Shares the failed-to-connect text, so the user cannot tell this cause apart from
		// CAUSE_FAILED_TO_CONNECT.
		case CAUSE_DONT_INIT_THREAD:
			/**
			 * Failed to do thread initialize.
			 */
			result = context.getString(R.string.failed_to_connect);
			break;

		case CAUSE_NOT_CONNECTED:
			/**
			 * Not connected.
			 */
			result = context.getString(R.string.not_connected);
			break;

		case CAUSE_FAILED_TO_WRITE:
			/**
			 * Failed to write data.
			 */
			result = context.getString(R.string.failed_to_write);
			break;

		case CAUSE_NO_PRINTER_RESPONSE:
			/**
			 * No printer response.
			 */
			result = context.getString(R.string.no_printer_response);
			break;

		case CAUSE_LOST_CONNECTION:
			/**
			 * Lost connection.
			 */
			result = context.getString(R.string.lost_connection);
			break;

		// CAUSE_NONE and any cause without its own case fall back to the not-connected text, so
		// the result is never null.
		default:
			result = context.getString(R.string.not_connected);
			break;
		}

		return result;
	}
}
