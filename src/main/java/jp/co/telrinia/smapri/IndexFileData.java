/*
 * SAX handler that reads an index document into plain fields and three lists of entries, which
 * Index reads through the getters. startDocument empties the lists so that a handler reused for a
 * second parse starts them fresh, and only the lists are cleared there. startElement and
 * endElement branch on nesting depth: at depth 1 the root's attributes go to loadRootAttributes,
 * depth 2 holds the text elements and the printer element, whose attributes are read at once, and
 * at depth 3 format, table and font elements are handed to child handlers whose results are
 * appended when they close. Elements at other depths or under other parents are ignored.
 */
package jp.co.telrinia.smapri;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * インデックスファイルを表すクラスです。
 */
final class IndexFileData extends XMLFormatFileData {
	private static final long serialVersionUID = -3939168288462960653L;

	/**
	 * Element names are compared with SAX local names, so a prefix on an element does not change
	 * the match.
	 */
	private static final String ELEMENT_NAME_ROOT = "contents";

	private static final String ELEMENT_NAME_PROJECT_NAME = "projectName";
	private static final String ELEMENT_NAME_COMMERCIAL_USE = "commercialUse";
	private static final String ELEMENT_NAME_PRINTER = "printer";
	private static final String ELEMENT_NAME_SBPL_VERSION = "SBPLVersion";
	private static final String ELEMENT_NAME_FORMATS = "formats";
	private static final String ELEMENT_NAME_TABLES = "tables";
	private static final String ELEMENT_NAME_FONTS = "fonts";

	/**
	 * These attribute names are read on the printer element only.
	 */
	private static final String ATTRIBUTE_NAME_PRINTER_RESOLUTION = "resolution";
	private static final String ATTRIBUTE_NAME_AUTO_EJECTION_CUT = "autoEjectionCut";
	private static final String ATTRIBUTE_NAME_PRINTER_MAX_HEIGHT = "maxHeight";

	/**
	 * These defaults hold when an element or attribute is absent: a null project name, no
	 * commercial use, an empty printer and SBPL version, 0 for resolution and height, and
	 * automatic cutting on.
	 */
	private String mProjectName = null;
	private boolean mCommercialUse = false;
	private String mPrinter = "";
	private int mResolution = 0;
	private boolean mAutoEjectionCut = true;
	private int mMaxHeight = 0;
	private String mSBPLVersion = "";
	/**
	 * The lists are created once, cleared in startDocument, and returned directly by the getters,
	 * so Index iterates these same instances.
	 */
	private ArrayList<IndexFormatFileData> mFormats = new ArrayList<IndexFormatFileData>();
	private ArrayList<IndexTableFileData> mTables = new ArrayList<IndexTableFileData>();
	private ArrayList<IndexFontFileData> mFonts = new ArrayList<IndexFontFileData>();

	/**
	 * 空のインデックスファイルデータを生成します。
	 */
	public IndexFileData() {
	}

	//@override DefaultHandler
	public void startDocument() throws SAXException {
		// The superclass runs first, then the lists are emptied so that entries from an earlier
		// parse with this handler do not remain.
		super.startDocument();

		mFormats.clear();
		mTables.clear();
		mFonts.clear();
	}

	//@override DefaultHandler
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// The superclass call comes first; the depth checks below treat depth 1 as the root
		// itself, so the count already includes the element being opened.
		super.startElement(uri, localName, qName, attributes);

