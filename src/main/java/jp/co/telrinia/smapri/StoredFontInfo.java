package jp.co.telrinia.smapri;

import java.io.File;
import java.util.EnumSet;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * フォント情報クラス
 * 
 */
public class StoredFontInfo {

    /** xmlのエレメント名称 */
    static final String ELEMENT_NAME_ROOT = "font";
    /**
     * These names must match the index file on disk. Renaming them makes existing files
     * unreadable.
     */
    private static final String ATTRIBUTE_NAME_FAMILY = "family";
    private static final String ATTRIBUTE_NAME_SUB_FAMILY = "subFamily";
    private static final String ATTRIBUTE_NAME_SELECTION = "selection";

    private String mFamily;
    private String mSubFamily;
    private EnumSet<FontNatureType> mSelection;
    private String mFileName;
    /** 格納ディレクトリ */
    private File mStoredDirectory;

    /**
     * コンストラクタ
     * 
     * @param storedPath 格納ディレクトリのパス
     */
    public StoredFontInfo(String storedPath) {
        // storedPath must be non-null, because new File throws on a null path.
        mStoredDirectory = new File(storedPath);
        mFamily = null;
        mSubFamily = null;
        mSelection = EnumSet.noneOf(FontNatureType.class);
        mFileName = "";
    }

    /**
     * コンストラクタ
     * 
     * @param storedDirectory 格納ディレクトリ
     */
    public StoredFontInfo(File storedDirectory) {
        mStoredDirectory = storedDirectory;
        mFamily = null;
        mSubFamily = null;
        mSelection = EnumSet.noneOf(FontNatureType.class);
        mFileName = "";
    }

    /**
     * Getter of Font Family Name.
     * 
     * @return font family name
     */
    public String getFamily() {
        return mFamily;
    }

    /**
     * Setter of Font Family Name.
     * 
     * @param value
     */
    public void setFamily(String value) {
        mFamily = value;
    }

    /**
     * Getter of font Sub Family Name.
     * 
     * @return font sub family name
     */
    public String getSubFamily() {
        return mSubFamily;
    }

    /**
     * Setter of Font Sub Family Name.
     * 
     * @param value
     */
    public void setSubFamily(String value) {
        mSubFamily = value;
    }

    /**
     * Getter of Font Natures.
     * 
     * @return font natures
     */
    public EnumSet<FontNatureType> getSelection() {
        // Returns the stored set itself, so changes made by the caller affect this entry.
        return mSelection;
    }

    /**
     * Setter of Font Natures.
     * 
     * @param value
     */
    public void setSelection(EnumSet<FontNatureType> value) {
        // The set is kept as given; later changes to it by the caller show here.
        mSelection = value;
    }

    /**
     * フォント特性のセットからファイル用の文字列を生成する
     * 
     * @return フォント特性の文字列
     */
    public String getSelectionString() {
        String value = FontNatureType.toFileData(mSelection);
        return value;
    }

    /**
     * Getter of font file name.
     * 
     * @return font file name
     */
    public String getFileName() {
        return mFileName;
    }

    /**
     * Setter of font file name.
     * 
     * @param value font file name
     */
    public void setFileName(String value) {
        mFileName = value;
    }

    /**
     * Getter of font file instance.
     * 
     * @return font file
     */
    public File getFile() {
        // mStoredDirectory must be non-null, since its path is read here.
        File value = new File(mStoredDirectory.getPath(), mFileName);
        return value;
    }

    /**
     * DOMの要素からの読み込み
     * 
     * @param node
     */
    public void load(Node node) {
        Node attributeNode = null;
        NamedNodeMap attributeMap = node.getAttributes();

        // A missing attribute gives null, not an empty string.
        attributeNode = attributeMap.getNamedItem(ATTRIBUTE_NAME_FAMILY);
        if (attributeNode == null) {
            mFamily = null;
        } else {
            mFamily = attributeNode.getNodeValue();
        }

        attributeNode = attributeMap.getNamedItem(ATTRIBUTE_NAME_SUB_FAMILY);
        if (attributeNode == null) {
            mSubFamily = null;
        } else {
            mSubFamily = attributeNode.getNodeValue();
        }
        
        attributeNode = attributeMap.getNamedItem(ATTRIBUTE_NAME_SELECTION);
        if (attributeNode == null) {
            // A missing selection empties the current set in place. A present one replaces the set
            // object.
            mSelection.clear();
        } else {
            String selectionData = attributeNode.getNodeValue();
            mSelection = FontNatureType.valueOfFileData(selectionData);
        }

        NodeList nodeList = node.getChildNodes();
        // The file name is read only when the element has exactly one child node. An empty element
        // or mixed content gives "".
        if (nodeList.getLength() == 1) {
            Node childNode = nodeList.item(0);
            mFileName = childNode.getNodeValue();
        } else {
            mFileName = "";
        }
    }

    /**
     * Save font information.
     * 
     * @param parentNode parent node
     */
    public void save(Node parentNode) {
        Document document = parentNode.getOwnerDocument();

        Element element = document.createElement(ELEMENT_NAME_ROOT);
        Attr familyAttr = document.createAttribute(ATTRIBUTE_NAME_FAMILY);
        familyAttr.setValue(mFamily);
        element.setAttributeNode(familyAttr);

        Attr subFamilyAttr = document.createAttribute(ATTRIBUTE_NAME_SUB_FAMILY);
        subFamilyAttr.setValue(mSubFamily);
        element.setAttributeNode(subFamilyAttr);

        String selectionData = FontNatureType.toFileData(mSelection);
        Attr selectionAttr = document.createAttribute(ATTRIBUTE_NAME_SELECTION);
        selectionAttr.setValue(selectionData);
        element.setAttributeNode(selectionAttr);
        
        // The file name is stored as the element text; load reads it back as the single child
        // node.
        Text text = document.createTextNode(mFileName);
        element.appendChild(text);

        // Appended at the end, so saving keeps the index order.
        parentNode.appendChild(element);
    }
}
