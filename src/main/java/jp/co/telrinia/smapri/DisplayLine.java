/*
 * Produces one line of displayed text by overlaying a field's print value onto a fixed base text
 * at a byte position. isValueSet and getDisplayString each resolve the referenced field through a
 * fresh FieldValue built from the shared finders. The overlay works on byte arrays from getBytes,
 * so positions and lengths count bytes in that encoding rather than characters, and getString
 * turns the result back into a string.
 */
package jp.co.telrinia.smapri;

import java.io.UnsupportedEncodingException;

/**
 * 印字表示の各行
 * 
 */
public class DisplayLine extends FormatItem {

	private static final long serialVersionUID = 6809507840759995343L;

	DisplayLine(FormatDisplayLineFileData fileData, FormatItemFinder formatFinder, ProjectItemFinder projectFinder) {
		super(fileData, formatFinder, projectFinder);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		Object cloneObject = super.clone();
		return cloneObject;
	}

	/**
	 * 行番号（ラベル上での表示位置）の取得
	 * @return 行番号
	 */
	public int getLineNumber() {
		FormatDisplayLineFileData fileData = (FormatDisplayLineFileData)getFileData();
		int value = fileData.getLineNumber();
		return value;
	}

	/**
	 * このクラスで扱うデータが設定されているか否かを取得
	 * @return true：設定されている、false：未設定
	 */
	public boolean isValueSet() {
		FormatDisplayLineFileData fileData = (FormatDisplayLineFileData)getFileData();
		int fieldIdNumber = fileData.getFieldIdNumber();

		FormatItemFinder formatFinder = getFormatFinder();
		ProjectItemFinder projectFinder = getProjectFinder();
		FieldValue fieldValue = new FieldValue(fieldIdNumber, formatFinder, projectFinder, null);

		boolean value;
		// Any exception from reading the field, not only FieldValueException, is printed and
		// reported as "not set".
		try {
			String fieldValueString = fieldValue.getFieldValueString();
			if (fieldValueString != null) {
				value = true;
			} else {
				value = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			value = false;
		}
		return value;
	}

	/**
	 * 実際に印字表示する文字列の取得
	 * @return 印字表示文字列
	 * @throws FieldValueException
	 */
	public String getDisplayString() throws FieldValueException {
		try {
			FormatDisplayLineFileData fileData = (FormatDisplayLineFileData)getFileData();

			// 文字列を上書きするベースとなる文字列
			String fixedText = fileData.getFixedText();
			byte[] lineBytes = getBytes(fixedText);

			// フィールド値から上書きで挿入する文字列の取得
			int fieldIdNumber = fileData.getFieldIdNumber();
			FormatItemFinder formatFinder = getFormatFinder();
			ProjectItemFinder projectFinder = getProjectFinder();
			FieldValue fieldValue = new FieldValue(fieldIdNumber, formatFinder, projectFinder, null);

			String fieldValueString = fieldValue.getPrintValueString();
			byte[] fieldValueBytes;
			// A null print value is overlaid as zero bytes.
			if (fieldValueString == null) {
				fieldValueBytes = new byte[0];
			} else {
				fieldValueBytes = getBytes(fieldValueString);
			}

			// データ上の位置→配列の位置へ変換
			int fieldIndex = fileData.getFieldPosition() - 1;
			int fieldLength = fileData.getFieldLength();

			// Overhang before the start is cut from the length; e.g. position -1 with length 5
			// gives index -2, so the length becomes 3 and the index 0.
			if (fieldIndex < 0) {
				// フィールド値の文字列が位置０以下から始まる場合、はみ出した分だけコピー長を詰める
				fieldLength += fieldIndex;
				fieldIndex = 0;
			}

			// A length of zero or less leaves the base text unchanged.
			if (fieldLength > 0) {
				lineBytes = copyBytes(fieldValueBytes, 0, lineBytes, fieldIndex, fieldLength, FillingType.NOT_FILL);
			}
			String value = getString(lineBytes);
			return value;
		} catch (UnsupportedEncodingException e) {
			// Encoding errors are rethrown as FieldValueException with the original exception as
			// the cause.
			e.printStackTrace();
			throw new FieldValueException(e.getMessage(), e);
		}
	}
}
