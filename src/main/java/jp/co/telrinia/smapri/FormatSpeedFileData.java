/*
 * Reads one speed element: its value attribute is parsed as a BigDecimal, and its content,
 * captured between startElementValue and endElementValue, becomes the setting value. Both handlers
 * act only at depth 1 on an element named speed. FormatSpeedSettingsFileData creates an instance
 * of this class for each speed child it meets.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;
import java.math.BigDecimal;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * フォーマットのスピードファイルデータ
 */
final class FormatSpeedFileData extends FileData implements Serializable {
    private static final long serialVersionUID = -6143143903541596785L;

    public static final String ELEMENT_NAME_ROOT = "speed";

    private static final String ATTRIBUTE_NAME_VALUE = "value";

    /** 値 */
    private BigDecimal mValue = null;

    /** 設定値 */
    private String mSettingValue = "";

    /**
     * コンストラクタ
     */
    public FormatSpeedFileData( ) {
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

        if ( getNestedElementCount( ) == 1 ) {
            if ( localName.equals( ELEMENT_NAME_ROOT ) ) {
                // ルート要素ならば
                loadRootAttributes( attributes );

                // Attributes are loaded before the capture begins, and endElement closes the
                // capture at the same depth and name.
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
        if ( getNestedElementCount( ) == 1 ) {
            if ( localName.equals( ELEMENT_NAME_ROOT ) ) {
                // Replaces the initial empty string with the captured content.
                mSettingValue = endElementValue( );
            }
        }

        // 親クラスの処理を実行する
        super.endElement( uri , localName , qName );
    }

    public BigDecimal getValue( ) {
        // null when the value attribute is missing or not a valid decimal.
        return mValue;
    }

    public String getSettingValue( ) {
        return mSettingValue;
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
            final String attributeValue = attributes.getValue( n );

            if ( attributeLocalName.equals( ATTRIBUTE_NAME_VALUE ) ) {
                // 値ならば
                try {
                    // BigDecimal keeps the written scale, e.g. "1.50" gives 1.50 rather than 1.5;
                    // text such as "fast" throws, and mValue is reset to null.
                    mValue = new BigDecimal( attributeValue );
                } catch ( NumberFormatException nfe ) {
                    mValue = null;
                }
            }
        }
    }

}
