/*
 * Reads one sequenceFieldEntry element through SAX events and keeps its settings for later lookup
 * through the getters. startElement and endElement branch on nesting depth. At depth 1, the root's
 * min, max, copies, direction, additional-value and retention attributes are parsed. At depth 2, a
 * fixedSequence or inputSequence child supplies text, and inputSequence also supplies input
 * attributes. At depth 3, each copyField under copySequence is parsed by its own
 * FormatCopyFieldFileData and appended to mCopyFields, which startDocument empties before a parse
 * begins.
 */
package jp.co.telrinia.smapri;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * フォーマットのフィールドエントリ（連番）ファイルデータ
 */
final class FormatSequenceFieldEntryFileData extends FormatFieldEntryFileData {
    private static final long serialVersionUID = -5286560253024890114L;

    /**
     * Local name the root element must have; the depth-1 check and the depth-2 and depth-3 parent
     * checks all compare against it.
     */
    public static final String ELEMENT_NAME_ROOT = "sequenceFieldEntry";

    private static final String ATTRIBUTE_NAME_MIN_VALUE = "minValue";
    private static final String ATTRIBUTE_NAME_MAX_VALUE = "maxValue";
    private static final String ATTRIBUTE_NAME_NUMBER_OF_COPIES = "numberOfCopies";
    private static final String ATTRIBUTE_NAME_DIRECTION = "direction";
    private static final String ATTRIBUTE_NAME_ADDITIONAL_VALUE = "additionalValue";
    private static final String ATTRIBUTE_NAME_RETENTION = "retention";

    /**
     * The text content of fixedSequence is stored in mFixedValue. inputSequence carries length,
     * name and protection attributes, and its text becomes mInputDefaultValue.
     */
    private static final String ELEMENT_NAME_FIXED_SEQUENCE = "fixedSequence";
    private static final String ELEMENT_NAME_INPUT_SEQUENCE = "inputSequence";

    private static final String ATTRIBUTE_NAME_INPUT_LENGTH = "length";
    private static final String ATTRIBUTE_NAME_INPUT_NAME = "name";
    private static final String ATTRIBUTE_NAME_INPUT_PROTECTION = "protection";

    /**
     * Parent element of copyField entries; only copyField elements directly inside it, at depth 3,
     * are collected.
     */
    private static final String ELEMENT_NAME_COPY_SEQUENCE = "copySequence";

    /** 最小値 */
    private long mMinValue = 0;

    /** 最大値 */
    private long mMaxValue = 0;

    /** 設定回数 */
    private int mNumberOfCopies = 1;

    /** 印字方向 */
    private String mDirection = "";

    /** 加減値 */
    private int mAdditionalValue = 1;

    /** 保存/保持 */
    private boolean mRetention = false;

    /** 設定文字 */
    private String mFixedValue = "";

    /** 入力桁数 */
    private int mInputLength = 0;

    /** 入力項目 */
    private String mInputName = "";

    /** 入力桁チェック */
    private boolean mProtection = false;

    /** オペレータの初期値 */
    private String mInputDefaultValue = "";

    /** 連番コピー情報 */
    private ArrayList<FormatCopyFieldFileData> mCopyFields = new ArrayList<FormatCopyFieldFileData>();

    /**
     * コンストラクタ
     */
    public FormatSequenceFieldEntryFileData() {
        // 親クラスの処理を実行する
        super();
    }

    /* XML関連イベントメソッド */

    @Override
    public void startDocument() throws SAXException {
        // The parent's start-of-document handling runs before the copy list is emptied, so a
        // reused instance starts with no copy fields. The scalar fields are not reset here and
        // keep their values until new attributes overwrite them.
        super.startDocument();
        mCopyFields.clear();
    }

