/*
 * Print item that exposes the command type and raw text held by its FormatTextDataFileData. Both
 * getters cast getFileData() to that type, which the constructor requires.
 */
package jp.co.telrinia.smapri;

class TextData extends PrintItem {
	private static final long serialVersionUID = -22399019599656598L;

	TextData(FormatTextDataFileData fileData,
			FormatItemFinder formatFinder,
			ProjectItemFinder projectFinder) {
		super(fileData, formatFinder, projectFinder);
	}
	
	public CommandType getType() {
		CommandType ret;
		FormatTextDataFileData fileData = (FormatTextDataFileData)getFileData();
		ret = CommandType.valueOfFileData(fileData.getType());
		return ret;
	}
	
	public String getTextData() {
		String ret;
		FormatTextDataFileData fileData = (FormatTextDataFileData)getFileData();
		ret = fileData.getTextData();
		return ret;
	}
	
}
