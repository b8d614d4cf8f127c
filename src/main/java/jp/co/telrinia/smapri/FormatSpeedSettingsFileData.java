/*
 * Collects a speedSettings element: the substitution string and default value come from the root
 * attributes, plus ordered lists of command and speed children. At depth 2 under the root, each
 * command or speed element starts a new FormatCommandFileData or FormatSpeedFileData through
 * startChildElement. The matching endElement receives that object from endChildElement and appends
 * it to mCommands or mSpeeds. startDocument empties both lists, so each parse begins with none.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * フォーマットのスピード設定ファイルデータ
 */
final class FormatSpeedSettingsFileData extends FileData implements Serializable {
    private static final long serialVersionUID = -8771882800385020438L;

    public static final String ELEMENT_NAME_ROOT = "speedSettings";

    private static final String ATTRIBUTE_NAME_SUBSTITUTION_STRING = "substitutionString";
    private static final String ATTRIBUTE_NAME_DEFAULT_VALUE = "defaultValue";

    /** 置換文字列 */
    private String mSubstitutionString = "";

    /** 初期値 */
    private String mDefaultValue = "";

    /** コマンド */
    private ArrayList<FormatCommandFileData> mCommands =
        new ArrayList<FormatCommandFileData>( );

    /** スピード */
    private ArrayList<FormatSpeedFileData> mSpeeds =
        new ArrayList<FormatSpeedFileData>( );

    /**
     * コンストラクタ
     */
    public FormatSpeedSettingsFileData( ) {
        // 親クラスの処理を実行する
        super( );
    }

    /* XML関連イベントメソッド */

    @Override
    public void startDocument( ) throws SAXException {
        // Commands and speeds are cleared so that a reused instance does not keep them from an
        // earlier parse.
        super.startDocument( );

        // コマンド配列をクリアしておく
        mCommands.clear( );
        // スピード配列をクリアしておく
        mSpeeds.clear( );
    }

    /**
     * super.startElement runs first, so the root is depth 1 and its direct children are depth 2;
     * other names or depths are ignored.
     */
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
        if ( nestedCount == 1 ) {
            if ( localName.equals( ELEMENT_NAME_ROOT ) ) {
                // ルート要素ならば
                loadRootAttributes( attributes );
            }
        } else if ( nestedCount == 2 ) {
            if ( getElementLocalName( 0 ).equals( ELEMENT_NAME_ROOT ) ) {
                // command is matched by literal text, and speed through
                // FormatSpeedFileData.ELEMENT_NAME_ROOT, so renaming that constant also changes
                // which elements count as speeds here.
                if ( localName.equals( "command" ) ) {
                    // コマンドならば
                    final FormatCommandFileData childElementValue =
                        new FormatCommandFileData( );

                    // 子要素の開始処理を実行する
                    startChildElement( uri , localName , qName , attributes , childElementValue );
                } else if ( localName.equals( FormatSpeedFileData.ELEMENT_NAME_ROOT ) ) {
                    // スピードならば
                    final FormatSpeedFileData childElementValue = new FormatSpeedFileData( );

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
        // Checked before super.endElement, with the same depth and names as startElement, so every
        // child started there is ended and collected exactly once.
        if ( getNestedElementCount( ) == 2 ) {
            if ( getElementLocalName( 0 ).equals( ELEMENT_NAME_ROOT ) ) {
                if ( localName.equals( "command" ) ) {
                    // コマンドならば
                    final FormatCommandFileData childElementValue =
                        ( FormatCommandFileData )endChildElement( uri , localName , qName );

                    mCommands.add( childElementValue );
                } else if ( localName.equals( FormatSpeedFileData.ELEMENT_NAME_ROOT ) ) {
                    // スピードならば
                    final FormatSpeedFileData childElementValue =
                        ( FormatSpeedFileData )endChildElement( uri , localName , qName );

                    // Speeds stay in document order, e.g. three speed children give a
                    // three-element list in the order they appeared.
                    mSpeeds.add( childElementValue );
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
     * Unlike the sheet-cut default, this default is kept as raw text with no number parsing; it is
     * empty when the attribute is absent.
     */
    public String getDefaultValue( ) {
        return mDefaultValue;
    }

    public List<FormatCommandFileData> getCommands( ) {
        // Both list getters return the objects filled during parsing and cleared by startDocument.
        return mCommands;
    }

    public List<FormatSpeedFileData> getSpeeds( ) {
        return mSpeeds;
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

            // Both attributes are copied as strings, so no input can fail to parse here; unknown
            // attribute names are skipped.
            if ( attributeLocalName.equals( ATTRIBUTE_NAME_SUBSTITUTION_STRING ) ) {
                // 置換文字列ならば
                mSubstitutionString = attributeValue;
            } else if ( attributeLocalName.equals( ATTRIBUTE_NAME_DEFAULT_VALUE ) ) {
                // 初期値ならば
                mDefaultValue = attributeValue;
            }
        }
    }

}
