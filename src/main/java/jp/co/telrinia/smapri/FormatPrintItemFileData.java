/*
 * Reads the printItemName and printItemType attributes of a root element on top of what FileData
 * reads, leaving each one null when its attribute is absent.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;

import org.xml.sax.Attributes;

/**
 * フォーマットの印刷内容についてのフォーマットファイル情報を読み込むためのクラスです。
 */
public class FormatPrintItemFileData extends FileData implements Serializable
{
	/**
	 * シリアルバージョンUID
	 */
	private static final long serialVersionUID = -7443615580403278702L;

	private static final String ATTRIBUTE_NAME_PRINT_ITEM_NAME = "printItemName";
	private static final String ATTRIBUTE_NAME_PRINT_ITEM_TYPE = "printItemType";
	
	/**
	 * 印字内容名
	 */
	private String mPrintItemName = null;
	
	/**
	 * 印字内容の種別
	 */
	private String mPrintItemType = null;
	
	/* (非 Javadoc)
	 * @see jp.co.telrinia.smapri.FileData#loadRootAttributes(org.xml.sax.Attributes)
	 */
	@Override
	protected void loadRootAttributes(Attributes attributes) {
		super.loadRootAttributes(attributes);
		String attLname, attValue;
		
		int attLength = attributes.getLength();
		for (int i = 0; i < attLength; i++) {
			attLname = attributes.getLocalName(i); 
			attValue = attributes.getValue(i);
			// Matching uses the local name; once the parent has seen them, other attributes are
			// ignored here.
			if (attLname.equals(ATTRIBUTE_NAME_PRINT_ITEM_NAME)) {
				mPrintItemName = attValue;
			}
			else if (attLname.equals(ATTRIBUTE_NAME_PRINT_ITEM_TYPE)) {
				mPrintItemType = attValue;
			}
		}
	}
	
	public String getPrintItemName() {
		return mPrintItemName;
	}
	
	public String getPrintItemType() {
		return mPrintItemType;
	}
	
}
