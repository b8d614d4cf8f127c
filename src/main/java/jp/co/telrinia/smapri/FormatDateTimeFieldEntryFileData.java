/*
 * Collects the settings of a dateTimeFieldEntry element from SAX events. These are the root
 * attributes (format, era offset, name, three zero-time fillings and two flags) plus the
 * attributes and text of four optional child elements. startElement passes the event to the
 * superclass, then at depth 1 reads the root's attributes. At depth 2, only under a
 * dateTimeFieldEntry root, it sends each known child to its own loader. For
 * fixedDateTimeAdditionalValue and dateTimeAlternativeText it also starts text capture, which
 * endElement ends and stores before passing the event up. Each value has a default of an empty
 * string, 0 or false, which stands when the element or attribute is missing or cannot be parsed.
 */
package jp.co.telrinia.smapri;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Elementの内容を保持するクラスです。
 */
final class FormatDateTimeFieldEntryFileData extends FormatFieldEntryFileData {

    private static final long serialVersionUID = -722456381899876569L;
    
    /** ルート要素の要素名です。 */
    public static final String ELEMENT_NAME_ROOT = "dateTimeFieldEntry";
    /** 子要素の要素名です。 */
    private static final String ELEMENT_NAME_FIXED_DATE_TIME_ADDITIONAL_VALUE = "fixedDateTimeAdditionalValue";
    /** 子要素の要素名です。 */
    private static final String ELEMENT_NAME_COPY_DATE_TIME_ADDITIONAL_VALUE = "copyDateTimeAdditionalValue";
    /** 子要素の要素名です。 */
    private static final String ELEMENT_NAME_DATE_TIME_ALTERNATIVE_TEXT = "dateTimeAlternativeText";
    /** 子要素の要素名です。 */
    private static final String ELEMENT_NAME_DATE_TIME_ANOTHER_FIELD = "dateTimeAnotherField";

    /** 属性名です。 */
    private static final String ATTRIBUTE_NAME_FORMAT = "format";
    /** 属性名です。 */
    private static final String ATTRIBUTE_NAME_ERA_ADDITIONAL_VALUE = "eraAdditionalValue";
    /** 属性名です。 */
    private static final String ATTRIBUTE_NAME_NAME = "name";
    /** 属性名です。 */
    private static final String ATTRIBUTE_NAME_FILLING = "filling";
    /** 属性名です。 */
    private static final String ATTRIBUTE_NAME_HOUR_FILLING = "hourFilling";
    /** 属性名です。 */
    private static final String ATTRIBUTE_NAME_MINUTE_FILLING = "minuteFilling";
    /** 属性名です。 */
    private static final String ATTRIBUTE_NAME_REAL_TIME_PRINTING = "realTimePrinting";
    /** 属性名です。 */
    private static final String ATTRIBUTE_NAME_DISPLAY = "display";
    /** 属性名です。 */
    private static final String ATTRIBUTE_NAME_FIXED_ADDITIONAL_VALUE_UNIT = "unit";
    /** 属性名です。 */
    private static final String ATTRIBUTE_NAME_FIXED_ADDITIONAL_VALUE_INPUT = "input";
    /** 属性名です。 */
    private static final String ATTRIBUTE_NAME_FIXED_ADDITIONAL_VALUE_ID_NUMBER = "idNumber";
    /** 属性名です。 */
    private static final String ATTRIBUTE_NAME_COPY_ADDITIONAL_VALUE_UNIT = "unit";
    /** 属性名です。 */
    private static final String ATTRIBUTE_NAME_COPY_ADDITIONAL_VALUE_INPUT = "input";
    /** 属性名です。 */
    private static final String ATTRIBUTE_NAME_COPY_ADDITIONAL_VALUE_ID_NUMBER = "idNumber";
    /** 属性名です。 */
    private static final String ATTRIBUTE_NAME_COPY_ADDITIONAL_VALUE_COPY_FIELD_ID_NUMBER = "copyFieldIdNumber";
    /** 属性名です。 */
    private static final String ATTRIBUTE_NAME_ALTERNATIVE_TEXT_ENABLED = "enabled";
    /** 属性名です。 */
    private static final String ATTRIBUTE_NAME_ANOTHER_FIELD_ID_NUMBER = "idNumber";
    /** 属性名です。 */
    private static final String ATTRIBUTE_NAME_ANOTHER_FIELD_FORMAT = "format";
    /** 属性名です。 */
    private static final String ATTRIBUTE_NAME_ANOTHER_FIELD_FILLING = "filling";
    /** 属性名です。 */
    private static final String ATTRIBUTE_NAME_ANOTHER_FIELD_HOUR_FILLING = "hourFilling";
    /** 属性名です。 */
    private static final String ATTRIBUTE_NAME_ANOTHER_FIELD_MINUTE_FILLING = "minuteFilling";

