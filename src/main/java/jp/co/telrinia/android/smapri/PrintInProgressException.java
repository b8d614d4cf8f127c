package jp.co.telrinia.android.smapri;

/**
 * 本クラスは、Print実行中の例外クラスです。<br>
 * 同じPrintインスタンスで二重でPrintを実行しようとした場合の例外となります。
 */
public class PrintInProgressException extends Exception {
	
	/** シリアルバージョン */
	private static final long serialVersionUID = -3050090407481880733L;

	/**
	 * コンストラクタ
	 */
	public PrintInProgressException() {
		// Print.printFormat throws this form, with no message or cause, when the same instance is
		// already printing.
		super();
	}

	/**
	 * コンストラクタ
	 * @param detailMessage 詳細メッセージ
	 */
	public PrintInProgressException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * コンストラクタ
	 * @param throwable 原因
	 */
	public PrintInProgressException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * コンストラクタ
	 * @param detailMessage 詳細メッセージ
	 * @param throwable 原因
	 */
	public PrintInProgressException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
