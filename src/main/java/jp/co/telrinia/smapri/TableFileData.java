/*
 * Parses a table XML document with SAX, reading idNumber and name from the root "table" element.
 * Each "row" element directly under the root is handed to its own TableRowFileData, through
 * startChildElement and endChildElement, which parses that row's contents. When the row ends, the
 * finished row data is added to the row list. Nesting depth from the base class decides which
 * elements count: depth 1 for the root and depth 2 for its children.
 */
package jp.co.telrinia.smapri;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

final class TableFileData extends XMLFormatFileData {

    private static final long serialVersionUID = -4967286164344211598L;

    private static final String ELEMENT_NAME_ROOT = "table";
    private static final String ATTRIBUTE_NAME_ID_NUMBER = "idNumber";
    private static final String ATTRIBUTE_NAME_NAME = "name";

    /**
     * Stays 0 when the root has no idNumber attribute or its value is not an integer.
     */
    private int mIdNumber = 0;
    private String mName = "";
    private ArrayList<TableRowFileData> mRows = new ArrayList<TableRowFileData>();

    public TableFileData() {
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();

        // Rows are cleared at the start of each parse so that reparsing does not append to the old
        // rows.
        mRows.clear();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        // The count already includes the element being started, so 1 is the root and 2 is a direct
        // child, with index 0 naming the root.
        int nestedCount = getNestedElementCount();
        if (nestedCount == 1) {
            if (localName.equals(ELEMENT_NAME_ROOT)) {
                // ルート要素の位置でのみ有効
                loadRootAttributes(attributes);
            }
        } else if (nestedCount == 2) {
            String parentLocalName = getElementLocalName(0);
            if (parentLocalName.equals(ELEMENT_NAME_ROOT)) {
                if (localName.equals("row")) {
                    // 行
                    TableRowFileData fileData = new TableRowFileData();
                    startChildElement(uri, localName, qName, attributes, fileData);
                }
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Checked before calling super.endElement, so the depth still counts the closing row
        // element and matches the depth 2 used when it started.
        if (getNestedElementCount() == 2) {
            String parentLocalName = getElementLocalName(0);
            if (parentLocalName.equals(ELEMENT_NAME_ROOT)) {
                if (localName.equals("row")) {
                    // 行
                    TableRowFileData fileData = (TableRowFileData) endChildElement(uri, localName,
                            qName);
                    // 行は、テーブル行リストに登録する
                    mRows.add(fileData);
                }
            }
        }

        super.endElement(uri, localName, qName);
    }

    @Override
    protected void loadRootAttributes(Attributes attributes) {
        super.loadRootAttributes(attributes);

        // 属性のループ
        int attributeLength = attributes.getLength();
        for (int attributeIndex = 0; attributeIndex < attributeLength; attributeIndex++) {
            String attributeLocalName = attributes.getLocalName(attributeIndex);
            String attributeValue = attributes.getValue(attributeIndex);
            // Attributes are matched by local name; unknown ones are ignored.
            if (attributeLocalName.equals(ATTRIBUTE_NAME_ID_NUMBER)) {
                try {
                    // An invalid number leaves the previous ID in place.
                    mIdNumber = Integer.parseInt(attributeValue);
                } catch (NumberFormatException exception) {
                }
            } else if (attributeLocalName.equals(ATTRIBUTE_NAME_NAME)) {
                mName = attributeValue;
            }
        }
    }

    /**
     * テーブルIDを取得する
     * 
     */
    public int getIdNumber() {
        return mIdNumber;
    }

    /**
     * テーブル名を取得する
     */
    public String getName() {
        return mName;
    }

    /**
     * 行ファイルデータ
     * 
     * @return 行ファイルデータ
     */
    public List<TableRowFileData> getRows() {
        // Returns the live list rather than a copy, so Table reads the rows straight from this
        // parser.
        return mRows;
    }

}
