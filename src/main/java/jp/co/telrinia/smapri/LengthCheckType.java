/*
 * Lists the length check kinds and maps text read from a file to one of them.
 */
package jp.co.telrinia.smapri;

/**
 * 長さチェックの種別を示す列挙型
 */
public enum LengthCheckType {

	/**
	 * チェックなし
	 */
	DONT_CARE,

	/**
	 * フィールドエントリの入力時のみチェック
	 */
	COMPLETION,

	/**
	 * フィールドエントリの入力時のみチェック
	 */
	INPUT_REQUIRED,

	/**
	 * フィールドエントリの入力時のみチェック、入力可能な長さを1以上に限定
	 */
	NO_ZERO_INPUT,
	;

	/**
	 * ファイルに記述された文字列から LengthCheckType を返す
	 * 名前のほか、数値の表記も許可する。
	 * @param str ファイルに記述された文字列
	 * @return LengthCheckType 列挙型
	 */
	static LengthCheckType valueOfFileData(String str) {
		// Matching is case-insensitive but untrimmed: "NOZEROINPUT" and "3" both give
		// NO_ZERO_INPUT, while " 3" or "4" fall back to DONT_CARE. str must be non-null, since
		// equalsIgnoreCase is called on it.
		LengthCheckType ret;

		if (   ( str.equalsIgnoreCase("dontCare")
			  ||  str.equalsIgnoreCase("0") ) ) {
		ret = DONT_CARE;

		 } else if
		   ( ( str.equalsIgnoreCase("completion")
			|| str.equalsIgnoreCase("1") ) ) {
		ret = COMPLETION;

		} else if
		 (  ( str.equalsIgnoreCase("inputRequired")
	|| str.equalsIgnoreCase("2")  ) ) {
		ret = INPUT_REQUIRED;

		 } else if
		(  ( str.equalsIgnoreCase("noZeroInput")
			|| str.equalsIgnoreCase("3") ) ) {
		ret = NO_ZERO_INPUT;
		} else {
			ret = DONT_CARE;
		}



		return ret;
	}

}