    /**
     * super.startElement runs first, so getNestedElementCount already includes the element being
     * opened: the root itself is depth 1, its direct children depth 2, and grandchildren depth 3.
     * Elements at other depths or with other names are ignored here.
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

        // 入れ子の要素数に応じて処理を振り分ける
        final int nestedCount = getNestedElementCount( );

        if ( nestedCount == 1 ) {
            // A root element with another name loads nothing, leaving every field at its default.
            if ( localName.equals( ELEMENT_NAME_ROOT ) ) {
                // ルート要素ならば
                loadRootAttributes( attributes );
            }
        } else if ( nestedCount == 2 ) {
            // getElementLocalName(0) is the outermost open element, so children are only handled
            // when the document root is sequenceFieldEntry.
            if ( getElementLocalName( 0 ).equals( ELEMENT_NAME_ROOT ) ) {
                if ( localName.equals( ELEMENT_NAME_FIXED_SEQUENCE ) ) {
                    // 固定連番ならば
                    startElementValue( );
                } else if ( localName.equals( ELEMENT_NAME_INPUT_SEQUENCE ) ) {
                    // 連番入力ならば
                    loadInputSequenceAttributes( attributes );
                    // Attributes are loaded before the value capture starts; the matching
                    // endElementValue call in endElement supplies the default text.
                    startElementValue( );
                }
            }
        } else if ( nestedCount == 3 ) {
            // Indices 0 and 1 are the two enclosing elements, e.g. sequenceFieldEntry >
            // copySequence > copyField.
            final String element0 = getElementLocalName( 0 );
            final String element1 = getElementLocalName( 1 );

            // copyField is matched by literal name; a copyField anywhere else, such as directly
            // under the root or at depth 4, creates no child object.
            if ( element0.equals( ELEMENT_NAME_ROOT )
              && element1.equals( ELEMENT_NAME_COPY_SEQUENCE )
              && localName.equals( "copyField" ) ) {
                // 連番コピー領域の場合

                final FormatCopyFieldFileData childElementValue = new FormatCopyFieldFileData( );

                // 子要素の開始処理を実行する
                startChildElement( uri ,
                                   localName ,
                                   qName ,
                                   attributes ,
                                   childElementValue
                                 );
            }
        }

    }

    /**
     * Tests the same depths as startElement and calls super.endElement last, so the count still
     * includes the element being closed when these checks run.
     */
    @Override
    public void endElement( final String uri ,
                            final String localName ,
                            final String qName
                          ) throws SAXException
    {
        // 入れ子の要素数に応じて処理を振り分ける
        final int nestedCount = getNestedElementCount( );

        if ( nestedCount == 2 ) {
            if ( getElementLocalName( 0 ).equals( ELEMENT_NAME_ROOT ) ) {
                // The string from endElementValue replaces any earlier value, so a second
                // fixedSequence child would overwrite the first one's text.
                if ( localName.equals( ELEMENT_NAME_FIXED_SEQUENCE ) ) {
                    // 固定連番ならば
                    mFixedValue = endElementValue( );
                } else if ( localName.equals( ELEMENT_NAME_INPUT_SEQUENCE ) ) {
                    // 連番入力ならば
                    mInputDefaultValue = endElementValue( );
                }
            }
        } else if ( nestedCount == 3 ) {
            final String element0 = getElementLocalName( 0 );
            final String element1 = getElementLocalName( 1 );

            // Must match the same three-level condition as startElement so that every
            // startChildElement call is paired with exactly one endChildElement call.
            if ( element0.equals( ELEMENT_NAME_ROOT )
              && element1.equals( ELEMENT_NAME_COPY_SEQUENCE )
              && localName.equals( "copyField" ) ) {
                // 連番コピー領域の場合

                final FormatCopyFieldFileData childElementValue =
                    ( FormatCopyFieldFileData )endChildElement( uri ,
                                                                localName ,
                                                                qName
                                                              );
                // Copy fields are appended in document order.
                mCopyFields.add( childElementValue );
            }
        }

        // 親クラスの処理を実行する
        super.endElement( uri , localName , qName );
    }

    /* getterメソッド */

    public long getMinValue( ) {
        // 0 when minValue is absent or not a valid long.
        return mMinValue;
    }

    public long getMaxValue( ) {
        return mMaxValue;
    }

    public int getNumberOfCopies( ) {
        // Defaults to 1 when numberOfCopies is absent or unparseable.
        return mNumberOfCopies;
    }

    public String getDirection( ) {
        return mDirection;
    }

    public int getAdditionalValue( ) {
        // Defaults to 1 when additionalValue is absent or unparseable; signed values parse as
        // given, e.g. "-2" gives -2.
        return mAdditionalValue;
    }

    public boolean getRetention( ) {
        return mRetention;
    }

