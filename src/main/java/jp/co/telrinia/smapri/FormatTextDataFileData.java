/*
 * Reads a textData element at the top nesting level. Its type attribute becomes the type, and its
 * content becomes the text data; the content is captured from startElementValue in startElement to
 * endElementValue in endElement. super.loadRootAttributes reads the parent's attributes before
 * type is checked.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * フォーマットのテキストデータファイルデータ
 */
final class FormatTextDataFileData extends FormatPrintItemFileData implements Serializable {
    private static final long serialVersionUID = -2144448653196650631L;

    public static final String ELEMENT_NAME_ROOT = "textData";

    private static final String ATTRIBUTE_NAME_TYPE = "type";

    /** 種類 */
    private String mType = "";

    /**テキストデータ */
    private String mTextData = "";

    /**
     * コンストラクタ
     */
    public FormatTextDataFileData( ) {
        // 親クラスの処理を実行する
        super();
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

        // Only an element named textData at depth 1 is handled; nested elements neither load
        // attributes nor start a capture.
        if ( getNestedElementCount( ) == 1 ) {
            if ( localName.equals( ELEMENT_NAME_ROOT ) ) {
                // ルート要素ならば
                loadRootAttributes( attributes );

                startElementValue( );
            }
        }
    }

    @Override
    public void endElement( final String uri ,
                            final String localName ,
                            final String qName
                          ) throws SAXException
    {
        // The same depth and name check as startElement, done before super.endElement, so the
        // capture opened there is closed exactly once.
        if ( getNestedElementCount( ) == 1 ) {
            if ( localName.equals( ELEMENT_NAME_ROOT ) ) {
                mTextData = endElementValue( );
            }
        }

        // 親クラスの処理を実行する
        super.endElement( uri , localName , qName );
    }

    public String getType( ) {
        // Empty string when the type attribute is absent.
        return mType;
    }

    public String getTextData( ) {
        return mTextData;
    }

    @Override
    protected void loadRootAttributes( final Attributes attributes ) {
        // 親クラスの処理を実行する
        super.loadRootAttributes( attributes );

        final int attributeLength = attributes.getLength( );

        // 属性の数だけ繰り返す
        for ( int n = 0 ; n < attributeLength ; n++ ) {
            final String attributeLocalName = attributes.getLocalName( n );
            final String attributeValue     = attributes.getValue( n );

            // Copied verbatim; no other attribute is examined in this override.
            if ( attributeLocalName.equals( ATTRIBUTE_NAME_TYPE ) ) {
                // 種類ならば
                mType = attributeValue;
            }
        }
    }

}
