/*
 * Exposes a date-time field from the format file data as an input entry whose entered number is
 * the amount to add in a chosen unit. Two sources configure the addition: a fixed value and a copy
 * from another field. Every method re-derives the units from the file data on each call, checking
 * the fixed source before the copy source. getLength turns the unit's maximum into a digit count,
 * getDefaultValue and getValue choose between stored, referenced and entered values, and
 * isInputItem and isDisplay report whether the field is editable or shown.
 */
package jp.co.telrinia.smapri;

/**
 * 日時系フィールド
 * 
 * 
 */
public class DateTimeFieldEntry extends FieldEntry {

	private static final long serialVersionUID = -8407730779395768820L;

	/**
	 * Set by setAlternativeTextPrinting and read only together with the file data's enabled flag
	 * in getAlternativeTextPrinting.
	 */
	private boolean mAlternativeTextPrinting = false;

	DateTimeFieldEntry(FormatDateTimeFieldEntryFileData fileData, FormatItemFinder formatFinder, ProjectItemFinder projectFinder) {
		super(fileData, formatFinder, projectFinder);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		Object cloneObject = super.clone();
		return cloneObject;
	}

	@Override
	public String getFieldName() {
		FormatDateTimeFieldEntryFileData fileData = (FormatDateTimeFieldEntryFileData)getFileData();
		String value = fileData.getName();
		return value;
	}

	@Override
	public int getLength() {
		FormatDateTimeFieldEntryFileData fileData = (FormatDateTimeFieldEntryFileData)getFileData();
		DateTimeAdditionalValueUnitType fixedAdditionalValueUnit = DateTimeAdditionalValueUnitType.valueOfFileData(fileData.getFixedAdditionalValueUnit());
		DateTimeAdditionalValueUnitType copyAdditionalValueUnit = DateTimeAdditionalValueUnitType.valueOfFileData(fileData.getCopyAdditionalValueUnit());
		boolean fixedValueInput = fileData.getFixedAdditionalValueInput();
		boolean copyValueInput = fileData.getCopyAdditionalValueInput();

		// 使用する加算単位タイプを選ぶ
		//   優先順位は固定値＞フィールドコピーの順
		//   入力不可の場合は優先しない
		DateTimeAdditionalValueUnitType additionalValueUnit;
		// A unit only counts when its input flag is on; e.g. fixed unit DAY with input off and
		// copy unit MONTH with input on yields MONTH, so the length becomes 2.
		if ((fixedAdditionalValueUnit != DateTimeAdditionalValueUnitType.NO_ADDITION) && fixedValueInput) {
			additionalValueUnit = DateTimeAdditionalValueUnitType.valueOfFileData(
					fileData.getFixedAdditionalValueUnit());
		} else if ((copyAdditionalValueUnit != DateTimeAdditionalValueUnitType.NO_ADDITION) && copyValueInput) {
			additionalValueUnit = DateTimeAdditionalValueUnitType.valueOfFileData(
					fileData.getCopyAdditionalValueUnit());
		} else {
			additionalValueUnit = DateTimeAdditionalValueUnitType.NO_ADDITION;
		}

		// Length is the digit count of the maximum: YEAR (9) gives 1, MONTH (99) gives 2, DAY,
		// DAY_MINUS_1 and HOUR (999) give 3, and NO_ADDITION gives 0.
		int maxValue = getMaxAdditionalValue(additionalValueUnit);
		int value;
		if (maxValue <= 0) {
			value = 0;
		} else {
			String maxValueString = Integer.toString(maxValue);
			value = maxValueString.length();
		}
		return value;
	}

	@Override
	public CharacterCheckType getCharacterCheckType() {
		return CharacterCheckType.NUMERIC;
	}

	@Override
	public LengthCheckType getLengthCheckType() {
		return LengthCheckType.INPUT_REQUIRED;
	}

