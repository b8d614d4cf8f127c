/*
 * Exposes a price field defined in FormatPriceFieldEntryFileData, cast from getFileData on each
 * call, as a field entry: name, length, default value, currency symbol side, decimal places and
 * bounds all come from that data. Input passes two checks: checkCharacter limits characters to
 * digits, '.' and '-', and checkValue parses a BigDecimal and enforces decimal places and the min
 * and max. The default value and checkValue handle a ',' decimal separator in opposite directions.
 * A length of 0 makes the field a fixed, non-input item.
 */
package jp.co.telrinia.smapri;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

public class PriceFieldEntry extends FieldEntry {

	/**
	 * Serializable
	 */
	private static final long serialVersionUID = -1924426197253063610L;

	/**
	 * コンストラクタ
	 * @param fileData 対象となるファイルデータ
	 * @param formatFinder コマンド書式検索
	 * @param projectFinder 書式完成品検索
	 */
	PriceFieldEntry(FormatPriceFieldEntryFileData fileData, FormatItemFinder formatFinder, ProjectItemFinder projectFinder) {
		super(fileData, formatFinder, projectFinder);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		Object cloneObject = super.clone();

		//ステートの項目にコピーすべき項目は存在しない

		return cloneObject;
	}

	@Override
	public String getFieldName() {
		String value;

		FormatPriceFieldEntryFileData fileData = (FormatPriceFieldEntryFileData)getFileData();
		value = fileData.getInputName();

		return value;
	}

	@Override
	public int getLength() {
		int length;

		FormatPriceFieldEntryFileData fileData = (FormatPriceFieldEntryFileData)getFileData();
		length = fileData.getInputLength();

		return length;
	}

	@Override
	public CharacterCheckType getCharacterCheckType() {
		return CharacterCheckType.ALPHA_NUMERIC_SYMBOLIC;
	}

	@Override
	public LengthCheckType getLengthCheckType() {
		return LengthCheckType.INPUT_REQUIRED;
	}

	@Override
	public String getDefaultValue() {
		String value;

		final FormatPriceFieldEntryFileData fileData = (FormatPriceFieldEntryFileData)getFileData();

 		value = fileData.getInputDefaultValue();
		// A missing default becomes "" so the separator replacement below never sees null.
		if (value == null) {
			value = "";
		}

		final Locale locale = Locale.getDefault();
		// Formatting 1.1 in the default locale reveals its decimal separator; if the result has no
		// '.', as with "1,1", each '.' becomes ',', so "12.50" is shown as "12,50". checkValue
		// reverses this.
		if (!NumberFormat.getNumberInstance(locale).format(1.1).contains(".")) {
			value = value.replace('.', ',');
		}

		return value;
	}

	@Override
	public String getPrefix() {
		String value;

		FormatPriceFieldEntryFileData fileData = (FormatPriceFieldEntryFileData)getFileData();
		CurrencySymbolPositionType symbolPosition = CurrencySymbolPositionType.valueOfFileData(fileData.getCurrencySymbolPosition());
		// Only a PREFIX position yields the currency symbol here; any other position, SUFFIX
		// included, gives "", so the symbol appears on one side only.
		switch (symbolPosition) {
			case PREFIX:
				value = fileData.getCurrencySymbol();
				break;
			default:
				value = "";
				break;
		}

		return value;
	}

	@Override
	public String getSuffix() {
		String value;

		FormatPriceFieldEntryFileData fileData = (FormatPriceFieldEntryFileData)getFileData();
		CurrencySymbolPositionType symbolPosition = CurrencySymbolPositionType.valueOfFileData(fileData.getCurrencySymbolPosition());
		switch (symbolPosition) {
			case SUFFIX:
				value = fileData.getCurrencySymbol();
				break;
			default:
				value = "";
				break;
		}

		return value;
	}

	@Override
	public String getValue() {
		String value;

		FormatPriceFieldEntryFileData fileData = (FormatPriceFieldEntryFileData)getFileData();
		// With no input length the field is fixed and returns the file's fixed value instead of
		// the entered one; isInputItem uses the same test.
		if (fileData.getInputLength() > 0) {
			value = super.getValue();
		} else {
			value = fileData.getFixedValue();
		}

		return value;
	}

	public int getDecimalPlace() {
		int decimalPlace;

		FormatPriceFieldEntryFileData fileData = (FormatPriceFieldEntryFileData)getFileData();
		decimalPlace = fileData.getDecimalPlaces();

		return decimalPlace;
	}

