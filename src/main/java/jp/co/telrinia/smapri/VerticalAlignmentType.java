/*
 * Lists the three vertical alignments and turns an attribute value read from a data file into one
 * of them. The value may be a name or a digit, and anything unrecognised falls back to ALIGN_TOP.
 */
package jp.co.telrinia.smapri;

/**
 * VerticalAlignmentType.java
 * 縦方向整列の方法を表現する
 */
public enum VerticalAlignmentType {
	/**
	 * 上揃えををあらわす定数です。
	 */
	ALIGN_TOP,
	/**
	 * 中央揃えをあらわす定数です。
	 */
	ALIGN_CENTER,
	/**
	 * 下揃えをあらわす定数です。
	 */
	ALIGN_BOTTOM;
	
	/**
	 * データファイルに記録された属性値をVerticalAlignmentTypeに変換します。
	 * 
	 * @param pStr 変換するデータファイルの属性値
	 * @return 変換したVerticalAlignmentType、これが見つからないときはALIGN_TOP
	 */
	static VerticalAlignmentType valueOfFileData(String pStr) {
		VerticalAlignmentType ret;
		// Matching ignores case, so "ALIGNCENTER" and "1" both give ALIGN_CENTER. pStr must not be
		// null, since equalsIgnoreCase is called on it.
		if(pStr.equalsIgnoreCase("alignTop") || pStr.equalsIgnoreCase("0"))
			ret = ALIGN_TOP;
		else if(pStr.equalsIgnoreCase("alignCenter") || pStr.equalsIgnoreCase("1"))
			ret = ALIGN_CENTER;
		else if(pStr.equalsIgnoreCase("alignBottom") || pStr.equalsIgnoreCase("2"))
			ret = ALIGN_BOTTOM;
		else
			ret = ALIGN_TOP;
		return ret;
	}
}
