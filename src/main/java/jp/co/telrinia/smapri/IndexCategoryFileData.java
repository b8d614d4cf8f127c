/*
 * Parses a category tree with SAX. The root's name and presetNumber attributes fill this node.
 * Nested category elements become child nodes of this same class, format elements become
 * IndexFormatFileData children, and preset elements add preset numbers to this node. A reference
 * flag marks nodes in use: it is set by a preset number that parses, a format with an id above
 * zero, a referenced child, or the add methods, and it is cleared by deleteRefer. Children are
 * started through startChildElement and collected when endChildElement returns them.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * カテゴリー <e>category</e> のXMLを読み込むためのSAX解析クラスです。
 */
final class IndexCategoryFileData extends FileData
								implements Serializable {

	// エレメント名
	/** ルートエレメント名 */
	public static final String ELEMENT_NAME_ROOT = "category";
    /** サブエレメントのプリセット */
    public static final String ELEMENT_NAME_ROOT_PRESET = "preset";

	// 属性名
	/** name属性名 */
	private static final String ATTRIBUTE_NAME_NAME = "name";
    /** preset属性名 */
    private static final String ATTRIBUTE_NAME_PRESET = "presetNumber";

	/**
	 * シリアル ID
	 */
	private static final long serialVersionUID = -5910113893329424067L;

	/**
	 * カテゴリー名。<e>name</e>属性値から取得
	 */
	private String mName = "";

	/**
	 * カテゴリーコンテナ
	 */
	private ArrayList<IndexCategoryFileData> mSubCategories;

	/**
	 * フォーマットコンテナ
	 */
	private ArrayList<IndexFormatFileData> mFormats;

    /**
     * プリセットコンテナ
     */
    private ArrayList<Integer> mPresets;

    /**
     * 参照有無
     */
    private boolean mIsRefer;

	/**
	 * デフォルトコンストラクタ
	 */
	public IndexCategoryFileData() {
        // ArrayListを初期化
        mSubCategories = new ArrayList<IndexCategoryFileData>();
        mFormats = new ArrayList<IndexFormatFileData>();
        mPresets = new ArrayList<Integer>();
        mIsRefer = false;
	}

	@Override
	public void startDocument() throws SAXException {
		// The three lists are cleared, but the name and the reference flag are not, so a reused
		// instance keeps them from the previous parse unless they are set again.
		super.startDocument();
		// 前回のデータをクリア
        mSubCategories.clear();
		mFormats.clear();
        mPresets.clear();
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attrs)
            throws SAXException {
		super.startElement(namespaceURI, localName, qName, attrs);
		// 現在のエレメントがルートからの何番目の階層か
		int count = getNestedElementCount();
		// The depth is counted after super.startElement, so the root is 1. Attributes are read
		// only from a root named category.
		if (count == 1) {
			// ルートノード
			if (localName.equals(ELEMENT_NAME_ROOT))
				// ルートエレメントなら属性を読み込む
				loadRootAttributes(attrs);
			return;
		}
		if (count == 2) {
			// ルートノードの直下のノード
			if (!getElementLocalName(0).equals(ELEMENT_NAME_ROOT))
				// ルートエレメントが異なる
				return;
			// A nested category at level 2 becomes a child node; deeper elements are not handled
			// at this level.
			if (localName.equals(ELEMENT_NAME_ROOT)) {
				// カテゴリエレメントなら、サブカテゴリーとして読み込む
				startChildElement(namespaceURI, localName, qName, attrs,
						new IndexCategoryFileData());
				return;
			}
			if (localName.equals("format")) {
				// フォーマットなら
				startChildElement(namespaceURI, localName, qName, attrs,
						new IndexFormatFileData());
				return;
			}
			// A preset element's attributes go through the root attribute reader, so its
			// presetNumber is added to this node; a name attribute on it would also replace the
			// category name.
			if (localName.equals(ELEMENT_NAME_ROOT_PRESET)) {
                loadRootAttributes(attrs);
                return;
            }
		}
	}

	/**
	 * カテゴリー名を返します。
     * @return カテゴリー名
	 */
	public String getName() {
		return mName;
	}

    /**
     * カテゴリー名を設定します。
     * @param name カテゴリー名
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * このカテゴリー内のカテゴリーのリストを返します。
     * @return カテゴリーのリスト
     */
	public List<IndexCategoryFileData> getSubCategories() {
		return mSubCategories;
	}

    /**
     * このカテゴリー内にカテゴリーを追加します。
     * @param data 追加するカテゴリー
     */
    public void addSubCategories(IndexCategoryFileData data) {
        // Adding any child marks this node referenced, even when the child itself is not.
        mIsRefer = true;
        mSubCategories.add(data);
    }

	/**
	 * このカテゴリー内のフォーマットのリストを返します。
     * @return フォーマットのリスト
	 */
	public List<IndexFormatFileData> getFormats() {
		return mFormats;
	}

	/**
	 * このカテゴリー内のプリセット設定のリストを返します。
     * @return プリセット設定のリスト
	 */
    public List<Integer> getPresetNumbers() {
        return mPresets;
    }

    /**
     * このカテゴリーの参照有無を返します。
     * @return このカテゴリーの参照有無
     */
    public boolean getIsRefer() {
        return mIsRefer;
    }

    /**
     * このカテゴリ内の参照をすべて削除します。
     */
    public void deleteRefer() {
        // Only the flag, formats and presets are cleared; the name and sub-categories stay, and
        // Category.deleteRefer handles recursion into children.
        mIsRefer = false;

        mFormats.clear();
        mPresets.clear();
    }

    /**
    * プリセットを登録します。
    * @param presetNumber プリセット設定番号
    */
    public void addRefer(String presetNumber) {
        try {
            // "12" adds 12 and sets the flag; an unparsable value such as "x" changes neither the
            // list nor the flag.
            mPresets.add(Integer.parseInt(presetNumber));
            mIsRefer = true;
        }
        catch (final NumberFormatException e) {
        }
     }

    /**
     * 参照アイテムを登録します。
     */
    public void addRefer() {
        mIsRefer = true;
    }

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
		// 現在のエレメントがルートからの何番目の階層か
		int count = getNestedElementCount();
		// The depth is read before super.endElement, so it matches the level counted when this
		// element started.
		if (count == 2 && getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
			// ルートノードの直下のノード
			if (localName.equals(ELEMENT_NAME_ROOT)) {
				// カテゴリエレメントなら、カテゴリーリストに追加
				IndexCategoryFileData child = (IndexCategoryFileData) endChildElement(namespaceURI, localName, qName);
				mSubCategories.add(child);
                // Children end before their parent, so a reference anywhere below reaches the
                // root: a preset in a grandchild marks the child, then this node.
                if (child.mIsRefer)
                    mIsRefer = true;
			}
			else if (localName.equals("format")) {
				// フォーマットエレメントなら、フォーマットリストに追加し、IDがあれば参照ありとする
				IndexFormatFileData child = (IndexFormatFileData) endChildElement(namespaceURI, localName, qName);
				mFormats.add(child);
                // A format id of 0 or below is stored but does not mark a reference.
                if (child.getIdNumber() > 0)
                    mIsRefer = true;
			}
            else if (localName.equals(ELEMENT_NAME_ROOT_PRESET)) {
                // プリセットエレメントは開始時に読み込み済み
            }
		}
		super.endElement(namespaceURI, localName, qName);
	}

	@Override
	protected void loadRootAttributes(final Attributes attrs) {
		super.loadRootAttributes(attrs);

		// ルートエレメントの属性値を読み込み
		final int length = attrs.getLength();
		// Each attribute is checked against both names; the names differ, so at most one branch
		// runs.
		for (int i = 0; i < length; i++) {
			final String name = attrs.getLocalName(i);
			final String value = attrs.getValue(i);
			// カテゴリ名
			if (name.equals(ATTRIBUTE_NAME_NAME)) {
				mName = value;
			}
            // PresetNumber番号
            if (name.equals(ATTRIBUTE_NAME_PRESET)) {
                try {
                    // A number that does not parse is skipped silently and leaves the flag
                    // unchanged.
                    mPresets.add(Integer.parseInt(value));
                    mIsRefer = true;
                } catch (final NumberFormatException e) {
                }
            }
		}
	}
}