	public BigDecimal getMinValue() {
		BigDecimal minValue;

		FormatPriceFieldEntryFileData fileData = (FormatPriceFieldEntryFileData)getFileData();
		minValue = fileData.getInputMinValue();

		return minValue;
	}

	public BigDecimal getMaxValue() {
		BigDecimal maxValue;

		FormatPriceFieldEntryFileData fileData = (FormatPriceFieldEntryFileData)getFileData();
		maxValue = fileData.getInputMaxValue();

		return maxValue;
	}

	@Override
	boolean isInputItem() {
		FormatPriceFieldEntryFileData fileData = (FormatPriceFieldEntryFileData)getFileData();

		return fileData.getInputLength() > 0;
	}

	/**
	 * 入力金額の正当性チェックを行う
	 * 数値でない場合、小数点以下の桁数が超えている場合、金額の範囲を超えてる場合、不正入力である。
	 *
	 * @param checkedValue チェック対象値
	 * @throws InputCheckException チェックエラー
	 */
	@Override
	protected void checkValue(String checkedValue) throws InputCheckException {
		//.を,として入力した場合を想定して予め,を.に置きかえる。
		checkedValue = checkedValue.replace(',', '.');

		// The base check receives the value with ',' already turned into '.'.
		super.checkValue(checkedValue);

		FormatPriceFieldEntryFileData fileData = (FormatPriceFieldEntryFileData)getFileData();

		// 先頭に入力されている.、また、末尾に入力されている.は数値ではない
		int dotIndex = checkedValue.indexOf('.');
		// Only the first '.' is tested: ".5" and "5." are rejected, while "5.5." passes here and
		// fails in BigDecimal. An empty string also lands here, since indexOf and length()-1 are
		// both -1.
		if ((dotIndex == 0) || (dotIndex == checkedValue.length()-1) ) {
			String strMessage = ExceptionMessages.getNotNumericalValueString();
			throw new InputCheckException(strMessage);
		}

		BigDecimal numericalValue;
		try {
			numericalValue = new BigDecimal(checkedValue);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			String strMessage = ExceptionMessages.getNotNumericalValueString();
			throw new InputCheckException(strMessage);
		}

		//入力した小数点以下の桁数がフォーマットの規定が超えている場合、例外をスローする。
		int decimalPlaceFormat = fileData.getDecimalPlaces();
		// scale counts trailing zeros: "1.50" has scale 2, so with 1 decimal place allowed it is
		// rejected even though it equals 1.5.
		int decimalPlaceInput = numericalValue.scale();
		if(decimalPlaceFormat < decimalPlaceInput){
			String strformat = ExceptionMessages.getPriceDecimalPlaceString();
			String str = String.format(strformat, decimalPlaceFormat);
			throw new InputCheckException(str);
		}

		BigDecimal maxValue = fileData.getInputMaxValue();
		// A null bound means no limit; compareTo ignores scale, so "100.00" against a maximum of
		// 100 passes.
		if ((maxValue != null) && (numericalValue.compareTo(maxValue) > 0)) {
			String strFormat = ExceptionMessages.getGreaterThanMaximumValueString();
			String str = String.format(strFormat, maxValue.toString());
			throw new InputCheckException(str);
		}

		BigDecimal minValue = fileData.getInputMinValue();
		if ((minValue != null) && (numericalValue.compareTo(minValue) < 0)) {
			String strFormat = ExceptionMessages.getLessThanMinimumValueString();
			String str = String.format(strFormat, minValue.toString());
			throw new InputCheckException(str);
		}
	}

	/**
	 * 文字種を算用数字に絞った文字チェックです
	 *
	 * @param checkedValue チェック対象値
	 * @throws CharacterCheckException チェックエラー
	 */
	@Override
	protected void checkCharacter(String checkedValue) throws CharacterCheckException {
		super.checkCharacter(checkedValue);

		// Only digits, '.' and '-' are allowed; their positions and counts aren't checked here,
		// and ',' is rejected.
		String numericCharacters = "1234567890.-";
		for (char c: checkedValue.toCharArray()) {
			if (numericCharacters.indexOf(c) < 0) {
				String strMessage = ExceptionMessages.getCharacterCheckNumericString();
				throw new CharacterCheckException(strMessage);
			}
		}
	}

}