    /** 書式です。 */
    private String mFormat = "";
    /** 年号加算値です。 */
    private int mEraAdditionalValue = 0;
    /** 名前です。 */
    private String mName = "";
    /** 時刻が0:00時の場合の表示です。 */
    private String mFilling = "";
    /** 時刻の「時間」単位が0時の場合の表示です。 */
    private String mHourFilling = "";
    /** 時刻の「分」単位が0分の場合の表示です。 */
    private String mMinuteFilling = "";
    /** リアルタイムプリンティングです。 */
    private boolean mRealTimePrinting = false;
    /** 設定画面表示です。 */
    private boolean mDisplay = false;
    /** 任意加算値単位です。 */
    private String mFixedAdditionalValueUnit = "";
    /** 任意加算値入力です。 */
    private boolean mFixedAdditionalValueInput = false;
    /** 任意加算値の識別番号です。 */
    private int mFixedAdditionalValueIdNumber = 0;
    /** 任意加算値のテキストです。 */
    private String mFixedAdditionalValue = "";
    /** コピー加算値単位です。 */
    private String mCopyAdditionalValueUnit = "";
    /** コピー加算値入力です。 */
    private boolean mCopyAdditionalValueInput = false;
    /** コピー加算値の識別番号です。 */
    private int mCopyAdditionalValueIdNumber = 0;
    /** コピー加算値のコピー項目識別番号です。 */
    private int mCopyAdditionalValueCopyFieldIdNumber = 0;
    /** 代替テキスト有効です。 */
    private boolean mAlternativeTextEnabled = false;
    /** 代替テキストです。 */
    private String mAlternativeText = "";
    /** 日時他項目識別番号です。 */
    private int mAnotherFieldIdNumber = 0;
    /** 日時他項目書式です。 */
    private String mAnotherFieldFormat = "";
    /** 日時他項目の時刻が0:00時の場合の表示です。 */
    private String mAnotherFieldFilling = "";
    /** 日時他項目の時刻の「時間」単位が0時の場合の表示です。 */
    private String mAnotherFieldHourFilling = "";
    /** 日時他項目の時刻の「分」単位が0分の場合の表示です。 */
    private String mAnotherFieldMinuteFilling = "";

