package jp.co.telrinia.android.smapri.driver.printer;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import jp.co.telrinia.android.printer.Printer;
import jp.co.telrinia.android.printer.PrinterBatteryStatusType;
import jp.co.telrinia.android.printer.PrinterDetailStatusType;
import jp.co.telrinia.android.printer.PrinterErrorException;
import jp.co.telrinia.android.printer.PrinterStatus;
import jp.co.telrinia.android.smapri.driver.AppLog;
import jp.co.telrinia.android.smapri.driver.PrintService;
import jp.co.telrinia.android.smapri.driver.R;
import jp.co.telrinia.android.smapri.driver.spooler.Spooler;
import jp.co.telrinia.android.smapri.driver.spooler.SpoolerStatus;

/**
 * Runs the firmware download: prepare() switches the printer to download mode, then run() sends
 * the file, reboots the printer and can reconnect. Progress and results go out as notifications
 * and broadcasts.
 */
public class RunnableFirmwareDownload implements Runnable {

	/** Context. */
	private Context mContext;

	/** Firmware file. */
	private File mFirmwareFile;

	/** Printer connection object. */
	private PrinterConnection mPrinterConnection;

	/** Reboot mode. */
	private String mRebootMode;

	/** Reconnection flag. */
	private boolean mReconnection;

	/** Spooler. */
	private Spooler mSpooler;

	/** Connected printer object. */
	private Printer mConnectedPrinter;

	/** Last printer status. */
	private PrinterStatus mLastPrinterStatus;

	/** The ASCII code for STX. */
	protected static final byte STX = 0x02;
	/** The ASCII code for ETX. */
	protected static final byte ETX = 0x03;
	/** The ASCII code for EOT. */
	protected static final byte EOT = 0x04;
	/** The ASCII code for ACK. */
	protected static final byte ACK = 0x06;
	/** The ASCII code for NAK. */
	protected static final byte NAK = 0x15;
	/** The ASCII code for ESC. */
	protected static final byte ESC = 0x1B;
	/** The ASCII code for 1. */
	protected static final byte CHARACTER_1 = 0x31;
	/** The ASCII code for A. */
	protected static final byte CHARACTER_A = 0x41;
	/** The ASCII code for D. */
	protected static final byte CHARACTER_D = 0x44;
	/** The ASCII code for L. */
	protected static final byte CHARACTER_L = 0x4C;
	/** The ASCII code for R. */
	protected static final byte CHARACTER_R = 0x52;
	/** The ASCII code for S. */
	protected static final byte CHARACTER_S = 0x53;
	/** The ASCII code for Z. */
	protected static final byte CHARACTER_Z = 0x5A;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            Context.
	 * @param firmwareFile
	 *            Firmware file.
	 * @param printerConnection
	 *            Printer connection object.
	 * @param rebootMode
	 *            Reboot mode.
	 * @param reconnection
	 *            Reconnection flag.
	 * @param spooler
	 *            Spooler.
	 */
	public RunnableFirmwareDownload(Context context, File firmwareFile,
			PrinterConnection printerConnection, String rebootMode,
			boolean reconnection, Spooler spooler) {

		mContext = context;
		mFirmwareFile = firmwareFile;
		mPrinterConnection = printerConnection;
		mRebootMode = rebootMode;
		mReconnection = reconnection;
		mSpooler = spooler;

		mConnectedPrinter = null;
		mLastPrinterStatus = null;
	}

	/**
	 * Gets connected printer object.
	 * 
	 * @return Connected printer object.
	 */
	public Printer getConnectedPrinter() {
		return mConnectedPrinter;
	}

	/**
	 * Gets the last printer status.
	 * 
	 * @return The last printer status.
	 */
	public PrinterStatus getLastPrinterStatus() {
		return mLastPrinterStatus;
	}

	/**
	 * Gets reboot mode.
	 * 
	 * @return Reboot mode.
	 */
	public String getRebootMode() {
		return mRebootMode;
	}

	/**
	 * Gets reconnection flag.
	 * 
	 * @return Whether the printer is reconnected after it has been rebooted.
	 */
	public boolean getReconnection() {
		return mReconnection;
	}

