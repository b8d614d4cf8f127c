/*
 * Parses one sheetCutSettings element from SAX events into a substitution string, a maximum, a
 * default value and an ordered list of commands. startElement loads the root's attributes at depth
 * 1 and hands a new FormatCommandFileData to startChildElement for each command child at depth 2.
 * endElement takes the finished object back from endChildElement and appends it to mCommands. The
 * getters expose the parsed values, and the command list returned is the same list that parsing
 * fills.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * フォーマットのシートカット設定ファイルデータ
 */
final class FormatSheetCutSettingsFileData extends FileData implements Serializable {
    private static final long serialVersionUID = 2959245548436778771L;

    public static final String ELEMENT_NAME_ROOT = "sheetCutSettings";

    private static final String ATTRIBUTE_NAME_SUBSTITUTION_STRING = "substitutionString";
    private static final String ATTRIBUTE_NAME_MAX_VALUE = "maxValue";
    private static final String ATTRIBUTE_NAME_DEFAULT_VALUE = "defaultValue";

    /** 置換文字列 */
    private String mSubstitutionString = "";

    /** 最大値 */
    private int mMaxValue = 0;

    /** 初期値 */
    private int mDefaultValue = 0;

    /** コマンド */
    private ArrayList<FormatCommandFileData> mCommands =
        new ArrayList<FormatCommandFileData>( );

    /**
     * コンストラクタ
     */
    public FormatSheetCutSettingsFileData( ) {
        // 親クラスの処理を実行する
        super( );
    }

    /* XML関連イベントメソッド */

    @Override
    public void startElement( final String uri ,
                              final String localName ,
                              final String qName ,
                              final Attributes attributes
                            ) throws SAXException
    {
        // 親クラスの処理を実行する
        super.startElement( uri , localName , qName , attributes );

        // 入れ子の要素数を取得する
        final int nestedCount = getNestedElementCount( );

        // The depth counts the element being opened, since super.startElement ran first: the root
        // is 1 and its children are 2. Deeper elements are not handled here.
        if ( nestedCount == 1 ) {
            if ( localName.equals( ELEMENT_NAME_ROOT ) ) {
                // ルート要素ならば
                loadRootAttributes( attributes );
            }
        } else if ( nestedCount == 2 ) {
            if ( getElementLocalName( 0 ).equals( ELEMENT_NAME_ROOT ) ) {
                // command is matched by literal name; a command nested deeper than directly under
                // the root is not collected.
                if ( localName.equals( "command" ) ) {
                    // コマンドならば
                    final FormatCommandFileData childElementValue = new FormatCommandFileData( );

                    // 子要素の開始処理を実行する
                    startChildElement( uri , localName , qName , attributes , childElementValue );
                }
            }
        }
    }

    @Override
    public void endElement( final String uri ,
                            final String localName ,
                            final String qName
                          ) throws SAXException
    {
        // Runs before super.endElement, so the depth still includes the closing command element,
        // mirroring the check in startElement. Each startChildElement call thus meets exactly one
        // endChildElement call.
        if ( getNestedElementCount( ) == 2 ) {
            if ( getElementLocalName( 0 ).equals( ELEMENT_NAME_ROOT ) ) {
                if ( localName.equals( "command" ) ) {
                    // コマンドの場合

                    final FormatCommandFileData childElementValue =
                        ( FormatCommandFileData )endChildElement( uri , localName , qName );

                    // Commands are kept in the order they appear in the document.
                    mCommands.add( childElementValue );
                }
            }
        }

        // 親クラスの処理を実行する
        super.endElement( uri , localName , qName );
    }

    public String getSubstitutionString( ) {
        return mSubstitutionString;
    }

    /**
     * 0 when maxValue is absent or not a valid int.
     */
    public int getMaxValue( ) {
        return mMaxValue;
    }

    public int getDefaultValue( ) {
        return mDefaultValue;
    }

    public List<FormatCommandFileData> getCommands( ) {
        return mCommands;
    }

    /* protectedメソッド */

    @Override
    protected void loadRootAttributes( final Attributes attributes ) {
        // 親クラスの処理を実行する
        super.loadRootAttributes( attributes );

        final int attributeLength = attributes.getLength( );

        // 属性の数だけ繰り返す
        for ( int n = 0 ; n < attributeLength ; n++ ) {
            final String attributeLocalName = attributes.getLocalName( n );
            final String attributeValue     = attributes.getValue( n );

            // Attribute order does not matter. An unparseable maxValue or defaultValue, such as
            // "10.5", is swallowed and leaves the field at its current value, which is 0 on a new
            // object.
            if ( attributeLocalName.equals( ATTRIBUTE_NAME_SUBSTITUTION_STRING ) ) {
                // 置換文字列ならば
                mSubstitutionString = attributeValue;
            } else if ( attributeLocalName.equals( ATTRIBUTE_NAME_MAX_VALUE ) ) {
                // 最大値ならば
                try {
                    mMaxValue = Integer.parseInt( attributeValue );
                } catch ( NumberFormatException nfe ) {}
            } else if ( attributeLocalName.equals( ATTRIBUTE_NAME_DEFAULT_VALUE ) ) {
                // 初期値ならば
                try {
                    mDefaultValue = Integer.parseInt( attributeValue );
                } catch ( NumberFormatException nfe ) {}
            }
        }
    }

}
