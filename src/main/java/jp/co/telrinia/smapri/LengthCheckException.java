package jp.co.telrinia.smapri;

/**
 * 入力チェックの例外
 *
 * 長さに対する種々のチェックで発生する例外には本例外に違反した理由を含めることができる。
 */
public class LengthCheckException extends InputCheckException {

	/**
	 * Subclass of InputCheckException, so a handler catching InputCheckException also gets length
	 * failures unless it catches this type first.
	 */
	private static final long serialVersionUID = -6250477341550715832L;

	/**
	 * コンストラクタ
	 */
	public LengthCheckException() {
		super();
	}

	/**
	 * コンストラクタ
	 * @param detailMessage 違反した理由の文字列
	 */
	public LengthCheckException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * コンストラクタ
	 * @param detailMessage 違反した理由の文字列
	 * @param throwable この例外を引き起こした例外
	 */
	public LengthCheckException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	/**
	 * コンストラクタ
	 * @param throwable この例外を引き起こした例外
	 */
	public LengthCheckException(Throwable throwable) {
		super(throwable);
	}

}
