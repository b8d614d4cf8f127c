/*
 * Serves a local file through the URLConnection API. The URL's path alone becomes a File. connect
 * only checks that the path is a regular file, and getInputStream reconnects when needed before
 * opening a new stream.
 */
package jp.co.telrinia.android.smapri.driver.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * ファイルプロトコルをサポートするクラスです。
 */
public class FileURLConnection extends URLConnection {
	private File mFile;

	public FileURLConnection(URL url) {
		super(url);

		String uri = url.getPath();
		mFile = new File(uri);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void connect() throws IOException {
		// A cached connection counts only while the path is still a regular file; otherwise the
		// flag is reset and the check runs again.
		if (connected && mFile.isFile()) {
			return;
		} else {
			connected = false;
		}

		if (mFile.isFile() == false) {
			String message = String.format("The file \"%s\" is not found.", mFile.getPath());
			throw new FileNotFoundException(message);
		}

		connected = true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getLastModified() {
		return mFile.lastModified();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getContentLength() {
		// Lengths above 2147483647 bytes wrap in the int cast, and a missing file gives 0.
		return (int)mFile.length();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public InputStream getInputStream() throws IOException {
		if (connected == false || mFile.isFile() == false) {
			connect();
		}

		return new FileInputStream(mFile);
	}
}
