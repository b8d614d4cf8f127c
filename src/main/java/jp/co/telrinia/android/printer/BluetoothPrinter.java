/*
 * Connects to a printer over an RFCOMM Bluetooth socket and hands that socket's streams to the
 * Printer base class. connect checks the adapter and the address, calls prepareToConnect, then
 * opens the socket. An optional timer closes the socket if connecting takes too long. Only after a
 * successful connect is the socket stored and startReceive called. close drops the socket and then
 * runs the base close. isConnected, getName and both stream getters read mBluetoothSocket, which
 * is non-null only between a successful connect and close.
 */
package jp.co.telrinia.android.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Bluetoothを介してプリンタと通信するクラス。
 */
public class BluetoothPrinter extends Printer {
	/**
	 * Service record UUID passed for both the secure and the insecure RFCOMM socket.
	 */
	private static final UUID BLUETOOTH_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private String mAddress;
	/**
	 * Set only after a connect that neither failed nor timed out; null means not connected.
	 */
	private BluetoothSocket mBluetoothSocket;
	/**
	 * Milliseconds; any negative value, such as the -1 set by the first constructor, means connect
	 * waits without a timer.
	 */
	private int mConnectionTimeout;
	private boolean mInsecureConnection;

	/**
	 * Bluetoothで接続するプリンタと通信するための {@link BluetoothPrinter} を生成する。
	 * なお、接続時のタイムアウト時間は制限されない。
	 * 
	 * @param address
	 *            Bluetooth製品のMACアドレス。
	 * @param protocol
	 *            {@link PrinterProtocolType}
	 * @param crcEnabled
	 *            出力にCRCを計算し付与する場合は {@code true} 。それ以外の場合は
	 *            {@code false} 。
	 */
	public BluetoothPrinter(String address, PrinterProtocolType protocol,
			boolean crcEnabled) {
		super(protocol, PrinterInterfaceType.BLUETOOTH, crcEnabled);

		mAddress = address;
		mConnectionTimeout = -1;
		mInsecureConnection = false;		
		mBluetoothSocket = null;
	}

	/**
	 * Bluetoothで接続するプリンタと通信するための {@link BluetoothPrinter} を生成する。
	 * 
	 * @param address
	 *            Bluetooth製品のMACアドレス。
	 * @param protocol
	 *            {@link PrinterProtocolType}
	 * @param crcEnabled
	 *            出力にCRCを計算し付与する場合は {@code true} 。それ以外の場合は
	 *            {@code false} 。
	 * @param connectionTimeout
	 *            接続時のタイムアウト時間。単位はミリ秒。負の値の場合は制限しない。
	 */
	public BluetoothPrinter(String address, PrinterProtocolType protocol,
			boolean crcEnabled, int connectionTimeout) {
		super(protocol, PrinterInterfaceType.BLUETOOTH, crcEnabled);

		mAddress = address;
		mConnectionTimeout = connectionTimeout;
		mInsecureConnection = false;		
		mBluetoothSocket = null;
	}

	/**
	 * Bluetoothで接続するプリンタと通信するための {@link BluetoothPrinter} を生成する。
	 * 
	 * @param address
	 *            Bluetooth製品のMACアドレス。
	 * @param protocol
	 *            {@link PrinterProtocolType}
	 * @param crcEnabled
	 *            出力にCRCを計算し付与する場合は {@code true} 。それ以外の場合は
	 *            {@code false} 。
	 * @param connectionTimeout
	 *            接続時のタイムアウト時間。単位はミリ秒。負の値の場合は制限しない。
	 * @param insecureConnection
	 *            安全でない接続を使用する場合は {@code true}。それ以外の場合は
	 *            {@code false}。
	 */
	public BluetoothPrinter(String address, PrinterProtocolType protocol,
			boolean crcEnabled, int connectionTimeout,
			boolean insecureConnection) {
		super(protocol, PrinterInterfaceType.BLUETOOTH, crcEnabled);

		mAddress = address;
		mConnectionTimeout = connectionTimeout;
		mInsecureConnection = insecureConnection;		
		mBluetoothSocket = null;
	}

