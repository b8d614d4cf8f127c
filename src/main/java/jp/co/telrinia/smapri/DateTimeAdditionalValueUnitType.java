/*
 * Enumerates the units by which a date-time field can be shifted, from no addition through year,
 * month, day, hour and day minus one. valueOfFileData matches the file-data text
 * case-insensitively against each name or its digit "0" to "5", falls back to NO_ADDITION for
 * anything else, and dereferences its argument, so it must not be null. DateTimeFieldEntry uses
 * the result to pick the input length and the default value.
 */
package jp.co.telrinia.smapri;

/**
 * 日時系フィールド日時連動加算単位
 *
 */
public enum DateTimeAdditionalValueUnitType {
	NO_ADDITION,
	YEAR,
	MONTH,
	DAY,
	HOUR,
	DAY_MINUS_1;

	static DateTimeAdditionalValueUnitType valueOfFileData(String fileDataValue) {
		DateTimeAdditionalValueUnitType value;
		if (fileDataValue.equalsIgnoreCase("noAddition") || fileDataValue.equalsIgnoreCase("0")) {
			value = NO_ADDITION;
		} else if (fileDataValue.equalsIgnoreCase("year") || fileDataValue.equalsIgnoreCase("1")) {
			value = YEAR;
		} else if (fileDataValue.equalsIgnoreCase("month") || fileDataValue.equalsIgnoreCase("2")) {
			value = MONTH;
		} else if (fileDataValue.equalsIgnoreCase("day") || fileDataValue.equalsIgnoreCase("3")) {
			value = DAY;
		} else if (fileDataValue.equalsIgnoreCase("hour") || fileDataValue.equalsIgnoreCase("4")) {
			value = HOUR;
		} else if (fileDataValue.equalsIgnoreCase("dayMinus1") || fileDataValue.equalsIgnoreCase("5")) {
			value = DAY_MINUS_1;
		} else {
			value = NO_ADDITION;
		}
		return value;
	}
}
