/*
 * Extends the print-item data with a field id number, which comes from a constructor argument or
 * from the root element's idNumber attribute during parsing.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;

import org.xml.sax.Attributes;

//フィールド値
class FormatFieldValueFileData extends FormatPrintItemFileData implements Serializable {

	private static final long serialVersionUID = -3318476963034276611L;

	//属性名
	private static final String ATTRIBUTE_NAME_ID_NUMBER = "idNumber";

	//フィールドのID番号
	private int _idNumber;

	//コンストラクタ
	protected FormatFieldValueFileData() {
		_idNumber = 0;
	}
	
	//コンストラクタ
	protected FormatFieldValueFileData(final int idNumber) {
		// Constructors are protected, so only subclasses and code in this package create
		// instances.
		_idNumber = idNumber;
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
					// A parsed attribute replaces the constructor value: built with 5 and read
					// with idNumber="7" gives 7, while an unparseable value keeps 5.
					_idNumber = Integer.parseInt(attributeValue);
				} catch (NumberFormatException e) {
				}
			}
		}
	}

	//フィールドのID番号を取得します。
	public int getIdNumber() {
		return _idNumber;
	}

}