	@Override
	public synchronized boolean isConnected() {
		boolean value = true;

		// mBluetoothSocket=null:未接続
		value = value && (mBluetoothSocket != null);
		// 親クラスの接続状態も確認する
		value = value && (super.isConnected());

		return value;
	}

	@Override
	public synchronized void connect() throws IOException {
		if (mBluetoothSocket != null) {
			// A socket the base class still reports as connected counts as an open connection;
			// otherwise the stale socket is closed and a fresh one is built.
			if (super.isConnected()) {
				throw new IOException(
						ExceptionMessages.getConnectionAlreadyOpenedString());
			}

			if (mBluetoothSocket != null) {
				// 再接続時は古いソケットを閉じ、新しくソケットを生成する
				close();
			}
		}

		BluetoothAdapter bluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();

		if (bluetoothAdapter == null) {
			throw new IOException(
					ExceptionMessages.getBluetoothNotSupportedString());
		}
		if (!bluetoothAdapter.isEnabled()) {
			throw new IOException(
					ExceptionMessages.getBluetoothNotEnabledString());
		}

		// The address format is checked before prepareToConnect, so a malformed address fails
		// before the base class is prepared.
		boolean checkResult = BluetoothAdapter.checkBluetoothAddress(mAddress);
		if (checkResult != true) {
			throw new IOException(
					ExceptionMessages.getInvalidBluetoothAddressString());
		}

		prepareToConnect();
		
		// BluetoothSocketを生成
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mAddress);
		BluetoothSocket bluetoothSocket;
		if (mInsecureConnection) {
			bluetoothSocket = device
					.createInsecureRfcommSocketToServiceRecord(BLUETOOTH_UUID);
		} else {
			bluetoothSocket = device
					.createRfcommSocketToServiceRecord(BLUETOOTH_UUID);
		}

		// 必要ならタイムアウトを設定
		ConnectionTimeoutTimerTask task = new ConnectionTimeoutTimerTask(
				bluetoothSocket);
		Timer connectionTimeoutTimer;
		// A timeout of 0 still schedules the task, which then closes the socket with no delay.
		if (mConnectionTimeout < 0) {
			connectionTimeoutTimer = null;
		} else {
			// Daemon timer thread, so a pending timer does not keep the JVM alive.
			connectionTimeoutTimer = new Timer(true);
			connectionTimeoutTimer.schedule(task, mConnectionTimeout);
		}

		// 接続
		try {
			bluetoothSocket.connect();
		} catch (IOException e) {
			// 接続に失敗したソケットは保持しないため、ここで閉じる
			try {
				// Closed here because a failed socket is never stored in mBluetoothSocket; the
				// original exception is rethrown afterwards.
				bluetoothSocket.close();
			} catch (IOException closeException) {
				closeException.printStackTrace();
			}
			throw e;
		} finally {
			if (connectionTimeoutTimer != null) {
				// Runs on success and failure alike; cancelling the task clears its socket
				// reference, so a late run cannot close a socket that is about to be kept.
				task.cancel();
				connectionTimeoutTimer.cancel();
			}
		}

		// Covers the case where the timer closed the socket after connect returned but before the
		// finally block cancelled it; that closed socket is not kept.
		if (task.isSocketClosed() == true) {
			throw new ConnectException("Connection timeout.");
		} else {
			mBluetoothSocket = bluetoothSocket;
		}

