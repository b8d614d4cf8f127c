/*
 * Lists a field's display modes and maps file values to them, accepting either a mode's name or
 * its digit, case-insensitively.
 */
package jp.co.telrinia.smapri;

/**
 * フィールドの表示モードです。
 */
public enum DisplayModeType {

	/**
	 * 何も考慮しません。
	 */
	DONT_CARE,

	/**
	 * テンキー
	 */
	NUMBER_INPUT,

	/**
	 * リスト
	 */
	LIST,

	/**
	 * 名前表示
	 */
	NAME_DISPLAY,

	/**
	 * サムネイル
	 */
	THUMBNAIL;

	/**
	 * Documentデータから DisplayModeType を返します。
	 * @param name Documentデータ
	 * @return 取得した DisplayModeType
	 */
	static DisplayModeType valueOfFileData(String name) {
		// Example: "LIST" or "2" gives LIST; any unmatched value, such as "5", falls back to
		// DONT_CARE. A null name throws because equalsIgnoreCase is called on it.
		if (name.equalsIgnoreCase("dontCare") || name.equalsIgnoreCase("0"))
			return DisplayModeType.DONT_CARE;
		if (name.equalsIgnoreCase("numberInput") || name.equalsIgnoreCase("1"))
			return DisplayModeType.NUMBER_INPUT;
		if (name.equalsIgnoreCase("list") || name.equalsIgnoreCase("2"))
			return DisplayModeType.LIST;
		if (name.equalsIgnoreCase("nameDisplay") || name.equalsIgnoreCase("3"))
			return DisplayModeType.NAME_DISPLAY;
		if (name.equalsIgnoreCase("thumbnail") || name.equalsIgnoreCase("4"))
			return DisplayModeType.THUMBNAIL;
		return DisplayModeType.DONT_CARE;
	}
}
