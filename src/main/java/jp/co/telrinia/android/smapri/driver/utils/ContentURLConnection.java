/*
 * A URLConnection for a file URL that reads through a DocumentFile instead of the file system. The
 * constructor resolves the DocumentFile once from the URL path using ContentSchemeUtility. connect
 * only checks that the file exists. getInputStream connects on demand and opens the file through
 * the content resolver.
 */
package jp.co.telrinia.android.smapri.driver.utils;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ContentURLConnection extends URLConnection {

	private Context mContext;
	private DocumentFile mFile;

	public ContentURLConnection(URL url, Context context) {
		super(url);
		mContext = context;
		mFile = getFile(url, context);
	}

	@Override
	public void connect() throws IOException {
		// すでに接続済みで、ファイルが存在しているのならば、それをそのまま返す
		if (this.connected && mFile.exists()) {
			return;
		}

		// ここからは、まだ接続していないと言う前提でファイルを調べる
		this.connected = false;

		// 目的とするファイルが存在しない場合は、例外を発生させる
		if (mFile == null || !mFile.exists()) {
			String message = String.format("The file \"%s\" is not found.", mFile == null ? url.toString() : mFile.getUri().toString());
			throw new FileNotFoundException(message);
		}

		// connected becomes true only after the existence check passes, so a failed connect leaves
		// it false.
		this.connected = true;
	}

	@Override
	public long getLastModified() {
		return mFile == null ? 0 : mFile.lastModified();
	}

	@Override
	public int getContentLength() {
		return mFile == null ? -1 : (int) mFile.length();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		InputStream input = null;

		// Existence is checked on every call, so a file removed after connect makes connect throw
		// FileNotFoundException.
		if (!this.connected || !mFile.exists()) {
			connect();
		}
		
		Uri uri = mFile.getUri();
		// The stream comes from the content resolver using the document's URI, not from the URL
		// itself.
		input = mContext.getContentResolver().openInputStream(uri);

		return input;
	}

	public static DocumentFile getFile(URL url, Context context) {
		File file = new File(url.getPath());
		DocumentFile documentFile = ContentSchemeUtility.findDocumentFile(file, context);

		return documentFile;
	}

}
