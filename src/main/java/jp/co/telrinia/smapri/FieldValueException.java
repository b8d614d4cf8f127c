package jp.co.telrinia.smapri;

/**
 * フィールドの値からコマンドを生成する際に発生する例外です。
 */
public class FieldValueException extends Exception {

	private static final long serialVersionUID = 3160484702139640112L;

	/**
	 * コンストラクタ
	 */
	public FieldValueException() {
		super();
	}

	/**
	 * コンストラクタ
	 * @param detailMessage エラーの詳細メッセージ
	 */
	public FieldValueException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * コンストラクタ
	 * @param detailMessage エラーの詳細メッセージ
	 * @param throwable この例外を引き起こした例外
	 */
	public FieldValueException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	/**
	 * コンストラクタ
	 * @param throwable この例外を引き起こした例外
	 */
	public FieldValueException(Throwable throwable) {
		super(throwable);
	}
}