	/**
	 * Make preparations to run this thread.
	 * 
	 * @throws PrinterConnectionException
	 *             Error in printer connection.
	 * @throws PrinterStatusException
	 *             Error caused by printer status.
	 * @throws PrinterErrorException
	 *             Printer error.
	 */
	public void prepare() throws PrinterConnectionException,
			PrinterStatusException, PrinterErrorException {

		// The timeout stays off while connecting and switching modes. The finally block turns it
		// back on even when this method throws.
		mPrinterConnection.setConnectionTimeoutEnabled(false);

		try {
			/**
			 * Connect printer and get printer status.
			 */
			mConnectedPrinter = mPrinterConnection.connect();
			mLastPrinterStatus = mPrinterConnection.getStatus();

			/**
			 * The printer status is suitable for downloading?
			 */
			boolean result = isDownloadable(mLastPrinterStatus);

			// Nothing has been sent to the printer yet, so refusing here leaves it in its normal
			// mode.
			if (result == false) {
				/**
				 * Is not suitable for downloading.
				 */

				StringBuilder sb = new StringBuilder();

				sb.append("The printer is not ready to download firmware.");

				AppLog.w(sb.toString());

				throw new PrinterStatusException(mLastPrinterStatus);
			}

			/**
			 * Send command to switch printer to download mode.
			 */
			switchToDownloadMode();
			AppLog.i("Printer has switched to download mode.");

		} finally {

			mPrinterConnection.setConnectionTimeoutEnabled(true);
		}
	}

	/**
	 * Process firmware download.
	 */
	@Override
	public void run() {

		/**
		 * Sends the broadcast that FW download start.
		 */
		Intent startDownloadIntent = new Intent(
				"jp.co.telrinia.android.smapri.driver.action.STATE_CHANGED_SERVICE");
		// The start broadcast uses 15 and the end broadcast in the finally block uses 16. The
		// finally block makes sure every start is followed by an end.
		startDownloadIntent.putExtra("jp.co.telrinia.android.smapri.driver.action.EXTRA_STATE",
				15);
		mContext.sendBroadcast(startDownloadIntent);

		/**
		 * Create notification.
		 * 
		 * Get NotificationManager object.
		 */
		NotificationManager notificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		/**
		 * Create notification object.
		 */
		Notification notification = PrintService
				.createServiceRunningNotification(mContext, true, null);

		/**
		 * Send notification to notification manager.
		 */
		notificationManager.notify(1, notification);

		/**
		 * Disable the connection timeout.
		 */
		mPrinterConnection.setConnectionTimeoutEnabled(false);

		try {
			/**
			 * Wait for 3 seconds.
			 */
			try {
				AppLog.i("Waiting for 3 seconds...");

				// The catch swallows the interrupt, which also clears the thread's interrupt flag.
				// The download goes on no matter what.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
			}

			try {
				/**
				 * Start to download.
				 */
				startToDownload();

				AppLog.i("Firmware is being downloaded...");

				/**
				 * Execute download firmware.
				 */
				download();

				AppLog.i("Firmware download was complete.", true);

				/**
				 * Execute reboot printer.
				 */

				if (mRebootMode == null) {

					AppLog.i("Rebooting printer...");

				} else {

					AppLog.i("Rebooting printer... (Mode: " + mRebootMode + ")");
				}

				reboot();

				/**
				 * Wait up to 5 seconds for the printer to be disconnected.
				 */

				Printer connectedPrinter = mPrinterConnection
						.getConnectedPrinter();

				// Polls at most 5 times, 1 second apart. If the printer is still connected after
				// about 5 seconds, the connection is closed here.
				for (int i = 0; i < 5 && connectedPrinter != null; i++) {

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}

					connectedPrinter = mPrinterConnection.getConnectedPrinter();
				}

				if (connectedPrinter != null) {

					mPrinterConnection.close();
				}

			} finally {

				// Restores the timeout before the 10-second reboot wait, even when the download or
				// reboot throws.
				mPrinterConnection.setConnectionTimeoutEnabled(true);
			}

			/**
			 * Wait for 10 seconds before reconnecting printer.
			 */
			AppLog.i("Waiting 10 seconds for the printer to be rebooted...");

			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
			}

			/**
			 * Reconnection of the printer.
			 */

			if (mReconnection) {

				try {
					// One retry only. A second PrinterConnectionException reaches the outer catch
					// and produces the failure notification.
					mPrinterConnection.connect();

				} catch (PrinterConnectionException e) {

					mPrinterConnection.connect();
				}

				/**
				 * Get printer status.
				 */
				mLastPrinterStatus = mPrinterConnection.getStatus();

				AppLog.i("Reboot of the printer after firmware download was complete.");

			} else {

				AppLog.i("Reboot of the printer after firmware download was complete without reconnection.");
			}

