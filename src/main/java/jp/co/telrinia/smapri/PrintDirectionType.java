/*
 * Defines the two print directions and converts file text to one of them.
 */
package jp.co.telrinia.smapri;

/**
 * 印字の方向を定義する列挙型です。
 */
public enum PrintDirectionType {
	/**
	 * 順方向向きを表す値です。
	 */
	FORWARD,
	/**
	 * 逆方向向きを表す値です。
	 */
	BACKWARD;

	/**
	 * 文字列から印字の方向を表す値を取得します。
	 * @param value 文字列の値
	 * @return 方向を表す値
	 */
	static PrintDirectionType valueOfFileData(String value) {
		final PrintDirectionType result;
		// Matching ignores case: Backward or 1 gives BACKWARD, while 2 or empty text falls through
		// to FORWARD. A null value throws NullPointerException.
		if (value.equalsIgnoreCase("forward") || value.equalsIgnoreCase("0")) {
			result = FORWARD;
		} else if (value.equalsIgnoreCase("backward") || value.equalsIgnoreCase("1")) {
			result = BACKWARD;
		} else {
			result = FORWARD;
		}
		return result;
	}
}
