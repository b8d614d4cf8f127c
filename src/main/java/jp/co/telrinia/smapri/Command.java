/*
 * Wraps one command record from the format file data and produces its printable command string.
 * getCommand reads the raw text and XML-unescapes it when the format's version is below 1.5. It
 * then folds every line ending to a bare CR and applies the placeholder substitutions registered
 * through putSubstitution. The substitution map is per-instance state, so callers such as
 * DepthSettings register values before calling getCommand, and clone gives the copy its own map so
 * substitutions on one do not show in the other.
 */
package jp.co.telrinia.smapri;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * コマンド
 * 
 */
class Command extends PrintItem {

	private static final long serialVersionUID = 1927127632160496412L;

	/**
	 * Keys are placeholder strings and values are their replacements; a HashMap has no iteration
	 * order, so overlapping placeholders may be replaced in any order.
	 */
	private HashMap<String, String> mSubstitutions = new HashMap<String, String>();

	Command(FormatCommandFileData fileData, FormatItemFinder formatFinder, ProjectItemFinder projectFinder) {
		super(fileData, formatFinder, projectFinder);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		Command cloneObject = (Command)super.clone();
		if (this.mSubstitutions == null) {
			cloneObject.mSubstitutions = null;
		} else {
			cloneObject.mSubstitutions = new HashMap<String, String>(this.mSubstitutions);
		}
		return cloneObject;
	}

	/**
	 * コマンタイプの取得
	 * @return コマンドタイプ
	 */
	public CommandType getType() {
		FormatCommandFileData fileData = (FormatCommandFileData)getFileData();
		CommandType value = CommandType.valueOfFileData(fileData.getType());
		return value;
	}

	/**
	 * コマンド文字列のプレースホルダ文字列と置換文字列指定
	 * @param substitute プレースホルダ文字列
	 * @param replacemenet 置換文字列
	 */
	public void putSubstitution(String substitute, String replacemenet) {
		mSubstitutions.put(substitute, replacemenet);
	}

	/**
	 * コマンド文字列の置換指定クリア
	 */
	public void clearSubstitution() {
		mSubstitutions.clear();
	}

	/**
	 * コマンド文字列取得
	 * @return コマンド文字列
	 */
	public String getCommand() {
		FormatCommandFileData fileData = (FormatCommandFileData)getFileData();

		String value = fileData.getCommand();

		FormatItemFinder formatFinder = getFormatFinder();
		BigDecimal version = formatFinder.getVersion();
		boolean isNeedToUnescape;
		// A null version means no unescaping; e.g. version 1.4 compares below 1.5 so the text is
		// unescaped, while 1.5 or above is used as stored.
		if (version == null) {
			isNeedToUnescape = false;
		} else {
			BigDecimal normalVersion = BigDecimal.valueOf(1.5);
			if (version.compareTo(normalVersion) < 0) {
				isNeedToUnescape = true;
			} else {
				isNeedToUnescape = false;
			}
		}
		if (isNeedToUnescape) {
			value = FileData.unescapeXmlString(value, false);
		}

		// Converting CRLF first keeps it from becoming two CRs; e.g. "A\r\nB\nC" becomes
		// "A\rB\rC".
		value = value.replace("\r\n", "\r").replace('\n', '\r');

		// プレースホルダを置換文字列に置換
		for (Map.Entry<String, String> entry : mSubstitutions.entrySet()) {
			String substitute = entry.getKey();
			String replacement = entry.getValue();
			// Entries with a null key or value are skipped, since String.replace throws on null
			// arguments.
			if ((substitute == null) || (replacement == null)) {
				continue;
			}
			value = value.replace(substitute, replacement);
		}

		return value;
	}
}
