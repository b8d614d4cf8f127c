/*
 * Parses a depthSettings element: its substitutionString and defaultValue attributes and its
 * direct command and depth children. Each child is built by its own parser object. At depth 1 the
 * root attributes are read. At depth 2 under a depthSettings root, a new FormatCommandFileData or
 * FormatDepthFileData receives the start event through startChildElement. At the matching closing
 * tag, endChildElement returns that object, which is cast and appended to the list for its kind,
 * so document order is kept within each list. The list getters return the lists themselves.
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
final class FormatDepthSettingsFileData extends FileData implements Serializable {

    private static final long serialVersionUID = 6199745223412669431L;
    
    /** ルート要素の要素名です。 */
    public static final String ELEMENT_NAME_ROOT = "depthSettings";

    /** 属性名です。 */
    private static final String ATTRIBUTE_NAME_SUBSTITUTION_STRING = "substitutionString";
    /** 属性名です。 */
    private static final String ATTRIBUTE_NAME_DEFAULT_VALUE = "defaultValue";

    /** 置換文字です。 */
    private String mSubstitutionString = "";
    /** 深度設定値の規定値です。 */
    private String mDefaultValue = "";
    /** コマンドのリストです。 */
    private ArrayList<FormatCommandFileData> mCommands = new ArrayList<FormatCommandFileData>();
    /** 深度設定値のリストです。 */
    private ArrayList<FormatDepthFileData> mDepths = new ArrayList<FormatDepthFileData>();

    /**
     * コンストラクター。
     */
    public FormatDepthSettingsFileData() {
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        // This empties the depth list before a new parse, so depth entries from an earlier
        // document are not kept.
        mDepths.clear();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
            throws SAXException {
        // Only the root and its direct children are matched in this method; elements deeper than
        // depth 2 are not handled here.
        super.startElement(uri, localName, qName, attributes);
        int nestedCount = getNestedElementCount();
        if (nestedCount == 1) {
            if (localName.equals(FormatDepthSettingsFileData.ELEMENT_NAME_ROOT)) {
                loadRootAttributes(attributes); // ルート属性の読み込み
            }
        } else if (nestedCount == 2) {
            if (getElementLocalName(0).equals(FormatDepthSettingsFileData.ELEMENT_NAME_ROOT)) {
                // The tag name command is matched as a literal here and in endElement; both
                // spellings must agree, or a child will be started and never collected.
                if (localName.equals("command")) {
                    // コマンド
                    FormatCommandFileData e = new FormatCommandFileData();
                    // The new child receives the start event; the endChildElement call in
                    // endElement for the same tag returns it, and that call is where the cast to
                    // this type is made.
                    startChildElement(uri, localName, qName, attributes, e);
                } else if (localName.equals(FormatDepthFileData.ELEMENT_NAME_ROOT)) {
                    // 深度設定値
                    FormatDepthFileData e = new FormatDepthFileData();
                    // The depth child reuses FormatDepthFileData's root name, which is the same
                    // name that parser checks at its own depth 1.
                    startChildElement(uri, localName, qName, attributes, e);
                }
            }
        } 
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        if (getNestedElementCount() == 2) {
            if (getElementLocalName(0).equals(FormatDepthSettingsFileData.ELEMENT_NAME_ROOT)) {
                if (localName.equals("command")) {
                    // コマンド
                    FormatCommandFileData e = (FormatCommandFileData) endChildElement(uri, localName, qName);
                    // The cast holds because startElement created a FormatCommandFileData for this
                    // same tag at this same depth.
                    mCommands.add(e);
                } else if (localName.equals(FormatDepthFileData.ELEMENT_NAME_ROOT)) {
                    // 深度設定値
                    FormatDepthFileData e = (FormatDepthFileData) endChildElement(uri, localName, qName);
                    // Depth entries are appended in closing-tag order, so the list follows their
                    // order in the document.
                    mDepths.add(e);
                }
            }
        }
        // The superclass is called after the child has been collected at depth 2.
        super.endElement(uri, localName, qName);
    }

    /**
     * 置換文字を取得します。
     * @return 置換文字
     */
    public String getSubstitutionString() {
        return mSubstitutionString;
    }
    
    /**
     * 深度設定値の規定値を取得します。
     * @return 深度設定値の規定値
     */
    public String getDefaultValue() {
        return mDefaultValue;
    }

    /**
     * コマンドのリストを取得します。
     * @return コマンドのリスト
     */
    public List<FormatCommandFileData> getCommands() {
        // This returns the live list rather than a copy, so a caller's changes show up in this
        // object.
        return mCommands;
    }

    /**
     * 深度設定値のリストを取得します。
     * @return 深度設定値のリスト
     */
    public List<FormatDepthFileData> getDepths() {
        return mDepths;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadRootAttributes(final Attributes attributes) {
        super.loadRootAttributes(attributes);

        int attributeLength = attributes.getLength();
        for (int n = 0; n < attributeLength; n++) {
            String attributeLocalName = attributes.getLocalName(n);
            String attributeValue = attributes.getValue(n);
            if (attributeLocalName.equals(ATTRIBUTE_NAME_SUBSTITUTION_STRING)) { // 置換文字
                // Both attributes are stored verbatim, and an absent one stays empty.
                mSubstitutionString = attributeValue;
            } else if (attributeLocalName.equals(ATTRIBUTE_NAME_DEFAULT_VALUE)) { // 深度設定値の規定値
                mDefaultValue = attributeValue;
            } 
        }
    }
}