		// Runs after mBluetoothSocket is set, so from here getInputStream and getOutputStream
		// return the new socket's streams.
		startReceive();
	}

	@Override
	public synchronized void close() {
		// With no socket nothing happens, and super.close is not called either.
		if (mBluetoothSocket != null) {
			try {
				mBluetoothSocket.close();
			} catch (IOException e) {
				// A close error is only printed; the socket reference is dropped regardless.
				e.printStackTrace();
			}

			mBluetoothSocket = null;

			super.close();
		}
	}

	/**
	 * Bluetooth製品のMACアドレスを返す。
	 * 
	 * @return MACアドレス。
	 */
	public synchronized String getAddress() {
		return mAddress;
	}

	/**
	 * 接続中のBluetooth製品の名称を返す。
	 * 
	 * @return Bluetooth製品の名称。未接続の場合は {@code null}。
	 */
	public synchronized String getName() {
		BluetoothDevice device;

		// Returns null when not connected.
		if (mBluetoothSocket == null) {
			device = null;
		} else {
			device = mBluetoothSocket.getRemoteDevice();
		}

		String value;

		if (device == null) {
			value = null;
		} else {
			value = device.getName();
		}

		return value;
	}

	/**
	 * 安全でない接続を使用するかを返す。
	 * 
	 * @return {@code true} if insecure connection is specified; {@code false}
	 *         otherwise.
	 */
	public synchronized boolean isInsecureConnection() {
		return mInsecureConnection;
	}

	@Override
	public String toString() {
		// Goes through the synchronized getter, so toString briefly takes this object's lock.
		String address = getAddress();
		PrinterProtocolType protocol = getProtocol();
		boolean crc = isCrcEnabled();

		String value;

		value = this.getClass().getSimpleName();
		value += " [";

		value += "Address:" + address;
		value += ", ";

		value += "Protocol:" + protocol.toString();
		value += ", ";

		value += "CrcEnabled:" + Boolean.toString(crc);

		value += "]";

		return value;
	}

	@Override
	protected InputStream getInputStream() throws IOException {
		InputStream value;

		// Returns null rather than throwing when no socket is held.
		if (mBluetoothSocket == null) {
			value = null;
		} else {
			value = mBluetoothSocket.getInputStream();
		}

		return value;
	}

	@Override
	protected OutputStream getOutputStream() throws IOException {
		OutputStream value;

		if (mBluetoothSocket == null) {
			value = null;
		} else {
			value = mBluetoothSocket.getOutputStream();
		}

		return value;
	}

	/*
	 * 接続時のタイムアウト用TimerTask
	 */
	private class ConnectionTimeoutTimerTask extends TimerTask {
		/**
		 * Set to null by cancel, which is what stops run from closing the socket.
		 */
		private BluetoothSocket mBluetoothSocket;
		private boolean mIsSocketClosed;

		/**
		 * コンストラクタ。
		 * 
		 * @param bluetoothSocket
		 *            接続時のタイムアウト時間経過時に{@link BluetoothSocket#close()}
		 *            する対象の{@link BluetoothSocket}。
		 */
		public ConnectionTimeoutTimerTask(BluetoothSocket bluetoothSocket) {
			mBluetoothSocket = bluetoothSocket;

			mIsSocketClosed = false;
		}

		/**
		 * 接続時のタイムアウトによりソケットを閉じたかを返す。
		 * 
		 * @return ソケットを閉じた場合は{@code true}、それ以外の場合は{@code false}。
		 */
		public synchronized boolean isSocketClosed() {
			return mIsSocketClosed;
		}

		/**
		 * Synchronized with cancel: either run closes and flags the socket before cancel takes the
		 * lock, or it sees null and does nothing.
		 */
		@Override
		public synchronized void run() {
			try {
				if (mBluetoothSocket != null) {
					mBluetoothSocket.close();

					// Set only after a close that did not throw, so a failed close leaves
					// isSocketClosed false.
					mIsSocketClosed = true;
				}
			} catch (IOException e) {
				// Do nothing.
			}
		}

		@Override
		public synchronized boolean cancel() {
			boolean result = super.cancel();

			// キャンセル後に実行されてもソケットを閉じないよう参照を外す
			mBluetoothSocket = null;

			return result;
		}
	}
}
