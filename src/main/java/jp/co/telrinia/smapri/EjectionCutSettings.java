/*
 * Holds the cut setting of a format as a tri-state Boolean, where null means unset and falls back
 * to the file data's default. getCommands emits the file data's cut commands only when the
 * resolved setting is true and, for a paged job, only on the last page; otherwise it returns an
 * empty array. setValue stores any value without checking it.
 */
package jp.co.telrinia.smapri;

import java.util.List;

/**
 * カット選択
 * 
 */
public class EjectionCutSettings extends FormatSettings {

	private static final long serialVersionUID = 7647977463862527012L;

	private Boolean mValue = null;

	EjectionCutSettings(FormatEjectionCutSettingsFileData fileData, FormatItemFinder formatFinder, ProjectItemFinder projectFinder) {
		super(fileData, formatFinder, projectFinder);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		Object cloneObject = super.clone();
		return cloneObject;
	}

	/* (非 Javadoc)
	 * @see jp.co.telrinia.smapri.FormatItem#getCommands(int, int)
	 */
	@Override
	public Command[] getCommands(int page, int pageCount) {
		Boolean settingValue = getValue();
		if (settingValue == null) {
			settingValue = getDefaultValue();
		}
		if (settingValue == null) {
			settingValue = false;
		}

		// ページ指定がある場合、最終ページ以外は無視
		if (page > 0) {
			if (pageCount <= 0) {
				settingValue = false;
			} else {
				if (page != pageCount) {
					settingValue = false;
				}
			}
		}

		Command[] value;
		if (settingValue) {
			FormatEjectionCutSettingsFileData fileData = (FormatEjectionCutSettingsFileData)getFileData();
			FormatItemFinder formatFinder = getFormatFinder();
			ProjectItemFinder projectFinder = getProjectFinder();

			List<FormatCommandFileData> commands = fileData.getCommands();
			value = new Command[commands.size()];
			for (int n = 0; n < value.length; n++) {
				FormatCommandFileData commandFileData = commands.get(n);
				value[n] = new Command(commandFileData, formatFinder, projectFinder);
			}
		} else {
			value = new Command[0];
		}

		return value;
	}

	/**
	 * Returns a primitive, so getCommands always has a non-null setting once the default has been
	 * applied.
	 */
	public boolean getDefaultValue() {
		FormatEjectionCutSettingsFileData fileData = (FormatEjectionCutSettingsFileData)getFileData();
		boolean value = fileData.getDefaultValue();
		return value;
	}

	/**
	 * カット選択の設定値
	 * @return 設定値
	 */
	public Boolean getValue() {
		return this.mValue;
	}

	public void setValue(Boolean value) throws InputCheckException {
		this.mValue = value;
	}

	public boolean isValueSet() {
		return (getValue() != null);
	}
}
