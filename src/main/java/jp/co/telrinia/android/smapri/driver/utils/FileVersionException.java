/*
 * Checked exception that carries two version strings, one read from a file and one for the
 * product, next to the usual message and cause, so a handler can report both.
 */
package jp.co.telrinia.android.smapri.driver.utils;

/**
 * ファイルバージョンが異なるときにスローされるException。
 */
public class FileVersionException extends Exception {
	private static final long serialVersionUID = 1L;
	private String mFileVersion;
	private String mProductVersion;
	
	/**
	 * Every constructor stores both versions as given, null included, and passes only the message
	 * and cause on to Exception.
	 */
	public FileVersionException(String fileVersion, String productVersion) {
		mFileVersion = fileVersion;
		mProductVersion = productVersion;
	}
	
	public FileVersionException(String fileVersion, String productVersion,  String detailMessage) {
		super(detailMessage);
		
		mFileVersion = fileVersion;
		mProductVersion = productVersion;
	}
	
	public FileVersionException(String fileVersion, String productVersion,  String detailMessage, Throwable t) {
		super(detailMessage, t);
		
		mFileVersion = fileVersion;
		mProductVersion = productVersion;
	}

	public FileVersionException(String fileVersion, String productVersion,  Throwable t) {
		super(t);

		mFileVersion = fileVersion;
		mProductVersion = productVersion;
	}
	
	public String getFileVersion() {
		return mFileVersion;
	}

	public String getProductVersion() {
		return mProductVersion;
	}
}
