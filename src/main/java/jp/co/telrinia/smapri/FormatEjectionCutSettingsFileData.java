/*
 * Collects an ejectionCutSettings element from a SAX stream. Its defaultValue attribute becomes a
 * boolean, and each command child directly under the root is parsed by its own
 * FormatCommandFileData handler and appended to a list in document order. startElement creates
 * that handler and passes it to startChildElement; endElement takes the parsed result back from
 * endChildElement when the matching element closes.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

//排出カット設定
final class FormatEjectionCutSettingsFileData extends FileData implements Serializable {

	private static final long serialVersionUID = -7544238113589832064L;

	public static final String ELEMENT_NAME_ROOT = "ejectionCutSettings";

	//属性名
	private static final String ATTRIBUTE_NAME_DEFAULT_VALUE = "defaultValue";

	//規定値
	private boolean _defaultValue = false;

	//コマンド
	private ArrayList<FormatCommandFileData> _commands = new ArrayList<FormatCommandFileData>();

	//コンストラクタ
	public FormatEjectionCutSettingsFileData() {
	}

	//要素の開始が発見された場合
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		int elementsNestedCount = getNestedElementCount();
		if (elementsNestedCount == 1) {
			if (localName.equals(ELEMENT_NAME_ROOT)) {
				loadRootAttributes(attributes);
			}
		} else if (elementsNestedCount == 2) {
			if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
				// Only command children at depth 2 get a handler here; other children and anything
				// deeper are not handled by this method.
				if (localName.equals("command")) {
					FormatCommandFileData fileData = new FormatCommandFileData();
					startChildElement(uri, localName, qName, attributes, fileData);
				}
			}
		}
	}

	//要素の終了が発見された場合
	public void endElement(String uri, String localName, String qName) throws SAXException {
		int elementsNestedCount = getNestedElementCount();
		if (elementsNestedCount == 2) {
			if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
				if (localName.equals("command")) {
					// The cast assumes endChildElement returns the FormatCommandFileData created
					// in startElement for this same element.
					FormatCommandFileData commandFileData = (FormatCommandFileData)endChildElement(uri, localName, qName);
					_commands.add(commandFileData);
				}
			}
		}
		super.endElement(uri, localName, qName);
	}

	//規定値を取得します。
	public boolean getDefaultValue() {
		return _defaultValue;
	}

	//コマンドを取得します。
	public List<FormatCommandFileData> getCommands() {
		// Returns the internal list itself, not a copy, so callers see and can change the parsed
		// commands.
		return _commands;
	}

	//ルート要素に関連付けられた属性をロードします。(派生先)
	protected void loadRootAttributes(Attributes attributes) {
		super.loadRootAttributes(attributes);

		int attributesLength = attributes.getLength();
		for (int i = 0; i < attributesLength; i++) {
			String attributeLocalName = attributes.getLocalName(i);
			String attributeValue = attributes.getValue(i);

			if (attributeLocalName.equals(ATTRIBUTE_NAME_DEFAULT_VALUE)) {
				// Converted with the shared toBoolean helper; without the attribute the value
				// stays false.
				_defaultValue = FormatFileData.toBoolean(attributeValue);
			}
		}
	}

}
