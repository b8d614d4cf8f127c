/*
 * Holds an optional horizontal and vertical position correction and turns them into printer
 * commands. Allowed ranges and placeholder strings come from the
 * FormatPositionCorrectionSettingsFileData cast from getFileData, and each setter checks its value
 * against that range before storing it. getCommands builds one Command per command entry in the
 * file data and substitutes both signed values into each, producing none when neither value is
 * set.
 */
package jp.co.telrinia.smapri;

import java.util.List;

/**
 * 位置補正設定
 */
public class PositionCorrectionSettings extends FormatSettings {

	private static final long serialVersionUID = -1435794648462384594L;

	/**
	 * 値。未入力は null
	 */
	private Integer mHorizontalValue;

	/**
	 * 値。未入力は null
	 */
	private Integer mVerticalValue;

	/**
	 * コンストラクタ
	 * @param fileData 対象となるファイルデータ
	 * @param formatFinder コマンド書式検索
	 * @param projectFinder 書式完成品検索
	 */
	PositionCorrectionSettings(FormatPositionCorrectionSettingsFileData fileData, FormatItemFinder formatFinder, ProjectItemFinder projectFinder) {
		super(fileData, formatFinder, projectFinder);

		// Both values start as null, so a new instance yields no commands until a setter stores
		// one.
		mHorizontalValue = null;
		mVerticalValue = null;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		Object cloneObject = super.clone();

		//ステートの項目にコピーすべき項目は存在しない

		return cloneObject;
	}

	@Override
	public Command[] getCommands(int page, int pageCount) {
		Command[] commands;

		Integer horizontalValue = getHorizontalValue();
		Integer verticalValue = getVerticalValue();

		// With both axes unset there is no correction, so an empty array is returned rather than
		// commands carrying zeros.
		if ((horizontalValue == null) && (verticalValue == null)) {
			commands = new Command[0];
		} else {
			// Once one axis is set, the other defaults to 0 so every command still gets both
			// substitutions; for example horizontal 5 with vertical null becomes "+5" and "+0".
			if (horizontalValue == null) {
				horizontalValue = 0;
			}
			if (verticalValue == null) {
				verticalValue = 0;
			}

			String horizontalValueString = Integer.toString(horizontalValue);
			// Non-negative values get an explicit plus sign: 0 becomes "+0" and 12 becomes "+12",
			// while -3 keeps its own "-3".
			if (!horizontalValueString.startsWith("-")) {
				horizontalValueString = "+" + horizontalValueString;
			}
			String verticalValueString = Integer.toString(verticalValue);
			if (!verticalValueString.startsWith("-")) {
				verticalValueString = "+" + verticalValueString;
			}

			final FormatPositionCorrectionSettingsFileData fileData = (FormatPositionCorrectionSettingsFileData)getFileData();
			final FormatPositionCorrectionFileData horizontalFileData = fileData.getHorizontalPositionCorrection();
			final FormatPositionCorrectionFileData verticalFileData = fileData.getVerticalPositionCorrection();
			final FormatItemFinder formatFinder = getFormatFinder();
			final ProjectItemFinder projectFinder = getProjectFinder();

			final String horizontalSubstitutionString = horizontalFileData.getSubstitutionString();
			final String verticalSubstitutionString = verticalFileData.getSubstitutionString();

			// Commands keep the file's list order, and each gets the horizontal replacement first,
			// then the vertical one.
			final List<FormatCommandFileData> commandFileDataList = fileData.getCommands();
			commands = new Command[commandFileDataList.size()];
			for (int n = 0; n < commands.length; n++) {
				FormatCommandFileData commandFileData = commandFileDataList.get(n);
				commands[n] = new Command(commandFileData, formatFinder, projectFinder);
				commands[n].putSubstitution(horizontalSubstitutionString, horizontalValueString);
				commands[n].putSubstitution(verticalSubstitutionString, verticalValueString);
			}
		}

		return commands;
	}

	/**
	 * The bound is read from the file data on every call rather than cached.
	 */
	public int getHorizontalMinValue() {
		int value;

		final FormatPositionCorrectionSettingsFileData fileData = (FormatPositionCorrectionSettingsFileData)getFileData();
		final FormatPositionCorrectionFileData horizontalFileData = fileData.getHorizontalPositionCorrection();
		value = horizontalFileData.getMinValue();

		return value;
	}

	public int getHorizontalMaxValue() {
		int value;

		final FormatPositionCorrectionSettingsFileData fileData = (FormatPositionCorrectionSettingsFileData)getFileData();
		final FormatPositionCorrectionFileData horizontalFileData = fileData.getHorizontalPositionCorrection();
		value = horizontalFileData.getMaxValue();

		return value;
	}

	public int getVerticalMinValue() {
		int value;

		final FormatPositionCorrectionSettingsFileData fileData = (FormatPositionCorrectionSettingsFileData)getFileData();
		final FormatPositionCorrectionFileData verticalFileData = fileData.getVerticalPositionCorrection();
		value = verticalFileData.getMinValue();

		return value;
	}

	public int getVerticalMaxValue() {
		int value;

		final FormatPositionCorrectionSettingsFileData fileData = (FormatPositionCorrectionSettingsFileData)getFileData();
		final FormatPositionCorrectionFileData verticalFileData = fileData.getVerticalPositionCorrection();
		value = verticalFileData.getMaxValue();

		return value;
	}

	public Integer getHorizontalValue() {
		return mHorizontalValue;
	}

	public Integer getVerticalValue() {
		return mVerticalValue;
	}

	/**
	 * The range check runs before assignment, so a rejected value leaves the previous one in
	 * place; null skips the check and clears the axis.
	 */
	public void setHorizontalValue(Integer value) throws InputCheckException {
		checkHorizontalValue(value);

		mHorizontalValue = value;
	}

	public void setVerticalValue(Integer value) throws InputCheckException {
		checkVerticalValue(value);

		mVerticalValue = value;
	}

	/**
	 * True when either axis is set, the same test getCommands uses to decide whether to emit
	 * commands.
	 */
	public boolean isValueSet() {
		return (getHorizontalValue() != null) || (getVerticalValue() != null);
	}

	/**
	 * 水平方向値のチェック
	 * @param value チェック対象値、 null の場合はチェックしない。
	 * @throws InputCheckException チェックエラー
	 */
	protected void checkHorizontalValue(Integer value) throws InputCheckException {
		if (value != null) {
			int minValue = getHorizontalMinValue();
			int maxValue = getHorizontalMaxValue();

			// Bounds are inclusive: with min -10 and max 10, both -10 and 10 pass and 11 throws,
			// with min and max filled into the message format.
			if ((value < minValue) || (maxValue < value)) {
				String strFormat = ExceptionMessages.getInputCheckHorizontalPositionCorrectionInvalidValueString();
				String str = String.format(strFormat, minValue, maxValue);
				throw new InputCheckException(str);
			}
		}
	}

	/**
	 * 垂直方向値のチェック
	 * @param value チェック対象値、 null の場合はチェックしない。
	 * @throws InputCheckException チェックエラー
	 */
	protected void checkVerticalValue(Integer value) throws InputCheckException {
		if (value != null) {
			int minValue = getVerticalMinValue();
			int maxValue = getVerticalMaxValue();

			// Same inclusive test as the horizontal check, using the vertical bounds and message.
			if ((value < minValue) || (maxValue < value)) {
				String strFormat = ExceptionMessages.getInputCheckVerticalPositionCorrectionInvalidValueString();
				String str = String.format(strFormat, minValue, maxValue);
				throw new InputCheckException(str);
			}
		}
	}

}