			/**
			 * Create notification for firmware download complete.
			 */
			String message = mContext
					.getString(R.string.firmware_download_complete);
			notification = PrintService.createFirmwareDownloadCompleteNotification(
					mContext, message);

			/**
			 * Send notification to notification manager.
			 */
			notificationManager.notify(PrintService.NOTIFICATION_ID_FIRMWARE_DOWNLOAD_COMPLETE, notification);

		} catch (Exception e) {
			AppLog.e("Firmware download error.", e);

			/**
			 * Create notification for firmware download failed.
			 */
			String message = mContext
					.getString(R.string.firmware_download_failed);

			String exceptionMessage = e.getMessage();

			// A null message is treated as empty, so no trailing newline is added to the failure
			// text.
			if (exceptionMessage == null) {
				exceptionMessage = "";
			}

			if (exceptionMessage.length() > 0) {
				message += "\n" + e.getMessage();
			}

			notification = PrintService.createFirmwareDownloadCompleteNotification(
					mContext, message);

			/**
			 * Send notification to notification manager.
			 */
			notificationManager.notify(PrintService.NOTIFICATION_ID_FIRMWARE_DOWNLOAD_COMPLETE, notification);

		} finally {

			// Repeats the inner restore so the timeout is also back on when an exception came from
			// before or after the inner try.
			mPrinterConnection.setConnectionTimeoutEnabled(true);

			/**
			 * Recreate service running notification.
			 */
			SpoolerStatus spoolerStatus;

			// With no spooler, the running notification is rebuilt with a null spooler status.
			if (mSpooler == null) {
				spoolerStatus = null;

			} else {
				spoolerStatus = mSpooler.getStatus();
			}

			notification = PrintService.createServiceRunningNotification(
					mContext, false, spoolerStatus);

			notificationManager.notify(1, notification);

			/**
			 * Sends the broadcast that FW download end.
			 */
			Intent endDownloadIntent = new Intent(
					"jp.co.telrinia.android.smapri.driver.action.STATE_CHANGED_SERVICE");
			endDownloadIntent.putExtra("jp.co.telrinia.android.smapri.driver.action.EXTRA_STATE",
					16);
			mContext.sendBroadcast(endDownloadIntent);
		}
	}

	/**
	 * Checks run in order: detail status ONLINE_IDLE, sendable, battery NORMAL, not stopped. The
	 * first check that fails returns false and skips the rest.
	 */
	protected static boolean isDownloadable(PrinterStatus printerStatus) {

		boolean result = false;

		PrinterDetailStatusType detailStatus = printerStatus.getDetailStatus();

		switch (detailStatus) {
		case ONLINE_IDLE:

			result = true;
			break;

		default:
			result = false;
			break;
		}

		if (result) {
			/**
			 * OK
			 */

		} else {
			/**
			 * NG.
			 */

			return result;
		}

		result = printerStatus.isSendable();

		if (result) {
			/**
			 * OK
			 */

		} else {
			/**
			 * NG.
			 */

			return result;
		}

		PrinterBatteryStatusType batteryStatus = printerStatus
				.getBatteryStatus();

		if (batteryStatus == PrinterBatteryStatusType.NORMAL) {
			/**
			 * OK
			 */
			result = true;

		} else {
			/**
			 * NG.
			 */
			result = false;

			return result;
		}

		result = printerStatus.getStopStatus();

		if (result == false) {
			/**
			 * OK
			 */
			result = true;

		} else {
			/**
			 * NG.
			 */
			result = false;

			return result;
		}

		return result;
	}

	/**
	 * Execute a command to switch the printer mode to download mode.
	 * 
	 * @throws PrinterConnectionException
	 *             Error in printer connection.
	 * @throws PrinterErrorException
	 *             Printer error.
	 */
	private void switchToDownloadMode() throws PrinterConnectionException,
			PrinterErrorException {

		/**
		 * Create command data for download mode.
		 */
		byte[] downloadModeSwitchingCommand = new byte[] { ESC, CHARACTER_A,
				ESC, CHARACTER_D, CHARACTER_L, ESC, CHARACTER_Z };

		/**
		 * Transfer command data to the printer.
		 */
		mPrinterConnection.writePrintCommand(downloadModeSwitchingCommand, true);
	}

	/**
	 * Execute a command to start firmware download.
	 * 
	 * @throws PrinterErrorException
	 *             Firmware download unavailable.
	 * @throws PrinterConnectionException
	 *             Connection error.
	 */
	private void startToDownload() throws PrinterErrorException,
			PrinterConnectionException {

		/**
		 * Create command data to start firmware download.
		 */
		byte[] sendData = new byte[] { EOT, CHARACTER_1 };

		/**
		 * Write data and receive response.
		 */
		byte[] recvData = mPrinterConnection.writeData(sendData,
				3, null, -1);

		/**
		 * STX, CHARACTER_1, ETX
		 */
		boolean result = false;

		// The reply must be exactly STX '1' ETX. Any other length or byte closes the connection
		// and throws.
		if (recvData.length == 3) {
			result = true;

		} else {
			result = false;
		}

		if (result && recvData[0] == STX) {
			result = true;

		} else {
			result = false;
		}

		if (result && recvData[1] == CHARACTER_1) {
			result = true;

		} else {
			result = false;
		}

		if (result && recvData[2] == ETX) {
			result = true;

		} else {
			result = false;
		}

		/**
		 * Throw exception.
		 */
		if (result == false) {
			mPrinterConnection.close();

			String message = mContext
					.getString(R.string.failed_to_start_firmware_download);

			String recvDataString = "";

			// The reply is dumped as hex for the message. For example, the bytes 0x02 0x31 give
			// "0231".
			for (int i = 0; i < recvData.length; i++) {
				recvDataString += String.format("%02X", recvData[i]);
			}

			// The string resource is used as the format, with the hex dump as its argument.
			message = String.format(message, recvDataString);

			throw new PrinterErrorException(message);
		}
	}

	/**
	 * Execute a command to download firmware.
	 * 
	 * @throws PrinterErrorException
	 *             Firmware download unavailable.
	 * @throws PrinterConnectionException
	 *             Connection error.
	 * @throws IOException
	 *             Error when reading data.
	 */
	private void download() throws PrinterErrorException,
			PrinterConnectionException, IOException {

		/**
		 * Create command data to start firmware download.
		 */
		byte[] sendData = new byte[] { STX };

		/**
		 * Write data and receive response.
		 */
		byte[] recvData = mPrinterConnection.writeData(sendData, -1,
				null, -1);

		/**
		 * No response is expected.
		 */
		boolean result = false;

		// The opening STX must get no reply at all; either null or empty counts.
		if (recvData == null || recvData.length == 0) {
			result = true;

		} else {
			result = false;
		}

		/**
		 * Throw exception.
		 */
		if (result == false) {
			mPrinterConnection.close();

			String message = mContext
					.getString(R.string.failed_to_download_firmware);

			String recvDataString = "";

			// Only reached when recvData is not empty, so it is never null here.
			for (int i = 0; i < recvData.length; i++) {
				recvDataString += String.format("%02X", recvData[i]);
			}

			message = String.format(message, recvDataString);

			throw new PrinterErrorException(message);
		}

		/**
		 * Create buffered stream.
		 */
		BufferedInputStream bis = new BufferedInputStream(
				new FileInputStream(mFirmwareFile));

		try {
			/**
			 * Send the firmware file in blocks of 32 KB.
			 */
			byte[] buffer = new byte[1024 * 32];

			/**
			 * Read buffer.
			 */
			int length = bis.read(buffer);

			// read() returns -1 at end of file, which ends the loop. An empty file sends no
			// blocks, only STX and then ETX.
			while (length > 0) {

				/**
				 * Create send data.
				 */
				if (length == buffer.length) {
					/**
					 * Use input buffer.
					 */
					sendData = buffer;

				} else {
					/**
					 * Create data.
					 */
					sendData = new byte[length];

					System.arraycopy(buffer, 0, sendData, 0, length);
				}

				/**
				 * Write data and receive response.
				 */
				recvData = mPrinterConnection.writeData(sendData, -1, null, -1);

				if (recvData == null || recvData.length == 0) {
					/**
					 * OK
					 */

				} else {
					/**
					 * NG
					 */
					mPrinterConnection.close();

					String message = mContext
							.getString(R.string.failed_to_download_firmware);

					String recvDataString = "";

					for (int i = 0; i < recvData.length; i++) {
						recvDataString += String.format("%02X", recvData[i]);
					}

					message = String.format(message, recvDataString);

					throw new PrinterErrorException(message);
				}

				/**
				 * Sleep
				 */
				try {
					// Pauses 50 ms after each block. With 32 KB blocks, a 1 MB file adds about 1.6
					// seconds.
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}

				/**
				 * Read buffer.
				 */
				length = bis.read(buffer);
			}

		} finally {

			try {
				/**
				 * Close buffered stream.
				 */
				bis.close();
			} catch (IOException e) {
			}
		}

		/**
		 * Send ETX.
		 */
		recvData = mPrinterConnection
				.writeData(new byte[] { ETX }, 1, null, 100000);

		/**
		 * ACK
		 */
		result = false;

		// After ETX the printer must answer with exactly one ACK byte.
		if (recvData.length == 1) {

			if (recvData[0] == ACK) {
				result = true;

			} else {
				result = false;
			}

		} else {
			result = false;
		}

		/**
		 * Throw exception.
		 */
		if (result == false) {
			mPrinterConnection.close();

			String message = mContext
					.getString(R.string.failed_to_download_firmware);

			String recvDataString = "";

			for (int i = 0; i < recvData.length; i++) {
				recvDataString += String.format("%02X", recvData[i]);
			}

			message = String.format(message, recvDataString);

			throw new PrinterErrorException(message);
		}
	}

	/**
	 * Execute a command to reboot printer.
	 * 
	 * @throws PrinterErrorException
	 *             Rebooting unavailable.
	 * @throws PrinterConnectionException
	 *             Connection error.
	 */
	private void reboot() throws PrinterErrorException,
			PrinterConnectionException {

		/**
		 * Convert string to bytes.
		 */
		byte[] rebootModeBytes;

		try {
			if (mRebootMode == null) {
				// A null mode sends no mode bytes, giving the 9-byte command STX ESC A ESC R S ESC
				// Z ETX.
				rebootModeBytes = new byte[0];
			} else {
				rebootModeBytes = mRebootMode.getBytes("US-ASCII");
			}

		} catch (UnsupportedEncodingException e) {

			String message = mContext.getString(R.string.invalid_reboot_mode);
			message = String.format(message, mRebootMode);

			throw new PrinterErrorException(message);
		}

		int rebootModeLength = rebootModeBytes.length;

		/**
		 * Create reboot commands.
		 */
		byte[] rebootCommands = new byte[9 + rebootModeLength];

		rebootCommands[0] = STX;
		rebootCommands[1] = ESC;
		rebootCommands[2] = CHARACTER_A;
		rebootCommands[3] = ESC;
		rebootCommands[4] = CHARACTER_R;
		rebootCommands[5] = CHARACTER_S;

		if (rebootModeLength > 0) {

			System.arraycopy(rebootModeBytes, 0, rebootCommands, 6,
					rebootModeLength);
		}

		rebootCommands[6 + rebootModeLength] = ESC;
		rebootCommands[7 + rebootModeLength] = CHARACTER_Z;
		rebootCommands[8 + rebootModeLength] = ETX;

		/**
		 * Write data and receive response.
		 */
		byte[] recvData = mPrinterConnection.writeData(rebootCommands, -1,
				new byte[] { ETX }, -1);

		/**
		 * ACK, STX, Reboot mode, ETX
		 */
		boolean result = false;
		// The leading ACK is optional. pos moves past it so the rest of the reply is checked at
		// the same offsets either way.
		int pos = 0;

		if (recvData.length > 0) {

			if (recvData[0] == ACK) {

				pos = 1;
			}
		}

		// The expected reply is STX, the mode bytes, then ETX. For "AB" that is 4 bytes, or 5 with
		// the leading ACK.
		int recvDataLength = pos + 2 + rebootModeLength;

		if (recvData.length == recvDataLength) {
			result = true;

		} else {
			result = false;
		}

		// The && keeps the indexing below from running once the length check has failed, so it
		// cannot go out of bounds.
		if (result && recvData[pos + 0] == STX) {
			result = true;

		} else {
			result = false;
		}

		for (int i = 0; i < rebootModeLength; i++) {

			if (result && recvData[pos + 1 + i] == rebootModeBytes[i]) {
				result = true;

			} else {
				result = false;
			}
		}

		if (result && recvData[pos + 1 + rebootModeLength] == ETX) {
			result = true;

		} else {
			result = false;
		}

		/**
		 * Throw exception.
		 */
		if (result == false) {
			mPrinterConnection.close();

			String message = mContext
					.getString(R.string.failed_to_reboot_printer);

			String recvDataString = "";

			for (int i = 0; i < recvData.length; i++) {
				recvDataString += String.format("%02X", recvData[i]);
			}

			message = String.format(message, recvDataString);

			throw new PrinterErrorException(message);
		}
	}
}