    public String getFixedValue( ) {
        // Text of the fixedSequence child, or the empty string if none was read.
        return mFixedValue;
    }

    public int getInputLength( ) {
        return mInputLength;
    }

    public String getInputName( ) {
        return mInputName;
    }

    public boolean getProtection( ) {
        return mProtection;
    }

    public String getInputDefaultValue( ) {
        // Text content of the inputSequence child, as opposed to its attributes, which fill the
        // input length, name and protection fields.
        return mInputDefaultValue;
    }

    public List<FormatCopyFieldFileData> getCopyFields( ) {
        // Returns the list object itself, the same one that endElement appends to and
        // startDocument clears.
        return mCopyFields;
    }

    /* protectedメソッド */

    @Override
    protected void loadRootAttributes( final Attributes attributes ) {
        // 親クラスの処理を実行する
        super.loadRootAttributes( attributes );

        // Attributes are matched by local name, in any order, and unknown names are skipped. A
        // number that fails to parse is dropped by the empty catch, so the field keeps its prior
        // value, e.g. maxValue="abc" leaves mMaxValue at 0 on a fresh object.
        final int attributeLength = attributes.getLength( );

        // 属性の数だけ繰り返す
        for ( int n = 0 ; n < attributeLength ; n++ ) {
            final String attributeLocalName  = attributes.getLocalName( n );
            final String attributeValue      = attributes.getValue( n );

            if ( attributeLocalName.equals( ATTRIBUTE_NAME_MIN_VALUE ) ) {
                // 最小値ならば
                try {
                    mMinValue = Long.parseLong( attributeValue );
                } catch ( NumberFormatException nfe ) {}
            } else if ( attributeLocalName.equals( ATTRIBUTE_NAME_MAX_VALUE ) ) {
                // 最大値ならば
                try {
                    mMaxValue = Long.parseLong( attributeValue );
                } catch ( NumberFormatException nfe ) {}
            } else if ( attributeLocalName.equals( ATTRIBUTE_NAME_NUMBER_OF_COPIES ) ) {
                // 設定回数ならば
                try {
                    // Integer.parseInt accepts a sign but no decimals: "3" gives 3, while "3.0"
                    // leaves the current value.
                    mNumberOfCopies = Integer.parseInt( attributeValue );
                } catch ( NumberFormatException nfe ) {}
            } else if ( attributeLocalName.equals( ATTRIBUTE_NAME_DIRECTION ) ) {
                // 印字方向ならば
                mDirection = attributeValue;
            } else if ( attributeLocalName.equals( ATTRIBUTE_NAME_ADDITIONAL_VALUE ) ) {
                // 加減値ならば
                try {
                    mAdditionalValue = Integer.parseInt( attributeValue );
                } catch ( NumberFormatException nfe ) {}
            } else if ( attributeLocalName.equals( ATTRIBUTE_NAME_RETENTION ) ) {
                // 保存/保持ならば
                mRetention = FileData.toBoolean( attributeValue );
            }
        }
    }

    /* privateメソッド */

    /**
     * 連番入力部分の属性値をロードする
     * @param attributes 属性一覧
     */
    private void loadInputSequenceAttributes( final Attributes attributes ) {
        // Called only for inputSequence at depth 2, before its text capture begins; it follows the
        // same keep-on-bad-number rule as loadRootAttributes.
        final int attributeLength = attributes.getLength( );

        // 属性の数だけ繰り返す
        for ( int n = 0 ; n < attributeLength ; n++ ) {
            final String attributeLocalName = attributes.getLocalName( n );
            final String attributeValue     = attributes.getValue( n );

            if ( attributeLocalName.equals( ATTRIBUTE_NAME_INPUT_LENGTH ) ) {
                // 入力桁数ならば
                try {
                    mInputLength = Integer.parseInt( attributeValue );
                } catch ( NumberFormatException nfe ) {}
            } else if ( attributeLocalName.equals( ATTRIBUTE_NAME_INPUT_NAME ) ) {
                // 入力項目ならば
                mInputName = attributeValue;
            } else if ( attributeLocalName.equals( ATTRIBUTE_NAME_INPUT_PROTECTION ) ) {
                // 入力桁チェックならば
                mProtection = FileData.toBoolean( attributeValue );
            }
        }
    }

}
