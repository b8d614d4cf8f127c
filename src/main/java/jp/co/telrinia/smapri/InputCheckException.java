package jp.co.telrinia.smapri;

/**
 * 入力チェックの例外
 *
 * 入力値に対する種々のチェックで発生する例外には本例外に違反した理由を含めることができる。
 */
public class InputCheckException extends Exception {

	private static final long serialVersionUID = -6692650875946308252L;

	/**
	 * コンストラクタ
	 */
	public InputCheckException() {
		super();
	}

	/**
	 * コンストラクタ
	 * @param detailMessage 違反した理由の文字列
	 */
	public InputCheckException(String detailMessage) {
		// Callers such as the price and position checks build this message from ExceptionMessages
		// formats, so it carries the limits that were broken.
		super(detailMessage);
	}

	/**
	 * コンストラクタ
	 * @param detailMessage 違反した理由の文字列
	 * @param throwable この例外を引き起こした例外
	 */
	public InputCheckException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	/**
	 * コンストラクタ
	 * @param throwable この例外を引き起こした例外
	 */
	public InputCheckException(Throwable throwable) {
		super(throwable);
	}

}
