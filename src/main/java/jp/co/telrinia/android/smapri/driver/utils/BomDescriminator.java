/*
 * Detects a byte order mark at the start of a file or byte array. It reports the charset the mark
 * implies and how many bytes to skip. The file overloads read at most the first three bytes and
 * pass them to the byte-array overload. On Android 11 and later, a file that cannot be opened
 * directly is looked up as a DocumentFile through ContentSchemeUtility.
 */
package jp.co.telrinia.android.smapri.driver.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class BomDescriminator {

	/**
	 * Null, with a length of 0, when no known mark was found.
	 */
	private Charset mCharset;
	private int mBomLength;

	protected BomDescriminator(Charset charset, int bomLength) {
		mCharset = charset;
		mBomLength = bomLength;
	}

	public Charset getCharset() {
		return mCharset;
	}

	public int getBomLength() {
		return mBomLength;
	}

	@SuppressLint("NewApi")
	public static BomDescriminator descriminateBom(String path, Context context) throws IOException {
		return descriminateBom(new File(path), context);
}

	@SuppressLint("NewApi")
	public static BomDescriminator descriminateBom(File file, Context context) throws IOException {
		DocumentFile documentFile = null;
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);
		} catch (IOException e) {
			// The storage-access fallback is tried only on API level R and later. Otherwise, or
			// when no DocumentFile matches, the original open failure is rethrown.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				documentFile = ContentSchemeUtility.findDocumentFile(file, context);
				if (documentFile != null) {
					Uri uri = documentFile.getUri();
					inputStream = context.getContentResolver().openInputStream(uri);
				} else {
					throw e;
				}
			} else {
				throw e;
			}
		}

		try {
			// The buffer is capped at three bytes, the longest mark checked. A shorter or empty
			// file gives a smaller array, which the checks below treat as having no mark.
			byte[] bom = new byte[Math.min(inputStream.available(), 3)]; // 最大3バイト
			inputStream.read(bom);
			return descriminateBom(bom);
		} finally {
			inputStream.close();
		}
	}

	public static BomDescriminator descriminateBom(byte[] content) {
		Charset charset = null;
		int bomLength = 0;

		// UTF-8
		if (content.length >= 3 && content[0] == (byte) 0xEF && content[1] == (byte) 0xBB
				&& content[2] == (byte) 0xBF) {
			charset = Charset.forName("UTF-8");
			bomLength = 3;
		}

		// UTF-16BE
		if (charset == null && content.length >= 2 && content[0] == (byte) 0xFE
				&& content[1] == (byte) 0xFF) {
			// Each later check runs only while charset is still null, so the first match wins.
			charset = Charset.forName("UTF-16BE");
			bomLength = 2;
		}

		// UTF-16LE
		if (charset == null && content.length >= 2 && content[0] == (byte) 0xFF
				&& content[1] == (byte) 0xFE) {
			// For example, bytes FF FE 41 match only this check, giving UTF-16LE and a bomLength
			// of 2.
			charset = Charset.forName("UTF-16LE");
			bomLength = 2;
		}

		return new BomDescriminator(charset, bomLength);
	}

}
