/*
 * Reads the substitution string, unit and length attributes from one element whose name is passed
 * to the constructor; FormatVariableSizeCommandFileData uses it for variableVerticalSheetSize.
 * startElement acts only at depth 1 when the local name equals that stored name. It then calls the
 * overridden loadRootAttributes, which runs the superclass version and stores the three values.
 * Deeper elements are not handled here, and the getters report the stored values or their
 * defaults.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 可変連続紙サイズ指定ファイルデータクラス。<br>
 *
 */
public class FormatVariableSheetSizeFileData
		extends FileData
		implements Serializable {

	//--------------------------------------------------
    // 定数
    //--------------------------------------------------
    /**
     * 「置換文字列」属性名。<br>
     */
    private static final String ATTRIBUTE_NAME_SUBSTITUTION_STRING = "substitutionString";
    /**
     * 「単位」属性名。<br>
     */
    private static final String ATTRIBUTE_NAME_UNIT = "unit";
    /**
     * 「長さ」属性名。<br>
     */
    private static final String ATTRIBUTE_NAME_LENGTH = "length";
    /**
     * シリアルバージョンUID。<br>
     */
	private static final long serialVersionUID = -8957516292175453746L;

    //--------------------------------------------------
    // データ
    //--------------------------------------------------
    /**
     * ルートエレメント名。<br>
     */
    private String mRootElementName;

    /**
     * 置換文字列。<br>
     * 
     */
    private String mSubstitutionString;

    /**
     * 単位。<br>
     * 
     */
    private String mUnit;

    /**
     * 長さ。<br>
     * 
     */
    private int mLength;

    //--------------------------------------------------
    // コンストラクタ
    //--------------------------------------------------
    /**
     * コンストラクタ。<br>
     * 
     * @param rootElementName ルートエレメント名。
     */
    public FormatVariableSheetSizeFileData(
            String rootElementName) {
        //
        // スーパークラス生成
        //
        super();
        //
        // メンバ初期化
        //
        mRootElementName = rootElementName;
        // Empty strings and 0 are the defaults kept for any attribute that is absent, and for
        // length also when its text is not an integer.
        mSubstitutionString = "";
        mUnit = "";
        mLength = 0;
    }

    //--------------------------------------------------
    // メソッド(ContentHandler)
    //--------------------------------------------------
    /**
     * エレメント開始イベントハンドラ。<br>
     * 
     */
    public void startElement(String uri, String localName, 
            String qName, Attributes atts)
            throws SAXException
    {
        //
        // スーパークラス呼び出し
        //
        super.startElement(uri, localName, qName, atts);
        //
        // ネスト数に応じた処理
        //
        int nestedCount = getNestedElementCount();
        // Depth is read after super.startElement, so the named element itself counts as 1; an
        // element with any other name leaves all three values at their defaults.
        if (nestedCount == 1) {
            //
            // １つだけネスト内でこれが現れるエレメント
            //
            if (localName.equals(mRootElementName) == true) {
                //
                // 「可変連続紙XXXXサイズ指定」エレメント
                //
                loadRootAttributes(atts);
            }
        }
    }

    //--------------------------------------------------
    // メソッド(アクセサ)
    //--------------------------------------------------
    /**
     * 置換文字列を取得します。<br>
     * 
     * @return 置換文字列。
     */
    public String getSubstitutionString() {
        // The substitutionString text as given; empty when absent.
        return mSubstitutionString;
    }

    /**
     * 単位を取得します。<br>
     * 
     * @return 単位。
     */
    public String getUnit() {
        // The unit attribute's text unchanged; the value is not checked against any set of units
        // here.
        return mUnit;
    }

    /**
     * 長さを取得します。<br>
     * 
     * @return 長さ。
     */
    public int getLength() {
        // 0 unless a parsable length attribute was read.
        return mLength;
    }

    //--------------------------------------------------
    // メソッド(その他)
    //--------------------------------------------------
    /**
     * ルート属性読み込み処理。<br>
     * 
     * @param atts 属性リスト。
     */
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
            // Attributes are matched on local name; any other name is passed over.
            String localName = atts.getLocalName(i);
            String value = atts.getValue(i);
            if (localName.equals(ATTRIBUTE_NAME_SUBSTITUTION_STRING) == true) {
                //
                // 「置換文字列」属性
                //
                mSubstitutionString = value;
            } else if (localName.equals(ATTRIBUTE_NAME_UNIT) == true) {
                //
                // 「単位」属性
                //
                mUnit = value;
            } else if (localName.equals(ATTRIBUTE_NAME_LENGTH) == true) {
                //
                // 「長さ」属性
                //
                try {
                    // A length such as "12mm" fails parseInt and is ignored, leaving mLength
                    // unchanged; "120" gives 120.
                    mLength = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    //
                    // 無視する
                    //
                }
            }
        }
    }

}
