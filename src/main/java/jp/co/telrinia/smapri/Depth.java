/*
 * Wraps one depth entry from the format file data and exposes its setting value, the string
 * DepthSettings compares input against; clone relies on the superclass copy, since the class adds
 * no fields.
 */
package jp.co.telrinia.smapri;

public class Depth extends FormatItem {

	private static final long serialVersionUID = 6793015434232974770L;

	Depth(FormatDepthFileData fileData, FormatItemFinder formatFinder, ProjectItemFinder projectFinder) {
		super(fileData, formatFinder, projectFinder);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		Object cloneObject = super.clone();
		return cloneObject;
	}

	/**
	 * 印面番号を指定するための設定値の取得
	 * @return 設定値
	 */
	public String getSettingValue() {
		FormatDepthFileData fileData = (FormatDepthFileData)getFileData();
		String value = fileData.getSettingValue();
		return value;
	}

}
