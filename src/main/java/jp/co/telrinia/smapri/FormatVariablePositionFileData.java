/*
 * Reads the position, substitution string and length attributes from a single element whose name
 * is supplied at construction, so one class can serve whatever element name a caller chooses;
 * FormatVariableSizeCommandFileData passes variableVerticalPosition. Only startElement is
 * overridden. At depth 1, if the name matches, the overridden loadRootAttributes runs, first
 * calling the superclass version and then storing the three values. Nested elements are not read,
 * and the getters return the stored values or their defaults.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 可変位置指定ファイルデータクラス。<br>
 *
 */
public class FormatVariablePositionFileData
		extends FileData
		implements Serializable {

	//--------------------------------------------------
    // 定数
    //--------------------------------------------------
	/**
     * 「位置」属性名。<br>
     */
    private static final String ATTRIBUTE_NAME_POSITION = "position";
    /**
     * 「置換文字列」属性名。<br>
     */
    private static final String ATTRIBUTE_NAME_SUBSTITUTION_STRING = "substitutionString";
    /**
     * 「長さ」属性名。<br>
     */
    private static final String ATTRIBUTE_NAME_LENGTH = "length";
    /**
     * シリアルバージョンUID。<br>
     */
	private static final long serialVersionUID = 6595991727226154872L;

    //--------------------------------------------------
    // データ
    //--------------------------------------------------
    /**
     * ルートエレメント名。<br>
     */
    private String mRootElementName;

    /**
     * 位置。<br>
     * 
     */
    private int mPosition;

    /**
     * 置換文字列。<br>
     * 
     */
    private String mSubstitutionString;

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
    public FormatVariablePositionFileData(
            String rootElementName) {
        //
        // スーパークラス生成
        //
        super();
        //
        // メンバ初期化
        //
        mRootElementName = rootElementName;
        // Position and length default to 0 and the substitution string to empty; each keeps its
        // default when its attribute is missing, and the numbers also keep it when their text
        // cannot be parsed.
        mPosition = 0;
        mSubstitutionString = "";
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
        // The comparison uses the constructor's name rather than a constant, so the caller must
        // pass the exact local name of the element being parsed, or no attributes are read.
        if (nestedCount == 1) {
            //
            // １つだけネスト内でこれが現れるエレメント
            //
            if (localName.equals(mRootElementName) == true) {
                //
                // 「可変XXXX」エレメント
                //
                loadRootAttributes(atts);
            }
        }
    }

    //--------------------------------------------------
    // メソッド(アクセサ)
    //--------------------------------------------------
    /**
     * 位置を取得します。<br>
     * 
     * @return 位置。
     */
    public int getPosition() {
        // 0 unless a parsable position attribute was read.
        return mPosition;
    }

    /**
     * 置換文字列を取得します。<br>
     * 
     * @return 置換文字列。
     */
    public String getSubstitutionString() {
        // The substitutionString attribute text as given; empty when absent.
        return mSubstitutionString;
    }

    /**
     * 長さを取得します。<br>
     * 
     * @return 長さ。
     */
    public int getLength() {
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
            // Each attribute is checked by local name; unrecognised names are passed over.
            String localName = atts.getLocalName(i);
            String value = atts.getValue(i);
            if (localName.equals(ATTRIBUTE_NAME_POSITION) == true) {
                //
                // 「位置」属性
                //
                try {
                    // A value like "1.5" or "x" throws NumberFormatException and is ignored,
                    // leaving mPosition as it was; "25" gives 25, and negative values parse as
                    // well.
                    mPosition = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    //
                    // 無視する
                    //
                }
            } else if (localName.equals(ATTRIBUTE_NAME_SUBSTITUTION_STRING) == true) {
                //
                // 「置換文字列」属性
                //
                mSubstitutionString = value;
            } else if (localName.equals(ATTRIBUTE_NAME_LENGTH) == true) {
                //
                // 「長さ」属性
                //
                try {
                    // Length follows the same rule: "abc" leaves mLength unchanged, and "40" gives
                    // 40.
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
