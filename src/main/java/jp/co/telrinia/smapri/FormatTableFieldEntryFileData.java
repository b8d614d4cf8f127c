/*
 * Parses one tableFieldEntry element into a table id, input-table settings with default text, and
 * a reference field id. startElement reads tableIdNumber from the root at depth 1. At depth 2, an
 * inputTable child supplies name, id and length-check attributes and starts a value capture, which
 * endElement ends into mInputDefaultValue. A referenceTable child supplies only
 * referenceFieldIdNumber. The getters return whatever was read, or the field defaults.
 */
package jp.co.telrinia.smapri;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * フォーマットのフィールドエントリ（テーブル）ファイルデータ
 */
final class FormatTableFieldEntryFileData extends FormatFieldEntryFileData {
    private static final long serialVersionUID = 1169202478766940211L;

    public static final String ELEMENT_NAME_ROOT = "tableFieldEntry";

    private static final String ATTRIBUTE_NAME_TABLE_ID_NUMBER = "tableIdNumber";

    /**
     * inputTable carries attributes and text, while referenceTable is read for its attributes
     * only.
     */
    private static final String ELEMENT_NAME_INPUT_TABLE  = "inputTable";
    private static final String ELEMENT_NAME_REFERENCE_TABLE  = "referenceTable";

    /**
     * The local name "name" could appear in either child, but only loadInputTableAttributes
     * compares against it.
     */
    private static final String ATTRIBUTE_INPUT_NAME = "name";
    private static final String ATTRIBUTE_NAME_INPUT_ID_NUMBER = "idNumber";
    private static final String ATTRIBUTE_NAME_INPUT_LENGTH_CHECK = "lengthCheck";
    private static final String ATTRIBUTE_NAME_REFERENCE_FIELD_ID_NUMBER = "referenceFieldIdNumber";

    /** データID */
    private int mTableIdNumber = 0;

    /** OPテーブル桁数チェック */
    private String mInputLengthCheck = "";

    /** 入力項目名 */
    private String mInputName = "";

    /** 入力欄ID */
    private int mInputIdNumber = 0;

    /** OPテーブルの初期値 */
    private String mInputDefaultValue = "";

    /** 参照フィールドID */
    private int mReferenceFieldIdNumber = 0;

    /**
     * コンストラクタ
     */
    public FormatTableFieldEntryFileData( ) {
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

        // The depth includes the element just opened because the parent call ran first; deeper
        // descendants of either child are not examined.
        if ( nestedCount == 1 ) {
            if ( localName.equals( ELEMENT_NAME_ROOT ) ) {
                // ルート要素ならば
                loadRootAttributes( attributes );
            }
        } else if ( nestedCount == 2 ) {
            if ( getElementLocalName( 0 ).equals( ELEMENT_NAME_ROOT ) ) {
                if ( localName.equals( ELEMENT_NAME_INPUT_TABLE ) ) {
                    // OPテーブルならば
                    loadInputTableAttributes( attributes );
                    // Started only for inputTable, and endElement closes it only for inputTable,
                    // so the pair stays balanced.
                    startElementValue( );
                } else if ( localName.equals( ELEMENT_NAME_REFERENCE_TABLE ) ) {
                    // 参照テーブルならば
                    loadReferenceTableAttributes( attributes );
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
        // 入れ子の要素数に応じて処理を振り分ける
        final int nestedCount = getNestedElementCount( );

        // Runs before super.endElement, with the depth counted the same way as in startElement.
        // referenceTable needs no end handling because it starts no value capture.
        if ( nestedCount == 2 ) {
            if ( getElementLocalName( 0 ).equals( ELEMENT_NAME_ROOT ) ) {
                if ( localName.equals( ELEMENT_NAME_INPUT_TABLE ) ) {
                    // OPテーブルならば
                    mInputDefaultValue = endElementValue( );
                }
            }
        }

        // 親クラスの処理を実行する
        super.endElement( uri , localName , qName );
    }

    /* getterメソッド */

    public int getTableIdNumber( ) {
        // 0 when tableIdNumber is absent or not a valid int.
        return mTableIdNumber;
    }

    public String getInputLengthCheck( ) {
        // Kept as the raw attribute string, not converted to a boolean.
        return mInputLengthCheck;
    }

    public String getInputName( ) {
        return mInputName;
    }

    public int getInputIdNumber( ) {
        return mInputIdNumber;
    }

    public String getInputDefaultValue( ) {
        // Text content of inputTable; empty if there is no inputTable child.
        return mInputDefaultValue;
    }

    public int getReferenceFieldIdNumber( ) {
        return mReferenceFieldIdNumber;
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

            // Other root attributes are ignored in this override; "12" gives 12, while "12a" is
            // swallowed and keeps the current value.
            if ( attributeLocalName.equals( ATTRIBUTE_NAME_TABLE_ID_NUMBER ) ) {
                // データIDならば
                try {
                    mTableIdNumber = Integer.parseInt( attributeValue );
                } catch ( NumberFormatException nfe ) {}
            }
        }
    }

    /* privateメソッド */

    /**
     * OPテーブル部分の属性値をロードする
     * @param attributes 属性一覧
     */
    private void loadInputTableAttributes( final Attributes attributes ) {
        // Called before startElementValue for inputTable. A non-numeric idNumber leaves
        // mInputIdNumber unchanged, whereas name and lengthCheck are copied verbatim, empty
        // strings included.
        final int attributeLength = attributes.getLength( );

        // 属性の数だけ繰り返す
        for ( int n = 0 ; n < attributeLength ; n++ ) {
            final String attributeLocalName = attributes.getLocalName( n );
            final String attributeValue     = attributes.getValue( n );

            if ( attributeLocalName.equals( ATTRIBUTE_NAME_INPUT_LENGTH_CHECK ) ) {
                // OPテーブル桁数チェックならば
                mInputLengthCheck = attributeValue;
            } else if ( attributeLocalName.equals( ATTRIBUTE_INPUT_NAME ) ) {
                // 入力項目名ならば
                mInputName = attributeValue;
            } else if ( attributeLocalName.equals( ATTRIBUTE_NAME_INPUT_ID_NUMBER ) ) {
                // 入力欄IDならば
                try {
                    mInputIdNumber = Integer.parseInt( attributeValue );
                } catch ( NumberFormatException nfe ) {}
            }
        }
    }

    /**
     * 参照テーブルの属性値をロードする
     * @param attributes 属性一覧
     */
    private void loadReferenceTableAttributes( final Attributes attributes ) {
        // Only referenceFieldIdNumber is read, and each valid value overwrites the previous one,
        // so the last valid number wins.
        final int attributeLength = attributes.getLength( );

        // 属性の数だけ繰り返す
        for ( int n = 0 ; n < attributeLength ; n++ ) {
            final String attributeLocalName = attributes.getLocalName( n );
            final String attributeValue     = attributes.getValue( n );

            if ( attributeLocalName.equals( ATTRIBUTE_NAME_REFERENCE_FIELD_ID_NUMBER ) ) {
                // 参照フィールドIDならば
                try {
                    mReferenceFieldIdNumber = Integer.parseInt( attributeValue );
                } catch ( NumberFormatException nfe ) {}
            }
        }
    }

}
