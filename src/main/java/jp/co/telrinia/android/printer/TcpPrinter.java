/*
 * Supplies a TCP socket as the connection for the Printer base class and exposes the socket's
 * streams through the protected stream getters. connect() refuses a second open while the base
 * class reports a live connection. It then runs prepareToConnect(), opens the socket and only
 * after that starts receiving. close() tears down the socket before the base state. Connection
 * changes and getters share the instance lock.
 */
package jp.co.telrinia.android.printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 *  本クラスは、TCPプリンタを抽象化します。
 *
 */
public class TcpPrinter extends Printer {
	
	/** ホスト名 */
	private String mHost;
	/** ポート番号 */
	private int mPort;
	/** 接続タイムアウト */
	private int mConnectionTimeout;
	
	/** ソケット */
	private Socket mSocket;
	
	/**
	 * コンストラクタ。
	 * @param host ホスト名
	 * @param port ポート番号
	 * @param protocol プロトコル
	 * @param crcEnabled CRC設定有無
	 */
	public TcpPrinter(String host, int port, PrinterProtocolType protocol, boolean crcEnabled) {
		super(protocol, PrinterInterfaceType.TCP_IP, crcEnabled);
		mHost = host;
		mPort = port;
		// -1 means no timeout, so connect() uses the Socket.connect overload that takes no time
		// limit.
		mConnectionTimeout = -1;
		mSocket = null;
	}

	/**
	 * コンストラクタ。
	 * @param host ホスト名
	 * @param port ポート番号
	 * @param protocol プロトコル
	 * @param crcEnabled CRC設定有無
	 * @param connectionTimeout 接続タイムアウト(ms)
	 */
	public TcpPrinter(String host, int port, PrinterProtocolType protocol, boolean crcEnabled, int connectionTimeout) {
		super(protocol, PrinterInterfaceType.TCP_IP, crcEnabled);
		mHost = host;
		mPort = port;
		mConnectionTimeout = connectionTimeout;
		mSocket = null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized boolean isConnected() {
		// Reports connected only when a socket exists and the base class also reports connected;
		// either one alone gives false.
		boolean ret = true;
		// ソケットの状態をチェックします。
		ret &= (mSocket != null) ? true : false;
		// ベースクラスの状態をチェックします。
		ret &= super.isConnected() ? true : false;
		return ret;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void connect() throws IOException {
		// 接続状態をチェックします。
		if (mSocket != null) {
			// A socket whose base connection is no longer live counts as stale and is closed so a
			// new one can replace it.
			if (super.isConnected()) throw new IOException(ExceptionMessages.getConnectionAlreadyOpenedString());
			close();
		}
		// 接続を準備します。
		prepareToConnect();
		// 接続先ホストを取得します。
		String connectingHost;
		if (mHost == null) {
			// getByName(null) returns a loopback address, so a null host connects to the local
			// machine.
			InetAddress inetAddress = InetAddress.getByName(null);
			connectingHost = inetAddress.getHostAddress();
		}
		else connectingHost = mHost;
		// 接続ソケットアドレスを作成します。
		SocketAddress socketAddress;
		try {
			socketAddress = new InetSocketAddress(connectingHost, mPort);
		} catch (IllegalArgumentException e) {
			// InetSocketAddress throws IllegalArgumentException for a port outside 0 to 65535, and
			// that is rethrown as IOException.
			throw new IOException(ExceptionMessages.getInvalidHostOrPortString());
		}
		// ソケットを初期化します。
		Socket socket = new Socket();
		// With a negative timeout there is no limit. Zero also means no limit in Socket.connect. A
		// value of 5000 fails after 5000 ms with SocketTimeoutException. mSocket is assigned only
		// after a successful connect, so a failure leaves the printer unconnected.
		if (mConnectionTimeout < 0) socket.connect(socketAddress);
		else socket.connect(socketAddress, mConnectionTimeout);
		// オブジェクトのメンバー変数にソケットを設定します。
		mSocket = socket;
		// 受信処理を開始します。
		startReceive();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void close() {
		// 接続状態をチェックします。
		if (mSocket !=null) {
			try {
				// Each direction is shut down only if it is still open, and a failure is logged
				// without stopping the close.
				if (!mSocket.isOutputShutdown()) mSocket.shutdownOutput();
				if (!mSocket.isInputShutdown()) mSocket.shutdownInput();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				mSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The base close() runs only when a socket existed, so closing an unconnected printer
			// does nothing.
			mSocket = null;
	    	super.close();
			}
	}
	
	/**
	 * ホスト名を取得します。
	 * @return ホスト名
	 */
	public synchronized String getHostName() {
		return mHost;
	}

	/**
	 * ポート番号を取得します。
	 * @return ポート番号
	 */
	public synchronized int getPort() {
		return mPort;
	}

	/**
	 * 接続タイムアウトを取得します。
	 * @return 接続タイムアウト
	 */
	public synchronized int getConnectionTimeout() {
		return mConnectionTimeout;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		String hostName = getHostName();
		int port = getPort();
		PrinterProtocolType protocol = getProtocol();
		boolean crc = isCrcEnabled();
		int connectionTimeout = getConnectionTimeout();

		// getSimpleName() uses the runtime class. An unset timeout prints as "ConnectionTimeout:
		// -1", with a space that the other fields lack.
		String value = getClass().getSimpleName();
		value += " [";
		value += "HostName:" + hostName;
		value += ", ";
		value += "Port:" + Integer.toString(port);
		value += ", ";
		value += "Protocol:" + protocol.toString();
		value += ", ";
		value += "CrcEnabled:" + Boolean.toString(crc);
		value += ", ";
		value += "ConnectionTimeout: " + Integer.toString(connectionTimeout);
		value += "]";
		
		return value;
	}
	
	/**
	 * 受信ストリームを取得します。
	 * @return 受信ストリーム。未接続の場合はnull
	 * @throws IOException ストリーム取得失敗
	 */
	@Override
	protected InputStream getInputStream() throws IOException {
		// Returns null before connect() and after close().
		return (mSocket == null) ? null : mSocket.getInputStream();
	}
	
	/**
	 * 送信ストリームを取得します。
	 * @return 送信ストリーム。未接続の場合はnull
	 * @throws IOException ストリーム取得失敗
	 */
	@Override
	protected OutputStream getOutputStream() throws IOException {
		return (mSocket == null) ? null : mSocket.getOutputStream();
	}
}
