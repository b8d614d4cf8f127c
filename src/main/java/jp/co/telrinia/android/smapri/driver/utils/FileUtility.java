/*
 * Helpers for local files: creating or emptying directories, deleting recursively, copying through
 * channels while keeping the source's modification time, and asking the Android media scanner to
 * index a file.
 */
package jp.co.telrinia.android.smapri.driver.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * ファイル操作補助用のためのクラスです。
 */
public final class FileUtility {
	/**
	 * An existing directory is emptied only when clear is true. A missing path is created with any
	 * missing parents. No return value is checked.
	 */
	public static void prepareDirectory(File directory, boolean clear) {
		if (directory.isDirectory()) {
			if (clear) {
				File[] files = directory.listFiles();
				for (File file : files) {
					deleteFile(file);
				}
			}
		} else {
			directory.mkdirs();
		}
	}

	public static void deleteFile(File file) {
		if (file == null) {
			return;
		}
		if (file.exists() == false) {
			// ファイルが存在しない場合は、処理を中止する。
			return;
		}
		// Children go first because File.delete cannot remove a non-empty directory.
		if (file.isDirectory()) {
			// ディレクトリの場合は、ディレクトリ内のすべてのファイルを削除する。
			for (File nested : file.listFiles()) {
				deleteFile(nested);
			}
		}
		file.delete();
	}

	/**
	 * ファイルをコピーします。
	 * 
	 * @param in
	 *            ファイルパス
	 * @param out
	 *            ファイルパス
	 * @throws IOException
	 *             ファイルコピーに失敗したとき
	 */
	public static void copyFile(File in, File out) throws IOException {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		FileChannel fcin = null;
		FileChannel fcout = null;

		try {
			fis = new FileInputStream(in);
			fos = new FileOutputStream(out);
			fcin = fis.getChannel();
			fcout = fos.getChannel();

			// コピーする。
			fcout.transferFrom(fcin, 0, fcin.size());
		} finally {
			if (fcin != null) {
				fcin.close();
			}
			if (fcout != null) {
				fcout.close();
			}
			if (fis != null) {
				fis.close();
			}
			if (fos != null) {
				fos.close();
			}
		}
		// The timestamp is set only after every stream is closed, so no later write on the copy
		// can change it.
		out.setLastModified(in.lastModified());
	}

	/**
	 * Broadcasts a scan request for the file's URI so the media store indexes it. The call returns
	 * without waiting for the scan.
	 */
	public static void entryMediaStore(Context context, File file) {
		Uri uri = Uri.fromFile(file);
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
		context.sendBroadcast(intent);
	}
}
