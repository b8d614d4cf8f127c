/*
 * Field value handler for graphicFieldValue roots: the outermost element's attributes are loaded
 * only when it carries that name.
 */
package jp.co.telrinia.smapri;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 形式ファイルのグラフィックフィールドの値を表すクラスです。
 */
public class FormatGraphicFieldValueFileData extends FormatFieldValueFileData {

	private static final long serialVersionUID = 6153048240331542101L;

	/** ルート要素名 */
	public static final String ELEMENT_NAME_ROOT = "graphicFieldValue";

	/**
	 * コンストラクタ
	 */
	public FormatGraphicFieldValueFileData() {
		super();
	}

	// 親クラスの DefaultHandler.startElement()をオーバーライド
	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);

		// Depth is 1 only for the outermost element, since super recorded it just above; other
		// depths and other names are ignored.
		if (getNestedElementCount() == 1 && localName.equals(ELEMENT_NAME_ROOT)) {
			loadRootAttributes(attributes);
		}
	}
}
