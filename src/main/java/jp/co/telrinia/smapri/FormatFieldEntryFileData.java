/*
 * Holds the numeric idNumber taken from a root element's attributes. loadRootAttributes overrides
 * the base hook, calls it first, and then scans every attribute by local name.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;

import org.xml.sax.Attributes;

//フィールド
class FormatFieldEntryFileData extends FileData implements Serializable {

	private static final long serialVersionUID = 926174130126233769L;
	
	//属性名
	private static final String ATTRIBUTE_NAME_ID_NUMBER = "idNumber";
	
	//フィールドのID番号
	private int _idNumber = 0;

	//コンストラクタ
	public FormatFieldEntryFileData() {
	}

	//フィールドのID番号を取得します。
	public int getIdNumber() {
		return _idNumber;
	}

	//ルート要素に関連付けられた属性をロードします。(派生先)
	protected void loadRootAttributes(Attributes attributes) {
		super.loadRootAttributes(attributes);

		int attributesLength = attributes.getLength();
		for (int i = 0; i < attributesLength; i++) {
			String attributeLocalName = attributes.getLocalName(i);
			String attributeValue = attributes.getValue(i);

			if (attributeLocalName.equals(ATTRIBUTE_NAME_ID_NUMBER)) {
				try {
					// An unparseable value such as "x1" is ignored, and the id stays at 0.
					_idNumber = Integer.parseInt(attributeValue);
				} catch (NumberFormatException e) {
				}
			}
		}
	}

}
