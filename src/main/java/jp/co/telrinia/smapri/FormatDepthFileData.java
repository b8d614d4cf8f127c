/*
 * Captures the text content of a depth element as a string. startElement begins text capture only
 * for a depth element at nesting depth 1. endElement, before passing the event up, ends the
 * capture and stores the result. If no depth root appears, the setting value stays empty.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Elementの内容を保持するクラスです。
 */
final class FormatDepthFileData extends FileData implements Serializable {

    private static final long serialVersionUID = 3422735849628649364L;
    
    /** ルート要素の要素名です。 */
    public static final String ELEMENT_NAME_ROOT = "depth";

    /** depth要素の深度設定値です。要素テキストとして格納されています。 */
    private String mSettingValue = "";

    /**
     * コンストラクター。
     */
    public FormatDepthFileData() {
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
            throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if ((getNestedElementCount() == 1) && localName.equals(FormatDepthFileData.ELEMENT_NAME_ROOT)) {
            startElementValue();
        } 
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        // The test uses the same condition as startElement, so the start and the end of text
        // capture stay paired on the same element.
        if ((getNestedElementCount() == 1) && localName.equals(FormatDepthFileData.ELEMENT_NAME_ROOT)) {
            // depth要素の要素テキストを格納します。
            mSettingValue = endElementValue();
        } 
        super.endElement(uri, localName, qName);
    }

    /**
     * depth要素の深度設定値を取得します。
     * @return 設定値
     */
    public String getSettingValue() {
        return mSettingValue;
    }

}
