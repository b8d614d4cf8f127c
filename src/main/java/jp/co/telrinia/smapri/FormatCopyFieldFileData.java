/*
 * Reads the attributes of a copyField root element from SAX events into five values: an id number,
 * a copy length, a source start position, a destination start position and a filling string.
 * startElement passes each event to the superclass first. Then, only for a copyField element at
 * nesting depth 1, it hands the element's attributes to loadRootAttributes. That method parses the
 * four numeric attributes and stores filling as given. The getters expose the values afterwards;
 * for an attribute that is absent, the numbers stay 0 and filling stays empty.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Elementの内容を保持するクラスです。
 */
final class FormatCopyFieldFileData extends FileData implements Serializable {

    private static final long serialVersionUID = 8600465542330754864L;
    
    /** ルート要素の要素名です。 */
    public static final String ELEMENT_NAME_ROOT = "copyField";

    /** 属性名です。 */
    private static final String ATTRIBUTE_NAME_COPY_FIELD_ID_NUMBER = "copyFieldIdNumber";
    /** 属性名です。 */
    private static final String ATTRIBUTE_NAME_LENGTH = "length";
    /** 属性名です。 */
    private static final String ATTRIBUTE_NAME_SOURCE_START_POSITION = "sourceStartPosition";
    /** 属性名です。 */
    private static final String ATTRIBUTE_NAME_DESTINATION_START_POSITION = "destinationStartPosition";
    /** 属性名です。 */
    private static final String ATTRIBUTE_NAME_FILLING = "filling";

    /** 識別番号です。 */
    private int mCopyFieldIdNumber = 0;
    /** コピー文字数です。 */
    private int mLength = 0;
    /** コピー元開始位置です。 */
    private int mSourceStartPosition = 0;
    /** コピー先開始位置です。 */
    private int mDestinationStartPosition = 0;
    /** データの無いコピー先です。 */
    private String mFilling = "";

    /**
     * コンストラクター。
     */
    public FormatCopyFieldFileData() {
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
            throws SAXException {
        // The superclass call runs before the depth test, so the test sees whatever nesting count
        // the superclass has recorded for this element.
        super.startElement(uri, localName, qName, attributes);
        // Only a copyField element at depth 1 is read; a copyField nested deeper, or any other
        // element, leaves every field untouched.
        if ((getNestedElementCount() == 1) && localName.equals(FormatCopyFieldFileData.ELEMENT_NAME_ROOT)) {
            loadRootAttributes(attributes); // ルート属性の読み込み
        } 
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadRootAttributes(final Attributes attributes) {
        // The superclass reads its share of the attributes first; this loop then looks only at the
        // five names declared here and skips any other attribute.
        super.loadRootAttributes(attributes);

        int attributeLength = attributes.getLength();
        for (int n = 0; n < attributeLength; n++) {
            String attributeLocalName = attributes.getLocalName(n);
            String attributeValue = attributes.getValue(n);
            if (attributeLocalName.equals(ATTRIBUTE_NAME_COPY_FIELD_ID_NUMBER)) { // 識別番号
                try {
                    // A value that Integer.parseInt rejects, such as "12a" or an empty string, is
                    // dropped and the field keeps its prior value, which is 0 on a fresh object;
                    // "12" gives 12 and "-3" gives -3, with no range check.
                    mCopyFieldIdNumber = Integer.parseInt(attributeValue);
                } catch (NumberFormatException e) {
                    // 不正な値は無視します
                }
            } else if (attributeLocalName.equals(ATTRIBUTE_NAME_LENGTH)) { // コピー文字数
                try {
                    // The same rule holds for the length: a negative number is stored as it is,
                    // and text that does not parse leaves the earlier value.
                    mLength = Integer.parseInt(attributeValue);
                } catch (NumberFormatException e) {
                    // 不正な値は無視します
                }
            } else if (attributeLocalName.equals(ATTRIBUTE_NAME_SOURCE_START_POSITION)) { // コピー元開始位置
                try {
                    mSourceStartPosition = Integer.parseInt(attributeValue);
                } catch (NumberFormatException e) {
                    // 不正な値は無視します
                }
            } else if (attributeLocalName.equals(ATTRIBUTE_NAME_DESTINATION_START_POSITION)) { // コピー先開始位置
                try {
                    mDestinationStartPosition = Integer.parseInt(attributeValue);
                } catch (NumberFormatException e) {
                    // 不正な値は無視します
                }
            } else if (attributeLocalName.equals(ATTRIBUTE_NAME_FILLING)) { // データの無いコピー先
                // The filling text is kept verbatim, with no trimming or check.
                mFilling = attributeValue;
            }
        }
    }
    
    /**
     * 識別番号を返します。
     * @return 識別番号
     */
    public int getCopyFieldIdNumber() {
        return mCopyFieldIdNumber;
    }

    /**
     * コピー文字数を返します。
     * @return コピー文字数
     */
    public int getLength() {
        return mLength;
    }

    /**
     * コピー元開始位置を返します。
     * @return コピー元開始位置
     */
    public int getSourceStartPosition() {
        return mSourceStartPosition;
    }

    /**
     * コピー先開始位置を返します。
     * @return コピー先開始位置
     */
    public int getDestinationStartPosition() {
        return mDestinationStartPosition;
    }

    /**
     * データの無いコピー先を返します。
     * @return データの無いコピー先
     */
    public String getFilling() {
        return mFilling;
    }
    
}
