/*
 * Checked exception whose four constructors forward an optional message and cause unchanged to
 * Exception.
 */
package jp.co.telrinia.android.smapri.driver.handler;

/**
 * ファームウェアダウンロード中を報告する例外を定義します
 */
public class FirmwareDownloadInProgressException extends Exception {
	/**
	 * Fixed so the serialized form stays stable across rebuilds.
	 */
	private static final long serialVersionUID = -2195467230577204684L;

	public FirmwareDownloadInProgressException() {
		super();
	}

	public FirmwareDownloadInProgressException(String detailMessage) {
		super(detailMessage);
	}

	public FirmwareDownloadInProgressException(String detailMessage, Throwable cause) {
		super(detailMessage, cause);
	}

	public FirmwareDownloadInProgressException(Throwable cause) {
		super(cause);
	}
}
