/*
 * Reads the root attributes of one sequenceFieldValue element through SAX and exposes its start
 * position and length. Only depth 1 is examined. Because super.startElement runs first, the root
 * counts as depth 1, and this class gives child elements no handling of its own.
 */
package jp.co.telrinia.smapri;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * フォーマットのフィールド値（連番）ファイルデータ
 */
public class FormatSequenceFieldValueFileData extends FormatFieldValueFileData {
    private static final long serialVersionUID = 2307822050045651669L;

    public static final String ELEMENT_NAME_ROOT = "sequenceFieldValue";

    private static final String ATTRIBUTE_NAME_START_POSITION = "startPosition";
    private static final String ATTRIBUTE_NAME_LENGTH = "length";

    /** 開始位置 */
    private int mStartPosition = 0;

    /** 桁数 */
    private int mLength = 0;

    /**
     * コンストラクタ
     */
    public FormatSequenceFieldValueFileData( ) {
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

        // 入れ子の要素数に応じて処理を振り分ける
        final int nestedCount = getNestedElementCount( );

        // A root with another local name loads neither field, so both stay 0.
        if ( nestedCount == 1 ) {
            if ( localName.equals( ELEMENT_NAME_ROOT ) ) {
                // ルート要素ならば
                loadRootAttributes( attributes );
            }
        }
    }

    /* getterメソッド */

    public int getStartPosition( ) {
        // 0 when startPosition is absent or not a valid int.
        return mStartPosition;
    }

    public int getLength( ) {
        return mLength;
    }

    /* protectedメソッド */

    @Override
    protected void loadRootAttributes( final Attributes attributes ) {
        // 親クラスの処理を実行する
        super.loadRootAttributes( attributes );

        final int attributeLength = attributes.getLength( );

        // 属性の数だけ繰り返す
        for ( int n = 0 ; n < attributeLength ; n++ ) {
            final String attributeLocalName  = attributes.getLocalName( n );
            final String attributeValue      = attributes.getValue( n );

            // Matched by local name, and other attributes are ignored in this override. A bad
            // number such as length="x" is swallowed and keeps the field at its current value.
            if ( attributeLocalName.equals( ATTRIBUTE_NAME_START_POSITION ) ) {
                // 開始位置ならば
                try {
                    mStartPosition = Integer.parseInt( attributeValue );
                } catch ( NumberFormatException nfe ) {}
            } else if ( attributeLocalName.equals( ATTRIBUTE_NAME_LENGTH ) ) {
                // 桁数ならば
                try {
                    mLength = Integer.parseInt( attributeValue );
                } catch ( NumberFormatException nfe ) {}
            }
        }
    }

}