    /**
     * コンストラクター。
     */
    public FormatDateTimeFieldEntryFileData() {
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
            throws SAXException {
        // The superclass sees the event first; the checks below then match the root at depth 1 and
        // its direct children at depth 2, and deeper elements are not handled in this method.
        super.startElement(uri, localName, qName, attributes);
        int nestedCount = getNestedElementCount();
        if (nestedCount == 1) {
            if (localName.equals(FormatDateTimeFieldEntryFileData.ELEMENT_NAME_ROOT)) {
                loadRootAttributes(attributes); // ルート属性の読み込み
            }
        } else if (nestedCount == 2) {
            // Children are read only when the outermost element is dateTimeFieldEntry, so an
            // element with the same child name under another root is skipped.
            if (getElementLocalName(0).equals(FormatDateTimeFieldEntryFileData.ELEMENT_NAME_ROOT)) {
                if (localName.equals(ELEMENT_NAME_FIXED_DATE_TIME_ADDITIONAL_VALUE)) {
                    // The attributes are read before text capture starts; the text itself is
                    // collected in endElement when this element closes.
                    loadFixedDateTimeAdditionalValueAttributes(attributes);
                    startElementValue();
                } else if (localName.equals(ELEMENT_NAME_COPY_DATE_TIME_ADDITIONAL_VALUE)) {
                    // This child carries only attributes, so no text capture is started, and
                    // endElement has no branch for it.
                    loadCopyDateTimeAdditionalValueAttributes(attributes);
                } else if (localName.equals(ELEMENT_NAME_DATE_TIME_ALTERNATIVE_TEXT)) {
                    // The loader sets the enabled flag to true before it reads any enabled
                    // attribute, so the element's mere presence turns the alternative text on.
                    loadDateTimeAlternativeTextAttributes(attributes);
                    startElementValue();
                } else if (localName.equals(ELEMENT_NAME_DATE_TIME_ANOTHER_FIELD)) {
                    // As with copyDateTimeAdditionalValue, only attributes are read here, and no
                    // text is kept.
                    loadDateTimeAnotherFieldAttributes(attributes);
                }
            } 
        } 
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        // The test is made before super.endElement, while startElement tests after its superclass
        // call; the child branches here match at the same depth 2 as the branches there.
        if (getNestedElementCount() == 2) {
            if (getElementLocalName(0).equals(FormatDateTimeFieldEntryFileData.ELEMENT_NAME_ROOT)) {
                if (localName.equals(ELEMENT_NAME_FIXED_DATE_TIME_ADDITIONAL_VALUE)) {
                    // This ends the capture started for this element in startElement and stores
                    // the collected text; the start call and the end call must stay paired on the
                    // same element.
                    mFixedAdditionalValue = endElementValue();
                } else if (localName.equals(ELEMENT_NAME_DATE_TIME_ALTERNATIVE_TEXT)) {
                    // The same pairing applies to the alternative text; a second
                    // dateTimeAlternativeText under the same root replaces the first one's text.
                    mAlternativeText = endElementValue();
                }
            }
        }
        // The superclass is told last, after the child text has been taken at depth 2.
        super.endElement(uri, localName, qName);
    }

    /**
     * 書式を返します。
     * @return 書式
     */
    public String getFormat() {
        // This is the raw format attribute of the root, not checked here; it is empty when the
        // attribute is absent.
        return mFormat;
    }

    /**
     * 年号加算値を返します。
     * @return 年号加算値
     */
    public int getEraAdditionalValue() {
        // This is the signed offset parsed from eraAdditionalValue, with a leading plus sign
        // allowed; it is 0 when the attribute is missing or cannot be parsed.
        return mEraAdditionalValue;
    }

    /**
     * 名前を返します。
     * @return 名前
     */
    public String getName() {
        return mName;
    }
    
    /**
     * 時刻が0:00時の場合の表示を返します。
     * @return 時刻が0:00時の場合の表示
     */
    public String getFilling() {
        // The root's filling attribute is kept verbatim; it is separate from the
        // dateTimeAnotherField filling, which has its own getter.
        return mFilling;
    }

    /**
     * 時刻の「時間」単位が0時の場合の表示を返します。
     * @return 時刻の「時間」単位が0時の場合の表示
     */
    public String getHourFilling() {
        return mHourFilling;
    }
    
    /**
     * 時刻の「分」単位が0分の場合の表示を返します。
     * @return 時刻の「分」単位が0分の場合の表示
     */
    public String getMinuteFilling() {
        return mMinuteFilling;
    }

    /**
     * リアルタイムプリンティングを返します。
     * @return リアルタイムプリンティング
     */
    public boolean getRealTimePrinting() {
        // This is true only when FileData.toBoolean accepted the realTimePrinting value; it stays
        // false when the attribute is absent.
        return mRealTimePrinting;
    }

    /**
     * 設定画面表示を返します。
     * @return 設定画面表示
     */
    public boolean getDisplay() {
        // The display flag follows the same toBoolean rule and defaults to false.
        return mDisplay;
    }

    /**
     * 任意加算値単位を返します。
     * @return 任意加算値単位
     */
    public String getFixedAdditionalValueUnit() {
        return mFixedAdditionalValueUnit;
    }
    
    /**
     * 任意加算値入力を返します。
     * @return 任意加算値入力
     */
    public boolean getFixedAdditionalValueInput() {
        return mFixedAdditionalValueInput;
    }

    /**
     * 任意加算値の識別番号を返します。
     * @return 任意加算値の識別番号
     */
    public int getFixedAdditionalValueIdNumber() {
        // The idNumber is read from fixedDateTimeAdditionalValue only; the same attribute name on
        // other children goes to other fields.
        return mFixedAdditionalValueIdNumber;
    }

    /**
     * 任意加算値のテキストを返します。
     * @return 任意加算値のテキスト
     */
    public String getFixedAdditionalValue() {
        // This is the text of the fixedDateTimeAdditionalValue element, stored when its closing
        // tag is seen at depth 2, and empty if that element never appeared.
        return mFixedAdditionalValue;
    }

    /**
     * コピー加算値単位を返します。
     * @return コピー加算値単位
     */
    public String getCopyAdditionalValueUnit() {
        return mCopyAdditionalValueUnit;
    }
    
    /**
     * コピー加算値入力を返します。
     * @return コピー加算値入力
     */
    public boolean getCopyAdditionalValueInput() {
        return mCopyAdditionalValueInput;
    }

    /**
     * コピー加算値の識別番号を返します。
     * @return コピー加算値の識別番号
     */
    public int getCopyAdditionalValueIdNumber() {
        // The idNumber is read from copyDateTimeAdditionalValue only; that element has no text, so
        // there is no matching value string.
        return mCopyAdditionalValueIdNumber;
    }

    /**
     * コピー加算値のコピー項目識別番号を返します。
     * @return コピー加算値のコピー項目識別番号
     */
    public int getCopyAdditionalValueCopyFieldIdNumber() {
        // This comes from the copyFieldIdNumber attribute of copyDateTimeAdditionalValue and is 0
        // when the attribute is absent or not numeric.
        return mCopyAdditionalValueCopyFieldIdNumber;
    }
    
    /**
     * 代替テキスト有効を返します。
     * @return 代替テキスト有効
     */
    public boolean getAlternativeTextEnabled() {
        // This is false when no dateTimeAlternativeText element was seen. It is true when the
        // element was seen and had no enabled attribute; otherwise it is whatever toBoolean
        // returned.
        return mAlternativeTextEnabled;
    }

    /**
     * 代替テキストを返します。
     * @return 代替テキスト
     */
    public String getAlternativeText() {
        // The text of dateTimeAlternativeText is kept even when the enabled flag is false; both
        // values are returned as read.
        return mAlternativeText;
    }

    /**
     * 日時他項目識別番号を返します。
     * @return 日時他項目識別番号
     */
    public int getAnotherFieldIdNumber() {
        // This is the idNumber of dateTimeAnotherField. The two additional-value children share
        // that attribute name, but each element has its own loader, so the three values stay
        // separate.
        return mAnotherFieldIdNumber;
    }

    /**
     * 日時他項目書式を返します。
     * @return 日時他項目書式
     */
    public String getAnotherFieldFormat() {
        return mAnotherFieldFormat;
    }
    
    /**
     * 日時他項目の時刻が0:00時の場合の表示を返します。
     * @return 日時他項目の時刻が0:00時の場合の表示
     */
    public String getAnotherFieldFilling() {
        return mAnotherFieldFilling;
    }
    
    /**
     * 日時他項目の時刻の「時間」単位が0時の場合の表示を返します。
     * @return 日時他項目の時刻の「時間」単位が0時の場合の表示
     */
    public String getAnotherFieldHourFilling() {
        return mAnotherFieldHourFilling;
    }
    
    /**
     * 日時他項目の時刻の「分」単位が0分の場合の表示を返します。
     * @return 日時他項目の時刻の「分」単位が0分の場合の表示
     */
    public String getAnotherFieldMinuteFilling() {
        return mAnotherFieldMinuteFilling;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadRootAttributes(final Attributes attributes) {
        // Superclass root handling runs first; this loop then reads only the eight root attribute
        // names declared here and ignores the rest.
        super.loadRootAttributes(attributes);

        int attributeLength = attributes.getLength();
        for (int n = 0; n < attributeLength; n++) {
            String attributeLocalName = attributes.getLocalName(n);
            String attributeValue = attributes.getValue(n);
            if (attributeLocalName.equals(ATTRIBUTE_NAME_FORMAT)) { // 書式
                // The format is stored verbatim; it is not parsed or checked here.
                mFormat = attributeValue;
            } else if (attributeLocalName.equals(ATTRIBUTE_NAME_ERA_ADDITIONAL_VALUE)) { // 年号加算値
                try {
                    // A leading plus sign is cut off before parsing. So "+3" yields 3, while "-2"
                    // goes straight to parseInt and yields -2. A lone "+" leaves an empty string,
                    // which fails to parse and is ignored, as is "x"; the field then keeps its
                    // prior value, 0 on a fresh object.
                    if (attributeValue.startsWith("+")) { // 値が「+」で始まる場合
                        String valueWithoutPlusSign = attributeValue.substring(1);
                        mEraAdditionalValue = Integer.parseInt(valueWithoutPlusSign);
                    } else {
                        mEraAdditionalValue = Integer.parseInt(attributeValue);
                    }
                } catch (NumberFormatException e) {
                    // 不正な値は無視します
                }
            } else if (attributeLocalName.equals(ATTRIBUTE_NAME_NAME)) { // 名前
                mName = attributeValue;
            } else if (attributeLocalName.equals(ATTRIBUTE_NAME_FILLING)) { // 時刻が0:00時の場合の表示
                mFilling = attributeValue;
            } else if (attributeLocalName.equals(ATTRIBUTE_NAME_HOUR_FILLING)) { // 時刻の「時間」単位が0時の場合の表示
                mHourFilling = attributeValue;
            } else if (attributeLocalName.equals(ATTRIBUTE_NAME_MINUTE_FILLING)) { // 時刻の「分」単位が0分の場合の表示
                mMinuteFilling = attributeValue;
            } else if (attributeLocalName.equals(ATTRIBUTE_NAME_REAL_TIME_PRINTING)) { // リアルタイムプリンティング
                // How the text becomes true or false is decided by FileData.toBoolean; this class
                // only stores the result.
                mRealTimePrinting = FileData.toBoolean(attributeValue);
            } else if (attributeLocalName.equals(ATTRIBUTE_NAME_DISPLAY)) { // 設定画面表示
                mDisplay = FileData.toBoolean(attributeValue);
            }
        }
    }

    /**
     * fixedDateTimeAdditionalValue要素の属性を読み込みます。
     * @param attributes 要素の属性
     */
    private void loadFixedDateTimeAdditionalValueAttributes(final Attributes attributes) {
        int attributeLength = attributes.getLength();
        for (int n = 0; n < attributeLength; n++) {
            String attributeLocalName = attributes.getLocalName(n);
            String attributeValue = attributes.getValue(n);
            // The names unit, input and idNumber are also used by copyDateTimeAdditionalValue and
            // dateTimeAnotherField, but startElement calls this loader only for
            // fixedDateTimeAdditionalValue, so no values cross between them.
            if (attributeLocalName.equals(ATTRIBUTE_NAME_FIXED_ADDITIONAL_VALUE_UNIT)) { // 任意加算値単位
                mFixedAdditionalValueUnit = attributeValue;
            } else if (attributeLocalName.equals(ATTRIBUTE_NAME_FIXED_ADDITIONAL_VALUE_INPUT)) { // 任意加算値入力
                mFixedAdditionalValueInput = FileData.toBoolean(attributeValue);
            } else if (attributeLocalName.equals(ATTRIBUTE_NAME_FIXED_ADDITIONAL_VALUE_ID_NUMBER)) {
                try {
                    // An idNumber that fails to parse is dropped, and the field keeps 0 or the
                    // value it had before.
                    mFixedAdditionalValueIdNumber = Integer.parseInt(attributeValue);
                } catch (NumberFormatException e) {
                    // 不正な値は無視します
                }
            }
        }
    }
    
    /**
     * copyDateTimeAdditionalValue要素の属性を読み込みます。
     * @param attributes 要素の属性
     */
    private void loadCopyDateTimeAdditionalValueAttributes(final Attributes attributes) {
        int attributeLength = attributes.getLength();
        for (int n = 0; n < attributeLength; n++) {
            String attributeLocalName = attributes.getLocalName(n);
            String attributeValue = attributes.getValue(n);
            // This follows the same pattern as the fixed loader for unit, input and idNumber, and
            // adds copyFieldIdNumber, which is parsed in the same way.
            if (attributeLocalName.equals(ATTRIBUTE_NAME_COPY_ADDITIONAL_VALUE_UNIT)) { // コピー加算値単位
                mCopyAdditionalValueUnit = attributeValue;
            } else if (attributeLocalName.equals(ATTRIBUTE_NAME_COPY_ADDITIONAL_VALUE_INPUT)) { // コピー加算値入力
                mCopyAdditionalValueInput = FileData.toBoolean(attributeValue);
            } else if (attributeLocalName.equals(ATTRIBUTE_NAME_COPY_ADDITIONAL_VALUE_ID_NUMBER)) {
                try {
                    mCopyAdditionalValueIdNumber = Integer.parseInt(attributeValue);
                } catch (NumberFormatException e) {
                    // 不正な値は無視します
                }
            } else if (attributeLocalName.equals(ATTRIBUTE_NAME_COPY_ADDITIONAL_VALUE_COPY_FIELD_ID_NUMBER)) {
                try {
                    // A copyFieldIdNumber that is not numeric is ignored, leaving 0 on a fresh
                    // object.
                    mCopyAdditionalValueCopyFieldIdNumber = Integer.parseInt(attributeValue);
                } catch (NumberFormatException e) {
                    // 不正な値は無視します
                }
            }
        }
    }
    
    /**
     * dateTimeAlternativeText要素の属性を読み込みます。
     * @param attributes 要素の属性
     */
    private void loadDateTimeAlternativeTextAttributes(final Attributes attributes) {
        // Setting the flag before the loop gives three cases. With no enabled attribute the flag
        // is true; with one, it takes toBoolean's result. With no dateTimeAlternativeText element
        // at all, this method never runs and the flag stays false.
        mAlternativeTextEnabled = true; // 明記が無い場合は有効とみなす
        int attributeLength = attributes.getLength();
        for (int n = 0; n < attributeLength; n++) {
            String attributeLocalName = attributes.getLocalName(n);
            String attributeValue = attributes.getValue(n);
            if (attributeLocalName.equals(ATTRIBUTE_NAME_ALTERNATIVE_TEXT_ENABLED)) { // 代替テキスト有効
                mAlternativeTextEnabled = FileData.toBoolean(attributeValue);
            }
        }
    }

    /**
     * dateTimeAnotherField要素の属性を読み込みます。
     * @param attributes 要素の属性
     */
    private void loadDateTimeAnotherFieldAttributes(final Attributes attributes) {
        int attributeLength = attributes.getLength();
        for (int n = 0; n < attributeLength; n++) {
            String attributeLocalName = attributes.getLocalName(n);
            String attributeValue = attributes.getValue(n);
            // idNumber is the only numeric attribute of this element; the format and the three
            // fillings below are stored verbatim.
            if (attributeLocalName.equals(ATTRIBUTE_NAME_ANOTHER_FIELD_ID_NUMBER)) {
                try {
                    mAnotherFieldIdNumber = Integer.parseInt(attributeValue);
                } catch (NumberFormatException e) {
                    // 不正な値は無視します
                }
            } else if (attributeLocalName.equals(ATTRIBUTE_NAME_ANOTHER_FIELD_FORMAT)) { // 日時他項目書式
                mAnotherFieldFormat = attributeValue;
            } else if (attributeLocalName.equals(ATTRIBUTE_NAME_ANOTHER_FIELD_FILLING)) { // 日時他項目の0:00時の場合の表示
                mAnotherFieldFilling = attributeValue;
            } else if (attributeLocalName.equals(ATTRIBUTE_NAME_ANOTHER_FIELD_HOUR_FILLING)) { // 日時他項目の0時の場合の表示
                mAnotherFieldHourFilling = attributeValue;
            } else if (attributeLocalName.equals(ATTRIBUTE_NAME_ANOTHER_FIELD_MINUTE_FILLING)) { // 日時他項目の0分の場合の表示
                mAnotherFieldMinuteFilling = attributeValue;
            }
        }
    }
}
