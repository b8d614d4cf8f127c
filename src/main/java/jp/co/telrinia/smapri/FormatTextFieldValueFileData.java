/*
 * Fills one text field's value settings from the SAX events of a textFieldValue fragment. The
 * root's length, filling and quantity attributes are read by the overridden loadRootAttributes
 * after it calls the superclass version. Three optional children at depth 2, sequenceFieldValue,
 * characterWrapSettings and fontDrawingSettings, are each parsed by a dedicated object passed to
 * startChildElement and taken back from endChildElement. startElement checks depth after the
 * superclass call and endElement checks it before, so a child's start and end branches run at the
 * same depth. Getters then hand out the stored values, with null for any child that never
 * appeared.
 */
package jp.co.telrinia.smapri;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 文字フィールド値ファイルデータクラス。
 *
 */
/* package */ final class FormatTextFieldValueFileData
        extends FormatFieldValueFileData {
    //--------------------------------------------------
    // 定数
    //--------------------------------------------------
    /**
     * ルートエレメント名。<br>
     */
    public static final String ELEMENT_NAME_ROOT = "textFieldValue";
    /**
     * 「文字数」属性名。<br>
     */
    private static final String ATTRIBUTE_NAME_LENGTH = "length";
    /**
     * 「フィリング文字種別」属性名。<br>
     */
    private static final String ATTRIBUTE_NAME_FILLING = "filling";
    /**
     * 「個数」属性名。<br>
     */
    private static final String ATTRIBUTE_NAME_QUANTITY = "quantity";
    /**
     * シリアルバージョンUID。<br>
     */
    private static final long serialVersionUID = 5588088709721188946L;

    //--------------------------------------------------
    // データ
    //--------------------------------------------------
    /**
     * 文字数。<br>
     *
     */
    private int mLength;

    /**
     * フィリング文字種文字列。<br>
     *
     */
    private String mFilling;

    /**
     * 個数か否か。<br>
     *
     */
    private boolean mIsQuantity;

    /**
     * 連番フィールド値ファイルデータ。<br>
     *
     */
    private FormatSequenceFieldValueFileData mSequenceFieldValue;

    /**
     * 文字折り返し設定ファイルデータ。<br>
     *
     */
    private FormatCharacterWrapSettingsFileData mCharacterWrapSettings;

    /**
     * フォント描画設定ファイルデータ。<br>
     *
     */
    private FormatFontDrawingSettingsFileData mFontDrawingSettings;

    //--------------------------------------------------
    // コンストラクタ
    //--------------------------------------------------
    /**
     * コンストラクタ。<br>
     *
     */
    public FormatTextFieldValueFileData() {
        //
        // スーパークラス生成
        //
        super();
        //
        // メンバー初期化
        //
        mLength = 0;
        // Length 0, empty filling and false quantity are the defaults kept when the matching root
        // attribute is absent or, for length, not a number.
        mFilling = "";
        mIsQuantity = false;
        // The three child references stay null until their element closes, so callers of the
        // getters must allow for null when an element is missing.
        mSequenceFieldValue = null;
        mCharacterWrapSettings = null;
        mFontDrawingSettings = null;
    }

    //--------------------------------------------------
    // メソッド(ContentHandler)
    //--------------------------------------------------
    /**
     * エレメント開始イベントハンドラ。<br>
     *
     */
    @Override
    public void startElement(
            String uri,
            String localName,
            String qName,
            Attributes atts)
            throws SAXException {
        //
        // スーパークラス呼び出し
        //
        super.startElement(uri, localName, qName, atts);
        //
        // ネスト数に応じた処理
        //
        int nestedCount = getNestedElementCount();
        // Depth counts the element just opened, so the root appears at 1; a first-level element
        // with another name is not read.
        if (nestedCount == 1) {
            //
            // １つだけネスト内でこれが現れるエレメント
            //
            if (localName.equals(ELEMENT_NAME_ROOT)) {
                //
                // 「文字フィールド値」エレメント
                //
                loadRootAttributes(atts);
            }
        } else if (nestedCount == 2) {
            //
            // さらにネスト内にある場合のエレメント
            //
            if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
                //
                // 親エレメントが「文字フィールド値」
                //
                if (localName.equals("sequenceFieldValue")) {
                    //
                    // 「連番フィールド値」エレメント
                    //
                    FormatSequenceFieldValueFileData sequence = new FormatSequenceFieldValueFileData();
                    // The sequence object takes over parsing of this subtree; the matching branch
                    // in endElement casts the returned object back to
                    // FormatSequenceFieldValueFileData, so both branches must test the same name.
                    startChildElement(uri, localName, qName, atts, sequence);
                } else if (localName.equals("characterWrapSettings")) {
                    //
                    // 「文字折り返し設定」エレメント
                    //
                    FormatCharacterWrapSettingsFileData characterWrapSettings
                            = new FormatCharacterWrapSettingsFileData();
                    // Each child type uses the same hand-off; an element under the root whose name
                    // is not tested here gets no handler, and its contents are not stored.
                    startChildElement(uri, localName, qName, atts, characterWrapSettings);
                } else if (localName.equals("fontDrawingSettings")) {
                    //
                    // 「フォント描画設定」エレメント
                    //
                    FormatFontDrawingSettingsFileData fontDrawingSettings
                            = new FormatFontDrawingSettingsFileData();
                    startChildElement(uri, localName, qName, atts, fontDrawingSettings);
                }
            }
        }
    }

    /**
     * エレメント終了イベントハンドラ。<br>
     *
     */
    @Override
    public void endElement(
            String uri,
            String localName,
            String qName)
            throws SAXException {
        //
        // ネスト数に応じた処理
        //
        int nestedCount = getNestedElementCount();
        // The depth is taken before super.endElement so it matches the depth startElement used
        // when this child began.
        if (nestedCount == 2) {
            //
            // さらにネスト内にある場合のエレメント
            // 親エレメント名によって処理を分岐
            //
            if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
                //
                // 親エレメントが「文字フィールド値」
                //
                if (localName.equals("sequenceFieldValue")) {
                    //
                    // 「連番フィールド値」エレメント
                    //
                    FormatSequenceFieldValueFileData sequence
                            = (FormatSequenceFieldValueFileData) endChildElement(uri, localName, qName);
                    // If sequenceFieldValue appears twice, the later object replaces the earlier
                    // one; the same holds for the other two children.
                    mSequenceFieldValue = sequence;
                } else if (localName.equals("characterWrapSettings")) {
                    //
                    // 「文字折り返し設定」エレメント
                    //
                    FormatCharacterWrapSettingsFileData characterWrapSettings
                            = (FormatCharacterWrapSettingsFileData) endChildElement(uri, localName, qName);
                    mCharacterWrapSettings = characterWrapSettings;
                } else if (localName.equals("fontDrawingSettings")) {
                    //
                    // 「フォント描画設定」エレメント
                    //
                    FormatFontDrawingSettingsFileData fontDrawingSettings
                            = (FormatFontDrawingSettingsFileData) endChildElement(uri, localName, qName);
                    mFontDrawingSettings = fontDrawingSettings;
                }
            }
        }
        //
        // スーパークラス呼び出し
        //
        super.endElement(uri, localName, qName);
    }

    //--------------------------------------------------
    // メソッド(アクセサ)
    //--------------------------------------------------
    /**
     * 文字数取得処理。<br>
     *
     * @return 文字数。
     */
    public int getLength() {
        // Stays 0 when the length attribute is absent or not an integer.
        return mLength;
    }

    /**
     * フィリング文字種文字列取得処理。<br>
     *
     * @return フィリング文字種文字列。
     */
    public String getFilling() {
        // The filling attribute's text exactly as given; empty if absent.
        return mFilling;
    }

    /**
     * 個数か否かを取得します。<br>
     *
     * @return 個数ならtrue、それ以外はfalse。
     */
    public boolean isQuantity() {
        // False unless the root's quantity attribute was converted to true by FileData.toBoolean.
        return mIsQuantity;
    }

    /**
     * 連番フィールド値ファイルデータ取得処理。<br>
     *
     * @return 連番フィールド値ファイルデータ。
     */
    public FormatSequenceFieldValueFileData getSequenceFieldValue() {
        // Null when the fragment had no sequenceFieldValue element.
        return mSequenceFieldValue;
    }

    /**
     * 文字折り返し設定ファイルデータ取得処理。<br>
     *
     * @return 文字折り返し設定ファイルデータ。
     */
    public FormatCharacterWrapSettingsFileData getCharacterWrapSettings() {
        // Null when no characterWrapSettings element was parsed.
        return mCharacterWrapSettings;
    }

    /**
     * フォント描画設定ファイルデータ取得処理。<br>
     *
     * @return フォント描画設定ファイルデータ。
     */
    public FormatFontDrawingSettingsFileData getFontDrawingSettings() {
        // Null when no fontDrawingSettings element was parsed.
        return mFontDrawingSettings;
    }

    //--------------------------------------------------
    // メソッド(その他)
    //--------------------------------------------------
    /**
     * ルート属性読み込み処理。<br>
     *
     * @param atts 属性リスト。
     */
    @Override
    protected void loadRootAttributes(Attributes atts) {
        //
        // スーパークラス呼び出し
        //
        super.loadRootAttributes(atts);
        //
        // 属性数を取得
        //
        int count = atts.getLength();
        //
        // 属性を一つずつ処理
        //
        for (int i = 0; i < count; i++) {
            // Every root attribute is visited; names other than length, filling and quantity are
            // ignored by this loop, and the quantity text is turned into a boolean by
            // FileData.toBoolean.
            String localName = atts.getLocalName(i);
            String value = atts.getValue(i);
            if (localName.equals(ATTRIBUTE_NAME_LENGTH)) {
                //
                // 「文字数」属性
                //
                try {
                    // A non-numeric length such as "ten" leaves mLength unchanged, which is 0 on a
                    // new object; "8" gives 8.
                    mLength = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                }
            } else if (localName.equals(ATTRIBUTE_NAME_FILLING)) {
                //
                // 「フィリング文字種別」属性
                //
                mFilling = value;
            } else if (localName.equals(ATTRIBUTE_NAME_QUANTITY)) {
                //
                // 「個数」属性
                //
                mIsQuantity = FileData.toBoolean(value);
            }
        }
    }

}