	@Override
	public String getDefaultValue() {
		FormatDateTimeFieldEntryFileData fileData = (FormatDateTimeFieldEntryFileData)getFileData();
		DateTimeAdditionalValueUnitType fixedAdditionalValueUnit = DateTimeAdditionalValueUnitType.valueOfFileData(fileData.getFixedAdditionalValueUnit());
		DateTimeAdditionalValueUnitType copyAdditionalValueUnit = DateTimeAdditionalValueUnitType.valueOfFileData(fileData.getCopyAdditionalValueUnit());

		String value;
		// Unlike getLength, this ignores the input flags: a fixed unit other than NO_ADDITION wins
		// even when its input is off.
		if (fixedAdditionalValueUnit != DateTimeAdditionalValueUnitType.NO_ADDITION) {
			value = fileData.getFixedAdditionalValue();
		} else if (copyAdditionalValueUnit != DateTimeAdditionalValueUnitType.NO_ADDITION) {
			// 参照先フィールドの値を取得
			int referenceFieldIdNumber = fileData.getCopyAdditionalValueCopyFieldIdNumber();
			FormatItemFinder formatFinder = getFormatFinder();
			ProjectItemFinder projectFinder = getProjectFinder();
			// Resolves the referenced field's current value through this entry's own finders.
			FieldValue fieldValue = new FieldValue(referenceFieldIdNumber, formatFinder, projectFinder, null);

			try {
				value = fieldValue.getFieldValueString();
			} catch (FieldValueException e) {
				e.printStackTrace();
				value = "";
			}
		} else {
			value = "";
		}
		// Callers always receive a non-null string, even when the file data's fixed value is null.
		if (value == null) {
			value = "";
		}
		return value;
	}

	@Override
	public String getValue() {
		FormatDateTimeFieldEntryFileData fileData = (FormatDateTimeFieldEntryFileData)getFileData();
		DateTimeAdditionalValueUnitType fixedAdditionalValueUnit = DateTimeAdditionalValueUnitType.valueOfFileData(fileData.getFixedAdditionalValueUnit());
		DateTimeAdditionalValueUnitType copyAdditionalValueUnit = DateTimeAdditionalValueUnitType.valueOfFileData(fileData.getCopyAdditionalValueUnit());

		String value;
		// When the active source takes input, the entered value from the superclass is returned. A
		// fixed source without input returns its stored value, while a copy source without input,
		// or no source at all, returns null.
		if (fixedAdditionalValueUnit != DateTimeAdditionalValueUnitType.NO_ADDITION) {
			if (fileData.getFixedAdditionalValueInput()) {
				value = super.getValue();
			} else {
				value = fileData.getFixedAdditionalValue();
			}
		} else if (copyAdditionalValueUnit != DateTimeAdditionalValueUnitType.NO_ADDITION) {
			if (fileData.getCopyAdditionalValueInput()) {
				value = super.getValue();
			} else {
				value = null;
			}
		} else {
			value = null;
		}
		return value;
	}

	/**
	 * 日時連動加算単位タイプの取得
	 * @return 日時連動加算単位タイプ
	 */
	public DateTimeAdditionalValueUnitType getAdditionalValueUnitType() {
		FormatDateTimeFieldEntryFileData fileData = (FormatDateTimeFieldEntryFileData)getFileData();
		DateTimeAdditionalValueUnitType fixedAdditionalValueUnit = DateTimeAdditionalValueUnitType.valueOfFileData(fileData.getFixedAdditionalValueUnit());
		DateTimeAdditionalValueUnitType copyAdditionalValueUnit = DateTimeAdditionalValueUnitType.valueOfFileData(fileData.getCopyAdditionalValueUnit());

		DateTimeAdditionalValueUnitType value;
		// Uses the same priority as getValue but ignores the input flags; it returns null rather
		// than NO_ADDITION when neither source adds anything.
		if (fixedAdditionalValueUnit != DateTimeAdditionalValueUnitType.NO_ADDITION) {
			value = fixedAdditionalValueUnit;
		} else if (copyAdditionalValueUnit != DateTimeAdditionalValueUnitType.NO_ADDITION) {
			value = copyAdditionalValueUnit;
		} else {
			value = null;
		}
		return value;
	}

