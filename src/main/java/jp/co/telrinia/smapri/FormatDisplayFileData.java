/*
 * Parses a display element into an ordered list of display lines. At depth 1 the root's attributes
 * go to loadRootAttributes. At depth 2 under a display root, each displayLine element gets a new
 * FormatDisplayLineFileData through startChildElement. At its closing tag, endChildElement hands
 * that object back, and it is appended to the list. Other child elements are skipped.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Elementの内容を保持するクラスです。
 */
final class FormatDisplayFileData extends FileData implements Serializable {

    private static final long serialVersionUID = -7773048965519156390L;
    
    /** ルート要素の要素名です。 */
    public static final String ELEMENT_NAME_ROOT = "display";

    /** 表示行のリストです。 */
    private ArrayList<FormatDisplayLineFileData> mLines = new ArrayList<FormatDisplayLineFileData>();

    /**
     * コンストラクター。
     */
    public FormatDisplayFileData() {
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        // This clears lines from any earlier parse, so a reused object starts with an empty list.
        mLines.clear();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
            throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        int nestedCount = getNestedElementCount();
        if (nestedCount == 1) {
            if (localName.equals(FormatDisplayFileData.ELEMENT_NAME_ROOT)) {
                // loadRootAttributes is not overridden in this class, so only what the superclass
                // reads is taken from the root.
                loadRootAttributes(attributes); // ルート属性の読み込み
            }
        } else if (nestedCount == 2) {
            if (getElementLocalName(0).equals(FormatDisplayFileData.ELEMENT_NAME_ROOT) && localName.equals("displayLine")) {
                // displayLine要素
                FormatDisplayLineFileData e = new FormatDisplayLineFileData();
                startChildElement(uri, localName, qName, attributes, e);
            }
        } 
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        if (getNestedElementCount() == 2) {
            if (getElementLocalName(0).equals(FormatDisplayFileData.ELEMENT_NAME_ROOT) && localName.equals("displayLine")) {
                // displayLine要素
                FormatDisplayLineFileData e = (FormatDisplayLineFileData) endChildElement(uri, localName, qName);
                // The cast holds because startElement created this type for the same tag at the
                // same depth; lines are appended in document order.
                mLines.add(e);
            }
        } 
        super.endElement(uri, localName, qName);
    }
    
    /**
     * 表示行のリストを取得します。
     * @return 表示行のリスト
     */
    public List<FormatDisplayLineFileData> getLines() {
        // This returns the live list itself, so a caller that changes it also changes this
        // object's lines.
        return mLines;
    }

}
