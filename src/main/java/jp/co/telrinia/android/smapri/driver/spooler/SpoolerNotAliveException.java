package jp.co.telrinia.android.smapri.driver.spooler;

/**
 * スレッド停止例外.
 * スレッドが動作していない場合に発行されます。
 */
public class SpoolerNotAliveException extends Exception {
	/** SerialVersionUID */
	private static final long serialVersionUID = 1023070283791304311L;

	/**
	 * コンストラクタ.
	 */
	public SpoolerNotAliveException() {
		// Spooler throws this with no message when mThread has been cleared during a wait. run()
		// treats it as the normal end of its loop.
		super();
	}

	/**
	 * コンストラクタ.
	 * @param	detailMessage			詳細メッセージ
	 */
	public SpoolerNotAliveException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * コンストラクタ.
	 * @param	throwable				原因
	 */
	public SpoolerNotAliveException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * コンストラクタ.
	 * @param	detailMessage			詳細メッセージ
	 * @param	throwable				原因
	 */
	public SpoolerNotAliveException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