	/**
	 * 表示を付与するかどうかの取得
	 * @return true:表示を付与する、false:表示を付与しない
	 */
	public boolean isDisplay() {
		FormatDateTimeFieldEntryFileData fileData = (FormatDateTimeFieldEntryFileData)getFileData();

		boolean fixedValueInput = fileData.getFixedAdditionalValueInput();
		boolean copyValueInput  = fileData.getCopyAdditionalValueInput();
		boolean display         = fileData.getDisplay();
		boolean alternativeTextEnabled = fileData.getAlternativeTextEnabled();

		// いずれかが有効なら表示を付与する
		return (fixedValueInput || copyValueInput || display || alternativeTextEnabled);
	}

	/**
	 * 代替印字を有効にするかどうかの取得
	 * @return true:代替印字を有効、false:代替印字を無効
	 */
	public boolean isAlternativeTextEnabled() {
		FormatDateTimeFieldEntryFileData fileData = (FormatDateTimeFieldEntryFileData)getFileData();
		boolean value = fileData.getAlternativeTextEnabled();
		return value;
	}

	/**
	 * 代替印字の指定の取得
	 * @return true:代替印字を使う、false:代替印字をつかわない
	 */
	public boolean getAlternativeTextPrinting() {
		FormatDateTimeFieldEntryFileData fileData = (FormatDateTimeFieldEntryFileData)getFileData();
		boolean alternativeTextEnabled = fileData.getAlternativeTextEnabled();
		// Both conditions must hold, so setting the switch true has no effect while alternative
		// text is disabled in the file data.
		return alternativeTextEnabled && mAlternativeTextPrinting;
	}

	/**
	 * 代替印字の指定
	 * @param enabled true:代替印字を使う、false:代替印字をつかわない
	 */
	public void setAlternativeTextPrinting(boolean enabled) {
		mAlternativeTextPrinting = enabled;
	}

	/**
	 * 代替テキストの取得
	 * @return 代替テキスト
	 */
	public String getAlternativeText() {
		FormatDateTimeFieldEntryFileData fileData = (FormatDateTimeFieldEntryFileData)getFileData();
		String value = fileData.getAlternativeText();
		return value;
	}

	/* (非 Javadoc)
	 * @see jp.co.telrinia.smapri.FieldEntry#isInputItem()
	 */
	@Override
	boolean isInputItem() {
		FormatDateTimeFieldEntryFileData fileData = (FormatDateTimeFieldEntryFileData)getFileData();
		boolean fixedValueInput = fileData.getFixedAdditionalValueInput();
		boolean copyValueInput  = fileData.getCopyAdditionalValueInput();

		// The entry is editable when either source accepts input, regardless of whether that
		// source's unit is NO_ADDITION.
		return (fixedValueInput || copyValueInput);
	}

	/* (非 Javadoc)
	 * @see jp.co.telrinia.smapri.FieldEntry#isInputDisplayItem()
	 */
	@Override
	boolean isInputDisplayItem() {
		boolean value = isDisplay();
		return value;
	}

	/**
	 * 日時連動加算の最大値を取得
	 * @param unit
	 * @return 最大値
	 */
	private static int getMaxAdditionalValue(DateTimeAdditionalValueUnitType unit) {
		int value;
		// Gives the largest addable amount per unit; getLength uses only its digit count.
		// NO_ADDITION and any other value give 0, which makes the field length 0.
		switch (unit) {
		case YEAR:
			value = 9;
			break;
		case MONTH:
			value = 99;
			break;
		case DAY:
			value = 999;
			break;
		case DAY_MINUS_1:
			value = 999;
			break;
		case HOUR:
			value = 999;
			break;
		case NO_ADDITION:
			value = 0;
			break;
		default:
			value = 0;
			break;
		}
		return value;
	}
}