		int nestedCount = getNestedElementCount();
		if(nestedCount == 1) {
			// Elements are matched by SAX local name, which the namespace-aware parser of
			// XMLFormatFile.load fills in.
			if(localName.equals(ELEMENT_NAME_ROOT)) {
				loadRootAttributes(attributes);
			}
		}
		else if(nestedCount == 2) {
			if(getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
				if(localName.equals(ELEMENT_NAME_PROJECT_NAME)) {
					// startElementValue starts collecting the text that endElementValue returns
					// when the element closes.
					startElementValue();
				}
				else if(localName.equals(ELEMENT_NAME_COMMERCIAL_USE)) {
					startElementValue();
				}
				else if(localName.equals(ELEMENT_NAME_PRINTER)) {
					// Printer attributes are read at the start tag, while the element's text
					// becomes mPrinter only at the end tag.
					loadPrinterAttributes(attributes);

					startElementValue();
				}
				else if(localName.equals(ELEMENT_NAME_SBPL_VERSION)) {
					startElementValue();
				}
			}
		}
		else if(nestedCount == 3) {
			// For contents/formats/format, element0 is contents and element1 is formats.
			String element0 = getElementLocalName(0);
			String element1 = getElementLocalName(1);

			if(element0.equals(ELEMENT_NAME_ROOT)) {
				if(element1.equals(ELEMENT_NAME_FORMATS)) {
					if(localName.equals("format")) {
						// Each entry gets a fresh child handler, which endElement takes back with
						// endChildElement and appends.
						IndexFormatFileData childElementValue = new IndexFormatFileData();

						startChildElement(uri, localName, qName, attributes, childElementValue);
					}
				}
				else if(element1.equals(ELEMENT_NAME_TABLES)) {
					if(localName.equals("table")) {
						IndexTableFileData childElementValue = new IndexTableFileData();

						startChildElement(uri, localName, qName, attributes, childElementValue);
					}
				}
				else if(element1.equals(ELEMENT_NAME_FONTS)) {
					if(localName.equals("font")) {
						IndexFontFileData childElementValue = new IndexFontFileData();

						startChildElement(uri, localName, qName, attributes, childElementValue);
					}
				}
			}
		}
	}

	//@override DefaultHandler
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// 要素の階層の深さに応じて処理を分岐
		int nestedCount = getNestedElementCount();
		// The depth is read before super.endElement runs at the end, so it still counts the
		// closing element and matches the depths used in startElement.
		if(nestedCount == 2) {
			if(getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
				if(localName.equals(ELEMENT_NAME_PROJECT_NAME)) {
					mProjectName = endElementValue();
				}
				else if(localName.equals(ELEMENT_NAME_COMMERCIAL_USE)) {
					String data = endElementValue();
					mCommercialUse = FileData.toBoolean(data);
				}
				else if(localName.equals(ELEMENT_NAME_PRINTER)) {
					mPrinter = endElementValue();
				}
				else if(localName.equals(ELEMENT_NAME_SBPL_VERSION)) {
					mSBPLVersion = endElementValue();
				}
			}
		}
		else if(nestedCount == 3) {
			String element0 = getElementLocalName(0);
			String element1 = getElementLocalName(1);

			if(element0.equals(ELEMENT_NAME_ROOT)) {
				if(element1.equals(ELEMENT_NAME_FORMATS)) {
					if(localName.equals("format")) {
						IndexFormatFileData childElementValue = (IndexFormatFileData)endChildElement(uri, localName, qName);

						// Entries are appended in document order, the order in which Index scans
						// them for ID, barcode, name and group matches.
						mFormats.add(childElementValue);
					}
				}
				else if(element1.equals(ELEMENT_NAME_TABLES)) {
					if(localName.equals("table")) {
						IndexTableFileData childElementValue = (IndexTableFileData)endChildElement(uri, localName, qName);

						mTables.add(childElementValue);
					}
				}
				else if(element1.equals(ELEMENT_NAME_FONTS)) {
					if(localName.equals("font")) {
						IndexFontFileData childElementValue = (IndexFontFileData)endChildElement(uri, localName, qName);

						mFonts.add(childElementValue);
					}
				}
			}
		}

		// The superclass runs last, after the depth and ancestor names above have been read.
		super.endElement(uri, localName, qName);
	}

	/**
	 * プロジェクト名を取得します。
	 *
	 * @return プロジェクト名
	 */
	public String getProjectName() {
		return mProjectName;
	}

	/**
	 * 商用利用しているかどうかを取得します。
	 *
	 * @return 商用利用しているなら <code>true</code>。そうでもないなら <code>false</code>
	 */
	public boolean isCommercialUse() {
		return mCommercialUse;
	}

	/**
	 * プリンタ種別を取得します。
	 *
	 * @return プリンタ種別 - セットされていないときは空文字列
	 */
	public String getPrinter() {
		return mPrinter;
	}

	/**
	 * 解像度を取得します。
	 *
	 * @return 解像度 - セットされていないときは 0
	 */
	public int getResolution() {
		return mResolution;
	}

	/**
	 * 印刷終了時に自動でカットするかどうかを取得します。
	 *
	 * @return 自動でカットするなら <code>true</code>。 指定されていないなら true
	 */
	public boolean isAutoEjectionCut() {
    	return mAutoEjectionCut;
	}

	/**
	 * 最大ラベル高を取得します。
	 *
	 * @return 最大ラベル高 - セットされていないときは 0
	 */
	public int getMaxHeight() {
    	return mMaxHeight;
	}

	/**
	 * フォーマットの最低限のバージョンを取得します。
	 *
	 * @return SBPL バージョン - セットされていないときは空文字列
	 */
	public String getSBPLVersion() {
		return mSBPLVersion;
	}

	/**
	 *  フォーマットファイルのファイルデータのリストを取得します。
	 *
	 * @return フォーマットファイルのファイルデータ
	 */
	public List<IndexFormatFileData> getFormats() {
		return mFormats;
	}

	/**
	 * テーブルファイルのファイルデータのリストを取得します。
	 *
	 * @return テーブルファイルのファイルデータ
	 */
	public List<IndexTableFileData> getTables() {
		return mTables;
	}

	/**
	 * フォントファイルのファイルデータのリストを取得します。
	 *
	 * @return フォントファイルのファイルデータ
	 */
	public List<IndexFontFileData> getFonts() {
		return mFonts;
	}

	/**
	 * プリンタ要素の属性を読み込みます。
	 *
	 * @param attributes 属性
	 */
	protected void loadPrinterAttributes(Attributes attributes) {
		// Each attribute is matched by local name. A resolution or maxHeight that is not a valid
		// integer is ignored and the earlier value stays, so resolution="high" leaves 0, while
		// autoEjectionCut is always converted through toBoolean.
		int attributeLength = attributes.getLength();
		for(int n=0; n<attributeLength; ++n) {
			String attributeLocalName = attributes.getLocalName(n);
			String attributeValue = attributes.getValue(n);
			if(attributeLocalName.equals(ATTRIBUTE_NAME_PRINTER_RESOLUTION)) {
				try {
					mResolution = Integer.parseInt(attributeValue);
				}
				catch(NumberFormatException ex) {
				}
			}
			else if(attributeLocalName.equals(ATTRIBUTE_NAME_AUTO_EJECTION_CUT)) {
				mAutoEjectionCut = FileData.toBoolean(attributeValue);
			}
			else if(attributeLocalName.equals(ATTRIBUTE_NAME_PRINTER_MAX_HEIGHT)) {
				try {
	            	mMaxHeight = Integer.parseInt(attributeValue);
				} catch (NumberFormatException ex) {
				}
			}
		}
	}
}
