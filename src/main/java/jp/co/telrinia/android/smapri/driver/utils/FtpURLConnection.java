/*
 * Fetches one file over FTP through the URLConnection API using Apache Commons Net. connect opens
 * the control connection and logs in with the credentials in the URL's user info. It then switches
 * to binary passive mode and lists the path, keeping the single matching entry for size and time
 * queries. getInputStream connects when needed and streams the file through the same client.
 * disconnect logs out, closes the socket and clears this shared state.
 */
package jp.co.telrinia.android.smapri.driver.utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * FTPプロトコルをサポートするクラスです。
 */
public class FtpURLConnection extends URLConnection {
	private FTPClient mFTPClient;
	private boolean mLoggedIn;
	private FTPFile mFTPFile;

	public FtpURLConnection(URL url) {
		super(url);

		mFTPClient = new FTPClient();
		mLoggedIn = false;
		mFTPFile = null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void connect() throws IOException {
		// A set flag with a dropped socket causes a full teardown before reconnecting.
		if (connected && mFTPClient.isConnected()) {
			return;
		} else {
			disconnect();
		}

		String host = url.getHost();
		int port = url.getPort();
		// A URL without an explicit port reports -1, so the scheme's default port is used instead.
		if (port < 0) port = url.getDefaultPort();

		try {
			mFTPClient.connect(host, port);

			String userName = getUserName();
			String password = getPassword();

			mLoggedIn = mFTPClient.login(userName, password);

			if (mLoggedIn == false) {
				String message = String.format("The user \"%s\" could not be logged in.", userName);
				throw new IOException(message);
			}

			mFTPClient.setFileType(FTP.BINARY_FILE_TYPE);
			mFTPClient.enterLocalPassiveMode();

			String uri = url.getPath();
			FTPFile[] files = mFTPClient.listFiles(uri);

			// Zero entries, or several as a directory listing may give, are treated as not found.
			if (files.length != 1) {
				String message = String.format("The file \"%s\" is not found.", uri);
				throw new FileNotFoundException(message);
			}

			mFTPFile = files[0];
		} catch (IOException exception) {
			// Every failure, including the two above, tears the connection down before it is
			// reported.
			disconnect();
			throw exception;
		}

		connected = true;
	}

	/**
	 * 接続を切断します。
	 */
	public void disconnect() {
		mFTPFile = null;

		// This local variable shadows the inherited connected field, hence this.connected below.
		boolean connected = mFTPClient.isConnected();

		// Logout is tried only while the socket is open, but the login flag is cleared either way.
		// Errors are ignored so teardown always reaches the end.
		if (mLoggedIn) {
			if (connected) {
				try {
					mFTPClient.logout();
				} catch (IOException ignore) {
				}
			}
			mLoggedIn = false;
		}

		if (connected) {
			try {
				mFTPClient.disconnect();
			} catch (IOException ignore) {
			}
		}

		this.connected = false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getConnectTimeout() {
		return mFTPClient.getConnectTimeout();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setConnectTimeout(int timeoutMillis) {
		mFTPClient.setConnectTimeout(timeoutMillis);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getReadTimeout() {
		return mFTPClient.getDefaultTimeout();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setReadTimeout(int timeoutMillis) {
		// The default timeout applies to sockets opened later; an already open socket gets it
		// directly.
		mFTPClient.setDefaultTimeout(timeoutMillis);

		if (mFTPClient.isConnected()) {
			try {
				mFTPClient.setSoTimeout(timeoutMillis);
			} catch (SocketException exception) {
				exception.printStackTrace();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getLastModified() {
		// Returns 0 before a successful connect. The time comes from the listing entry, not from
		// the transfer.
		return mFTPFile == null ? 0 : mFTPFile.getTimestamp().getTime().getTime();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getContentLength() {
		return mFTPFile == null ? -1 : (int)mFTPFile.getSize();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public InputStream getInputStream() throws IOException {
		if (connected == false || mFTPClient.isConnected() == false) {
			connect();
		}

		String uri = url.getPath();

		// Reads over the client that is already logged in; Commons Net returns null when the
		// server refuses the transfer, which is reported as an IOException.
		InputStream stream = mFTPClient.retrieveFileStream(uri);
		if (stream == null) {
			String message = String.format("The file \"%s\" could not be retrieved.", uri);
			throw new IOException(message);
		}
		return stream;
	}

	/**
	 * URLからユーザ名を抽出して返します。
	 * 
	 * @return ユーザ名
	 */
	private String getUserName() {
		String userInfo = url.getUserInfo();
		userInfo = (userInfo == null) ? "" : userInfo;
		// For "user:pass" this gives "user". Missing user info, or ":pass", gives "anonymous".
		String userName = userInfo.split(":").length > 0 ? userInfo.split(":")[0] : "";
		return userName.length() > 0 ? userName : "anonymous";
	}

	/**
	 * URLからパスワードを抽出して返します。
	 * 
	 * @return パスワード
	 */
	private String getPassword() {
		String userInfo = url.getUserInfo();
		userInfo = (userInfo == null) ? "" : userInfo;

		// For "user:pass" this gives "pass". No colon gives an empty password, and "u:a:b" gives
		// only "a".
		return userInfo.split(":").length > 1 ? userInfo.split(":")[1] : "";
	}
}
