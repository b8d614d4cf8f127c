/*
 * Enumerates where a currency symbol goes: none, before or after the value. valueOfFileData
 * accepts the names case-insensitively or the digits "0" to "2", treats any other text as
 * NO_SYMBOL, and needs a non-null argument since it calls equalsIgnoreCase on it.
 */
package jp.co.telrinia.smapri;

/**
 * 通貨記号の列挙型
 * 
 */
enum CurrencySymbolPositionType {
	NO_SYMBOL,
	PREFIX,
	SUFFIX;

	static CurrencySymbolPositionType valueOfFileData(String fileDataValue) {
		CurrencySymbolPositionType value;
		if (fileDataValue.equalsIgnoreCase("noSymbol") || fileDataValue.equalsIgnoreCase("0")) {
			value = NO_SYMBOL;
		} else if (fileDataValue.equalsIgnoreCase("prefix") || fileDataValue.equalsIgnoreCase("1")) {
			value = PREFIX;
		} else if (fileDataValue.equalsIgnoreCase("suffix") || fileDataValue.equalsIgnoreCase("2")) {
			value = SUFFIX;
		} else {
			value = NO_SYMBOL;
		}
		return value;
	}
}
