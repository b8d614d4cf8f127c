package jp.co.telrinia.smapri;

import java.io.Serializable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Holds one command item read from a settings file: the text of the root "command" element and its
 * type attribute.
 */
final class FormatCommandFileData extends FormatPrintItemFileData implements Serializable {

    /**
     * Must stay unchanged for previously serialized instances to keep deserializing.
     */
    private static final long serialVersionUID = 783570722878065359L;

    /* 設定ファイルのルート要素の名前です。 */
    public static final String ELEMENT_NAME_ROOT = "command";

    /* タイプ属性名です。 */
    private static final String ATTRIBUTE_NAME_TYPE = "type";

    /* タイプ属性値です。 */
    private String mType = "";

    /* コマンドです。 */
    private String mCommand = "";

    /**
     * コンストラクタ
     *
     * この項目データを作成します。
     */
    public FormatCommandFileData() {
        super();
    }

    /* (非 Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        // Only the element at nesting level 1 is read; a nested "command" element is ignored. The
        // match is on localName, which XMLFormatFile.load has the parser fill in.
        if (getNestedElementCount() == 1) {
            // 直下の要素に対して実行します。
            if (localName.equals(ELEMENT_NAME_ROOT)) {
                // 現時点の始まりの要素がルートの要素の場合
                // ルートの要素の属性を読み込みます。
                loadRootAttributes(attributes);

                // 要素の値の読み込みを開始します。
                startElementValue();
            }
        }
    }

    /* (非 Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        // The nesting count is read before super.endElement, mirroring startElement, which reads
        // it after super.startElement, so both compare the same level.
        if (getNestedElementCount() == 1) {
            // 直下の要素に対して実行します。
            if (localName.equals(ELEMENT_NAME_ROOT)) {
                // 要素の値をコマンドとして取得します。
                mCommand = endElementValue();
            }
        }

        super.endElement(uri, localName, qName);
    }

    /**
     * コマンドのタイプを取得します。
     *
     * @return コマンドのタイプを返します。
     */
    public String getType() {
        // Returns "" when the root element had no type attribute.
        return mType;
    }

    /**
     * コマンド文字列を取得します。
     *
     * @return コマンド文字列を返します。
     */
    public String getCommand() {
        return mCommand;
    }

    /* (非 Javadoc)
     * @see jp.co.telrinia.smapri.FormatPrintItemFileData#loadRootAttributes(org.xml.sax.Attributes)
     */
    @Override
    protected void loadRootAttributes(Attributes attributes) {
        super.loadRootAttributes(attributes);

        int count = attributes.getLength();
        for (int i = 0; i < count; i++) {
            String localName = attributes.getLocalName(i);
            String value = attributes.getValue(i);
            // Matched by local name only. If "type" appears more than once the last value wins;
            // without it mType stays "".
            if (localName.equals(ATTRIBUTE_NAME_TYPE)) {
                mType = value;
            }
        }
    }
}
