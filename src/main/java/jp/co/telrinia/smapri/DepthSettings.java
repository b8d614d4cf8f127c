/*
 * Holds the depth (print face or placement number) setting of a format: a caller-set value,
 * checked against the allowed strings, and the commands that carry it to the printer. setValue
 * accepts null, the empty string, the file data's default, or any Depth setting value, and throws
 * InputCheckException for anything else. getCommands uses the set value, or the default if none is
 * set, and when that is non-empty builds one Command per command record with the file data's
 * placeholder mapped to that value. The Depth list is built lazily on first use and cached, and
 * clone deep-copies it.
 */
package jp.co.telrinia.smapri;

import java.util.ArrayList;
import java.util.List;

/**
 * 印面 / 貼り付け 番号指定
 * 
 */
public class DepthSettings extends FormatSettings {

	private static final long serialVersionUID = 3471032571930374987L;

	/**
	 * Filled lazily by getDepths; null means the list has not been built yet, so clone copies it
	 * only when it exists.
	 */
	private ArrayList<Depth> mDepths = null;

	/**
	 * Null means no value has been set, which makes getCommands fall back to the default.
	 */
	private String mValue = null;

	DepthSettings(FormatDepthSettingsFileData fileData, FormatItemFinder formatFinder, ProjectItemFinder projectFinder) {
		super(fileData, formatFinder, projectFinder);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		DepthSettings cloneObject = (DepthSettings)super.clone();

		if (this.mDepths == null) {
			cloneObject.mDepths = null;
		} else {
			cloneObject.mDepths = new ArrayList<Depth>();
			for (Depth depth : this.mDepths) {
				Depth cloneDepth = (Depth)depth.clone();
				cloneObject.mDepths.add(cloneDepth);
			}
		}

		return cloneObject;
	}

	/* (非 Javadoc)
	 * @see jp.co.telrinia.smapri.FormatItem#getCommands(int, int)
	 */
	@Override
	public Command[] getCommands(int page, int pageCount) {
		String settingValue = getValue();
		if (settingValue == null) {
			settingValue = getDefaultValue();
		}
		if (settingValue == null) {
			settingValue = "";
		}

		Command[] value;
		// An empty value emits no commands; e.g. after setValue("") the value is non-null, so the
		// default is not consulted and output is suppressed even when a default exists.
		if (settingValue.length() <= 0) {
			value = new Command[0];
		} else {
			FormatDepthSettingsFileData fileData = (FormatDepthSettingsFileData)getFileData();
			FormatItemFinder formatFinder = getFormatFinder();
			ProjectItemFinder projectFinder = getProjectFinder();

			String substitutionString = fileData.getSubstitutionString();
			List<FormatCommandFileData> commands = fileData.getCommands();
			value = new Command[commands.size()];
			for (int n = 0; n < value.length; n++) {
				FormatCommandFileData commandFileData = commands.get(n);
				// Every command receives the same placeholder-to-value pair, which getCommand
				// applies when the command string is read.
				value[n] = new Command(commandFileData, formatFinder, projectFinder);

				// プレースホルダを指定してデータ上の値に置換指定
				value[n].putSubstitution(substitutionString, settingValue);
			}
		}

		return value;
	}

	/**
	 * 印面・貼り付け番号指定の印面情報リストの取得
	 * @return リスト
	 */
	public List<Depth> getDepths() {
		if (this.mDepths == null) {
			this.mDepths = new ArrayList<Depth>();

			FormatItemFinder formatFinder = getFormatFinder();
			ProjectItemFinder projectFinder = getProjectFinder();

			FormatDepthSettingsFileData fileData = (FormatDepthSettingsFileData)getFileData();
			List<FormatDepthFileData> depthFileDatas = fileData.getDepths();
			for (FormatDepthFileData depthFileData : depthFileDatas) {
				Depth depth = new Depth(depthFileData, formatFinder, projectFinder);
				this.mDepths.add(depth);
			}
		}

		// Returns a copy of the cached list, so callers can add or remove entries without changing
		// it, although the Depth objects themselves are shared.
		ArrayList<Depth> value = new ArrayList<Depth>(this.mDepths);
		return value;
	}

	public String getDefaultValue() {
		FormatDepthSettingsFileData fileData = (FormatDepthSettingsFileData)getFileData();
		String value = fileData.getDefaultValue();
		return value;
	}

	public String getValue() {
		return this.mValue;
	}


	/**
	 * 印面・貼り付け番号指定の値設定
	 * @param value 値　設定可能文字列：空文字列、印面・貼り付け番号指定のデフォルト値、印面リストの値
	 * @throws InputCheckException
	 */
	public void setValue(String value) throws InputCheckException {
		// Null skips the check and clears the value, so getCommands reverts to the default.
		if (value != null) {
			checkValue(value);
		}

		this.mValue = value;
	}

	public boolean isValueSet() {
		return (getValue() != null);
	}

	/**
	 * 入力チェック
	 * @param value チェックする文字列
	 * @throws InputCheckException
	 */
	protected void checkValue(String value) throws InputCheckException {
		// Checks run in order and stop at the first match: the empty string, then the default,
		// then each Depth setting value. E.g. with default "1" and depths "2" and "3", "3" passes
		// at the list scan while "4" throws. The scan also builds the cached Depth list if it is
		// not built yet.
		boolean checkResult = false;

		// 空文字列か？
		if (!checkResult) {
			if (value.equals("")) {
				checkResult = true;
			}
		}

		// デフォルト値か？
		if (!checkResult) {
			String defaultValue = getDefaultValue();
			if (value.equals(defaultValue)) {
				checkResult = true;
			}
		}

		// 印面リストに含まれるか？
		if (!checkResult) {
			List<Depth> depths = getDepths();
			for (Depth depth : depths) {
				String settingValue = depth.getSettingValue();
				if (value.equals(settingValue)) {
					checkResult = true;
					break;
				}
			}
		}

		// 入力チェック　エラー
		if (!checkResult) {
			String message = ExceptionMessages.getInputCheckDepthInvalidValueString();
			throw new InputCheckException(message);
		}
	}
}
