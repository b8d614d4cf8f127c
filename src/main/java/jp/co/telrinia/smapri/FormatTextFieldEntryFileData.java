/*
 * Fills one text field's entry settings from the SAX events of a textFieldEntry fragment: fixed
 * text, input length, check kinds, name, default value and a list of copy fields. Dispatch uses
 * the open-element depth and ancestor names kept by the superclass. At depth 1 the root's
 * attributes go to the inherited loadRootAttributes. At depth 2 the text content of fixedText and
 * inputText is captured. At depth 3 under copyText, each copyField is parsed by its own
 * FormatCopyFieldFileData. Because startElement calls the superclass before checking depth, and
 * endElement checks depth before calling it, both handlers see the same count for one element.
 */
package jp.co.telrinia.smapri;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 文字フィールド入力情報ファイルデータクラス。
 *
 */
/* package */ final class FormatTextFieldEntryFileData
        extends FormatFieldEntryFileData {
    //--------------------------------------------------
    // 定数
    //--------------------------------------------------
    /**
     * ルートエレメント名。<br>
     */
    public static final String ELEMENT_NAME_ROOT = "textFieldEntry";
    /**
     * 固定文字列エレメント名。<br>
     */
    private static final String ELEMENT_NAME_FIXED_TEXT = "fixedText";
    /**
     * 入力文字列エレメント名。<br>
     */
    private static final String ELEMENT_NAME_INPUT_TEXT = "inputText";
    /**
     * コピー文字エレメント名。<br>
     */
    private static final String ELEMENT_NAME_COPY_TEXT = "copyText";
    /**
     * 入力文字数属性名。<br>
     */
    private static final String ATTRIBUTE_NAME_INPUT_LENGTH = "length";
    /**
     * 入力文字種チェック属性名。<br>
     */
    private static final String ATTRIBUTE_NAME_INPUT_CHARACTER_CHECK = "characterCheck";
    /**
     * 入力文字数チェック属性名。<br>
     */
    private static final String ATTRIBUTE_NAME_INPUT_LENGTH_CHECK = "lengthCheck";
    /**
     * 入力名称属性名。<br>
     */
    private static final String ATTRIBUTE_NAME_INPUT_NAME = "name";
    /**
     * シリアルバージョンUID。<br>
     */
    private static final long serialVersionUID = 7695341886011374946L;

    //--------------------------------------------------
    // データ
    //--------------------------------------------------
    /**
     * 固定文字列エレメント文字列。<br>
     *
     */
    private String mFixedValue;

    /**
     * 入力文字数。<br>
     *
     */
    private int mInputLength;

    /**
     * 入力文字種チェック種別文字列。<br>
     *
     */
    private String mInputCharacterCheck;

    /**
     * 入力文字数チェック種別文字列。<br>
     *
     */
    private String mInputLengthCheck;

    /**
     * 入力名称。<br>
     *
     */
    private String mInputName;

    /**
     * 入力デフォルト値文字列。<br>
     *
     */
    private String mInputDefaultValue;

    /**
     * コピーフィールドファイルデータリスト。<br>
     *
     */
    private ArrayList<FormatCopyFieldFileData> mCopyFields;

    //--------------------------------------------------
    // コンストラクタ
    //--------------------------------------------------
    /**
     * コンストラクタ。<br>
     *
     */
    public FormatTextFieldEntryFileData() {
        //
        // スーパークラス生成
        //
        super();
        //
        // メンバー初期化
        //
        mFixedValue = "";
        // A fresh object starts with length 0 and empty strings rather than null, and each value
        // keeps this default when its attribute or element is absent from the parsed XML.
        mInputLength = 0;
        mInputCharacterCheck = "";
        mInputLengthCheck = "";
        mInputName = "";
        mInputDefaultValue = "";
        // The list is created once here and only emptied by startDocument, so parsing a second
        // document into the same object starts from an empty list instead of adding to the earlier
        // copy fields.
        mCopyFields = new ArrayList<FormatCopyFieldFileData>();
    }

    //--------------------------------------------------
    // メソッド(ContentHandler)
    //--------------------------------------------------
    /**
     * ドキュメント開始イベントハンドラ。<br>
     *
     */
    @Override
    public void startDocument()
            throws SAXException {
        //
        // スーパークラス呼び出し
        //
        super.startDocument();
        //
        // リスト類クリア
        //
        mCopyFields.clear();
    }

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
        // Depth is read after super.startElement, so the root itself counts as 1; a first-level
        // element with any other name is ignored.
        if (nestedCount == 1) {
            //
            // １つだけネスト内でこれが現れるエレメント
            //
            if (localName.equals(ELEMENT_NAME_ROOT)) {
                //
                // 「テキストフィールド情報エントリ」エレメント
                //
                loadRootAttributes(atts);
            }
        } else if (nestedCount == 2) {
            //
            // さらにネスト内にある場合のエレメント
            // 親エレメントで処理を分岐
            //
            if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT) == true) {
                //
                // 親エレメントが「テキストフィールド情報エントリ」
                //
                if (localName.equals(ELEMENT_NAME_FIXED_TEXT) == true) {
                    //
                    // 「固定文字列」エレメント
                    //
                    startElementValue();
                } else if (localName.equals(ELEMENT_NAME_INPUT_TEXT) == true) {
                    //
                    // 「入力文字列」エレメント
                    //
                    loadInputTextAttributes(atts);
                    // Attributes are taken from the start tag first; the element's character
                    // content is then collected and stored as mInputDefaultValue when endElement
                    // calls endElementValue at the same depth.
                    startElementValue();
                }
            }
        } else if (nestedCount == 3) {
            //
            // さらにネスト内にある場合のエレメント
            // ２つの親エレメント名で処理を分岐
            //
            String parentElemLocalName1 = getElementLocalName(0);
            // Index 0 is the outermost open element and index 1 the next, so this branch matches
            // only the path textFieldEntry, copyText, copyField; a copyField found anywhere else
            // is skipped.
            String parentElemLocalName2 = getElementLocalName(1);
            if (parentElemLocalName1.equals(ELEMENT_NAME_ROOT) == true
                    && parentElemLocalName2.equals(ELEMENT_NAME_COPY_TEXT) == true) {
                //
                // ２つの親エレメントが「テキストフィールド情報エントリ」と「コピー文字」
                //
                if (localName.equals("copyField") == true) {
                    //
                    // 「コピーフィールド」エレメント
                    //
                    FormatCopyFieldFileData copyField = new FormatCopyFieldFileData();
                    // Parsing of the copyField subtree is handed to the new object; endElement
                    // casts what endChildElement returns back to FormatCopyFieldFileData, so the
                    // names and depth tested there must stay identical to these.
                    startChildElement(uri, localName, qName, atts, copyField);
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
        // The depth is read before super.endElement runs, so it equals the value startElement saw
        // for this same element and each end branch pairs with its start branch.
        if (nestedCount == 2) {
            //
            // さらにネスト内にある場合のエレメント
            // 親エレメントで処理を分岐
            //
            if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT) == true) {
                //
                // 親エレメントが「テキストフィールド情報エントリ」
                //
                if (localName.equals(ELEMENT_NAME_FIXED_TEXT) == true) {
                    //
                    // 「固定文字列」エレメント
                    //
                    mFixedValue = endElementValue();
                } else if (localName.equals(ELEMENT_NAME_INPUT_TEXT) == true) {
                    //
                    // 「入力文字列」エレメント
                    //
                    mInputDefaultValue = endElementValue();
                }
            }
        } else if (nestedCount == 3) {
            //
            // さらにネスト内にある場合のエレメント
            // ２つの親エレメント名で処理を分岐
            //
            String parentElemLocalName1 = getElementLocalName(0);
            // Same ancestor test as in startElement, so the copyField branch here closes exactly
            // the child that was started there.
            String parentElemLocalName2 = getElementLocalName(1);
            if (parentElemLocalName1.equals(ELEMENT_NAME_ROOT) == true
                    && parentElemLocalName2.equals(ELEMENT_NAME_COPY_TEXT) == true) {
                //
                // ２つの親エレメントが「テキストフィールド情報エントリ」と「コピー文字」
                //
                if (localName.equals("copyField") == true) {
                    //
                    // 「コピーフィールド」エレメント
                    //
                    FormatCopyFieldFileData copyField = (FormatCopyFieldFileData) endChildElement(uri, localName, qName);
                    // Copy fields are appended in document order, and repeated entries are all
                    // kept.
                    mCopyFields.add(copyField);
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
     * 固定文字列取得処理。<br>
     *
     * @return 固定文字列。
     */
    public String getFixedValue() {
        // Text content of the fixedText element, taken when that element ends; empty if it never
        // appears.
        return mFixedValue;
    }

    /**
     * 入力文字数を取得します。<br>
     *
     * @return 入力文字数。
     */
    public int getInputLength() {
        return mInputLength;
    }

    /**
     * 入力文字種チェック種別文字列を取得します。<br>
     *
     * @return 入力文字種チェック種別文字列。
     */
    public String getInputCharacterCheck() {
        return mInputCharacterCheck;
    }

    /**
     * 入力文字数チェック種別文字列を取得します。<br>
     *
     * @return 入力文字数チェック種別文字列。
     */
    public String getInputLengthCheck() {
        return mInputLengthCheck;
    }

    /**
     * 入力名称を取得します。<br>
     *
     * @return 入力名称。
     */
    public String getInputName() {
        return mInputName;
    }

    /**
     * 入力デフォルト値文字列を取得します。<br>
     *
     * @return 入力デフォルト値文字列。
     */
    public String getInputDefaultValue() {
        // Holds the text content of inputText, not one of its attributes; empty until that element
        // ends.
        return mInputDefaultValue;
    }

    /**
     * コピーフィールドリストを取得します。<br>
     *
     * @return コピーフィールドリスト。
     */
    public List<FormatCopyFieldFileData> getCopyFields() {
        // The internal list itself is returned, so callers see later parses, and a later
        // startDocument clears what they hold.
        return mCopyFields;
    }

    //--------------------------------------------------
    // メソッド(その他)
    //--------------------------------------------------
    /**
     * 「入力文字列」属性読み込み処理。<br>
     *
     * @param atts 属性リスト。
     */
    private void loadInputTextAttributes(Attributes atts) {
        //
        // 属性数を取得
        //
        int count = atts.getLength();
        //
        // 属性を一つずつ処理
        //
        for (int i = 0; i < count; i++) {
            // Attributes are matched by local name only; names not listed below are skipped, and
            // when none of them appear the fields keep their current values.
            String localName = atts.getLocalName(i);
            String value = atts.getValue(i);
            if (localName.equals(ATTRIBUTE_NAME_INPUT_LENGTH)) {
                //
                // 「入力文字数」属性
                //
                try {
                    // A value that is not a decimal integer, such as "abc", is ignored and leaves
                    // mInputLength unchanged (0 on a new object); "12" gives 12.
                    mInputLength = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                }
            } else if (localName.equals(ATTRIBUTE_NAME_INPUT_CHARACTER_CHECK)) {
                //
                // 「入力文字種チェック種別」属性
                //
                mInputCharacterCheck = value;
            } else if (localName.equals(ATTRIBUTE_NAME_INPUT_LENGTH_CHECK)) {
                //
                // 「入力文字数チェック種別」属性
                //
                mInputLengthCheck = value;
            } else if (localName.equals(ATTRIBUTE_NAME_INPUT_NAME)) {
                //
                // 「入力名称」属性
                //
                mInputName = value;
            }
        }
    }

}
