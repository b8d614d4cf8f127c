/*
 * Parses a printHistory document with SAX. The root's attributes give a field id and a maximum
 * length. Each printHistoryField element directly under the root is started as a child
 * FormatPrintHistoryFieldFileData through startChildElement and collected when endChildElement
 * returns it. Depth comes from getNestedElementCount in the base class, and only levels 1 and 2
 * are handled here. startDocument clears the list, but the id and length keep earlier values
 * unless the new root sets them.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 印刷履歴 <e>printHistory</e> のXMLを読み込むためのSAX解析クラスです。
 */
final class FormatPrintHistoryFileData extends FileData
								implements Serializable {

	// エレメント名
	/** ルートエレメント名 */
	public static final String ELEMENT_NAME_ROOT = "printHistory";

	// 属性名
	/** fieldIdNumber属性名 */
	private static final String ATTRIBUTE_NAME_FIELD_ID_NUMBER = "fieldIdNumber";
	/** length属性名 */
	private static final String ATTRIBUTE_NAME_LENGTH = "length";

	/**
	 * シリアル ID
	 */
	private static final long serialVersionUID = 1667819063594165786L;

	/**
	 * FieldのID番号
	 */
	private int mFieldIdNumber = 0;

	/**
	 * 最大桁数
	 */
	private int mLength = 0;

    /**
     * フィールドメモリ履歴のリスト
     */
    private ArrayList<FormatPrintHistoryFieldFileData> mPrintHistoryFields;

	/**
	 * デフォルトコンストラクタ
	 */
	public FormatPrintHistoryFileData() {
        // ArrayListを初期化
        mPrintHistoryFields = new ArrayList<FormatPrintHistoryFieldFileData>();
	}

	@Override
	public void startDocument() throws SAXException {
		// The base class runs first; the list is then emptied so a second parse does not add to
		// the first one's entries.
		super.startDocument();
		// 前回のデータをクリア
        mPrintHistoryFields.clear();
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attrs)
            throws SAXException {
		super.startElement(namespaceURI, localName, qName, attrs);
		// 現在のエレメントがルートからの何番目の階層か
		int count = this.getNestedElementCount();
		// The depth is read after super.startElement, so the root is 1. Its attributes are read
		// only when it is named printHistory.
		if (count == 1) {
			// ルートノード
			if (localName.equals(ELEMENT_NAME_ROOT))
				// ルートエレメントなら属性を読み込む
				loadRootAttributes(attrs);
			return;
		}
		// Level-2 elements are handled only under a printHistory root, and only printHistoryField
		// elements are taken.
		if (count == 2) {
			// ルートノードの直下のノード
			if (!getElementLocalName(0).equals(ELEMENT_NAME_ROOT))
				// ルートエレメントが異なる
				return;
			if (localName.equals("printHistoryField")) {
				// フィールドメモリ履歴エレメントなら
				startChildElement(namespaceURI, localName, qName, attrs,
						new FormatPrintHistoryFieldFileData());
			}
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
		// The depth is read before super.endElement, so it matches the level counted when the same
		// element started.
		int count = this.getNestedElementCount();
		if (count == 2) {
			// ルートノードの直下のノード
			if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT)
					&& localName.equals("printHistoryField")) {
                // フィールドメモリ履歴を保存
				FormatPrintHistoryFieldFileData child =
						(FormatPrintHistoryFieldFileData) endChildElement(namespaceURI, localName, qName);
				// Entries are kept in document order.
				mPrintHistoryFields.add(child);
			}
		}
		super.endElement(namespaceURI, localName, qName);
	}

	/**
	 * 定義されたFieldのID番号を返します。
     * @return FieldのID番号
	 */
	public int getFieldIdNumber() {
		return mFieldIdNumber;
	}

    /**
     * 最大桁数を返します。
     * @return 最大桁数
     */
    public int getLength() {
        return mLength;
    }

    /**
     * フィールドメモリ履歴のリストを返します。
     * @return フィールドメモリ履歴のリスト
     */
    public List<FormatPrintHistoryFieldFileData> getPrintHistoryFields() {
        // Returns the live list, which the next parse clears.
        return mPrintHistoryFields;
    }

    @Override
	protected void loadRootAttributes(final Attributes attrs) {
		super.loadRootAttributes(attrs);

		// ルートエレメントの属性値を読み込み
		final int length = attrs.getLength();
		for (int i = 0; i < length; i++) {
			final String name = attrs.getLocalName(i);
			final String value = attrs.getValue(i);
			// FieldのID番号
			if (name.equals(ATTRIBUTE_NAME_FIELD_ID_NUMBER)) {
				// A non-numeric value is ignored, keeping 0 or the value from an earlier parse.
				try {
					mFieldIdNumber = Integer.parseInt(value);
				} catch (final NumberFormatException e) {
				}
				continue;
			}
            // 最大桁数
            if (name.equals(ATTRIBUTE_NAME_LENGTH)) {
                try {
                    mLength = Integer.parseInt(value);
                } catch (final NumberFormatException e) {
                }
                continue;
            }
		}
	}
}
