/*
 * Maps the command-type text from the format file data to HEADER, PRINT or FOOTER; names compare
 * case-insensitively, "0" to "2" are also accepted, anything unrecognised falls back to PRINT, and
 * the argument must not be null.
 */
package jp.co.telrinia.smapri;

public enum CommandType {
	HEADER,
	PRINT,
	FOOTER;

	static CommandType valueOfFileData(String fileDataValue) {
		CommandType value;
		if (fileDataValue.equalsIgnoreCase("header") || fileDataValue.equalsIgnoreCase("0")) {
			value = HEADER;
		} else if (fileDataValue.equalsIgnoreCase("print") || fileDataValue.equalsIgnoreCase("1")) {
			value = PRINT;
		} else if (fileDataValue.equalsIgnoreCase("footer") || fileDataValue.equalsIgnoreCase("2")) {
			value = FOOTER;
		} else {
			value = PRINT;
		}
		return value;
	}
}
