/*
 * Keeps the list of fonts stored as numbered .ttf files in one directory, and an XML index file
 * that records them. load parses the index into StoredFontInfo objects. addFont moves a font file
 * into the directory under a free name and registers it. save rewrites the whole index from the
 * in-memory list. clear deletes the font files but keeps the index file. getDefault lazily builds
 * one shared instance from the directory given to setDefaultStoredDirectory, so that setter must
 * run before the first getDefault call.
 */
package jp.co.telrinia.smapri;

import android.util.Xml;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

/**
 * フォント索引ファイルデータクラス
 * 
 */
public class StoredFontIndex {

    /** xmlのルートエレメント名称 */
    private static final String ELEMENT_NAME_ROOT = "fonts";

    /**
     * Name of the index file inside the stored directory; clear compares paths against it so the
     * index itself survives.
     */
    static final String FILE_NAME = "INDEX.XML";

    /** フォント格納先ディレクトリ名 */
    public static final String FONT_DIRECTORY_NAME = "fonts";
    /** ファイル名フォーマット文字列 */
    private static final String FONT_FILE_NAME_FORMAT = "%04d.ttf";

    /**
     * Only read when getDefault first builds the shared instance; changing it afterwards does not
     * move that instance.
     */
    private static File mDefaultStoredDirectory = null;

    /**
     * Getter of default stored font directory.
     * 
     * @return Default stored Direcotry
     */
    public static File getDefaultStoredDirectory() {
        return mDefaultStoredDirectory;
    }

    /**
     * Setter of default stored font directory.
     * 
     * @param value default stored font directory
     */
    public static void setDefaultStoredDirectory(File value) {
        mDefaultStoredDirectory = value;
    }

    /**
     * Created on the first getDefault call and reused afterwards.
     */
    private static StoredFontIndex mDefault = null;

    /**
     * StoredFontIndex の デフォルトのインスタンスを取得する
     * 
     * @return StoredFontIndex instance
     */
    public static StoredFontIndex getDefault() {
        // A missing or unreadable index still yields an instance with an empty font list, because
        // load failures are swallowed below.
        if (mDefault == null) {
            // With a null directory, java.io.File treats the parent as absent, so the index
            // resolves to a relative INDEX.XML.
            File fontIndexFile = new File(mDefaultStoredDirectory, StoredFontIndex.FILE_NAME);
            mDefault = new StoredFontIndex(fontIndexFile, mDefaultStoredDirectory);
            try {
                // Only an existing regular file is parsed; otherwise the index starts empty until
                // the first save.
                if (fontIndexFile.isFile()) {
                    mDefault.load();
                }
            } catch (Exception exception) {
                // 読み込み失敗は無視する
            }
        }
        return mDefault;
    }

    /** フォント情報リスト */
    private ArrayList<StoredFontInfo> mFonts;
    /** ファイル */
    private File mFile;
    /** 格納先ディレクトリ */
    private File mStoredDirectory;

    /**
     * コンストラクタ
     * 
     * @param path ファイルパス
     * @param storedPath 格納先ディレクトリのパス
     */
    public StoredFontIndex(String path, String storedPath) {
        // A null or empty path leaves mFile null; load and save need a real file, so this form
        // suits only an index that is never persisted.
        if (path == null) {
            path = "";
        }
        if (path.length() <= 0) {
            mFile = null;
        } else {
            mFile = new File(path);
        }
        if (storedPath == null) {
            storedPath = "";
        }
        // The same null or empty rule applies to the directory; font files resolved through a null
        // directory would fail in StoredFontInfo.getFile.
        if (storedPath.length() <= 0) {
            mStoredDirectory = null;
        } else {
            mStoredDirectory = new File(storedPath);
        }
        mFonts = new ArrayList<StoredFontInfo>();
    }

    /**
     * コンストラクタ
     * 
     * @param file ファイル
     * @param storedDir 格納先ディレクトリ
     */
    public StoredFontIndex(File file, File storedDir) {
        mFile = file;
        mStoredDirectory = storedDir;
        mFonts = new ArrayList<StoredFontInfo>();
    }

    /** パス取得 */
    public File getFile() {
        return mFile;
    }

    /** フォント情報リスト取得 */
    public List<StoredFontInfo> getFonts() {
        // Returns a new list holding the same StoredFontInfo objects, so callers can reorder or
        // drop entries without changing the index, though edits to an entry are shared.
        List<StoredFontInfo> value = new ArrayList<StoredFontInfo>(mFonts);
        return value;
    }

    /**
     * 読み込み
     * 
     * @throws ParserConfigurationException
     * @throws IOException
     * @throws SAXException
     */
    public void load() throws ParserConfigurationException, IOException, SAXException {
        // Cleared before parsing, so a parse failure leaves the index empty rather than
        // half-filled or stale.
        mFonts.clear();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // Turning off DOCTYPE declarations stops the parser expanding entities; parsers that
            // reject this feature still read the file.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException exception) {
            // この機能に対応しないパーサーではそのまま続行する
        }
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.parse(mFile);
        // Each "fonts" element is searched, and every "font" element below it is read in document
        // order.
        NodeList nodeList = document.getElementsByTagName(ELEMENT_NAME_ROOT);
        if (nodeList != null) {
            for (int nodeIndex = 0; nodeIndex < nodeList.getLength(); nodeIndex++) {
                Node node = nodeList.item(nodeIndex);
                if (node instanceof Element) {
                    Element element = (Element) node;
                    NodeList fontElementNodeList = element
                            .getElementsByTagName(StoredFontInfo.ELEMENT_NAME_ROOT);
                    for (int fontElementIndex = 0; fontElementIndex < fontElementNodeList
                            .getLength(); fontElementIndex++) {
                        Node fontElementNode = fontElementNodeList.item(fontElementIndex);
                        // Each entry is tied to this index's stored directory, so its getFile
                        // resolves the bare file name stored in the XML against that directory.
                        StoredFontInfo fontInfo = new StoredFontInfo(mStoredDirectory);
                        fontInfo.load(fontElementNode);
                        mFonts.add(fontInfo);
                    }
                }
            }
        }
    }

    /**
     * 書き込み
     * 
     * @throws ParserConfigurationException
     * @throws IOException
     */
    public void save() throws ParserConfigurationException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Whitespace text nodes are kept, which matches the xml:space="preserve" attribute written
        // on the root.
        factory.setIgnoringElementContentWhitespace(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.newDocument();
        Element root = document.createElement(ELEMENT_NAME_ROOT);
        // Written as a plain attribute named "xml:space" so file names in text nodes keep any
        // leading or trailing spaces.
        Attr preserveAttr = document.createAttribute("xml:space");
        preserveAttr.setValue("preserve");
        root.setAttributeNode(preserveAttr);
        document.appendChild(root);

        for (StoredFontInfo fontInfo : mFonts) {
            // Each StoredFontInfo appends one "font" element with family, subFamily and selection
            // attributes, and its file name as text.
            fontInfo.save(root);
        }

        // Opening the stream truncates any existing index, so the file is fully rewritten each
        // time.
        OutputStream stream = new BufferedOutputStream(new FileOutputStream(mFile));

        try {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(stream, "UTF-8");
            // The second argument marks the XML declaration as standalone.
            serializer.startDocument("UTF-8", true);

            // 自分のエレメントについてシリアライズする
            NodeList nodeList = document.getChildNodes();
            for (int nodeIndex = 0; nodeIndex < nodeList.getLength(); nodeIndex++) {
                Node node = nodeList.item(nodeIndex);
                if (node instanceof Element) {
                    // The DOM is used only to build the tree; the Android XmlSerializer writes it
                    // out through writeElement.
                    writeElement((Element) node, serializer);
                }
            }

            serializer.endDocument();
        } finally {
            // Closed even when serialization throws, which also flushes the buffered output.
            stream.close();
        }
    }

    /**
     * フォント情報を取得する
     * 
     * @param family
     * @param subFamily
     * @return フォント情報
     */
    public StoredFontInfo getFontInfo(String family, String subFamily) {
        // Null keys are treated as empty, and an empty family or subfamily always returns null.
        if (family == null) {
            family = "";
        }
        if (subFamily == null) {
            subFamily = "";
        }

        StoredFontInfo value = null;

        // 与えられたキーを用いて索引を検索する
        if (family.length() > 0 && subFamily.length() > 0) {
            Iterator<StoredFontInfo> iterator = mFonts.iterator();
            while (iterator.hasNext()) {
                StoredFontInfo fontInfo = iterator.next();
                String fontFamily = fontInfo.getFamily();
                String fontSubFamily = fontInfo.getSubFamily();
                // 指定されたキーと一致したら、それを検索結果とする
                if (family.equals(fontFamily) && subFamily.equals(fontSubFamily)) {
                    value = fontInfo;
                    break;
                }
            }
        }

        return value;
    }

    /**
     * フォント情報を追加する
     * 
     * @param family
     * @param subFamily
     * @param selection
     * @param file
     * @return フォント情報（ファイルを移動できなかった場合は null）
     */
    public StoredFontInfo addFont(String family, String subFamily,
            EnumSet<FontNatureType> selection, File file) {
        // ファイルパスからの検索キーを生成する
        TreeMap<String, StoredFontInfo> keyedMap = new TreeMap<String, StoredFontInfo>();
        // Set when an entry with the same family and subfamily exists; that entry is reused and
        // its file is replaced instead of a new number being chosen.
        StoredFontInfo existed = null;

        // 特定のキーがあるか検索しつつ、ファイルパスからキーマップを作る
        for (StoredFontInfo fontInfo : mFonts) {
            File storedFile = fontInfo.getFile();
            if (storedFile != null) {
                String filePath = storedFile.getPath();
                // Upper-casing the full path makes the taken-name check case-insensitive, so
                // "0003.TTF" and "0003.ttf" count as the same file.
                String key = filePath.toUpperCase();
                keyedMap.put(key, fontInfo);
            }

            String fontFamily = fontInfo.getFamily();
            String fontSubFamily = fontInfo.getSubFamily();
            // 指定されたキーと一致したら、それを検索結果とする
            if (family.equals(fontFamily) && subFamily.equals(fontSubFamily)) {
                // There is no break, so if several entries match, the last one in the list is
                // used.
                existed = fontInfo;
            }
        }

        // 格納先ファイル名を決めるためのループ
        int fileNumber = keyedMap.size(); // ファイルキーの重複チェックしながらインクリメントする
        // Skipped entirely when an existing entry matched. Otherwise the search starts just above
        // the entry count: with three stored fonts it tries 0004.ttf first and keeps going up
        // while a name is used by the index or already exists on disk.
        while (existed == null) {
            fileNumber++;
            // ファイル名の作成
            String fileName = String.format(Locale.US, FONT_FILE_NAME_FORMAT, fileNumber);
            File storedFile = new File(mStoredDirectory, fileName);
            String filePath = storedFile.getPath();
            // キー文字列の生成
            String key = filePath.toUpperCase();
            // Both checks are needed: a name may be listed in the index but absent from disk, or
            // present on disk but unlisted.
            if (!keyedMap.containsKey(key) && !storedFile.exists()) {
                existed = new StoredFontInfo(mStoredDirectory);
                existed.setFamily(family);
                existed.setSubFamily(subFamily);
                existed.setSelection(selection);
                existed.setFileName(fileName);
            }
        }

        // For a reused entry this is the old font file, which is deleted below and replaced by the
        // new one.
        File storedFile = existed.getFile();
        // 現実のフォントを、フォントとして登録
        File storedDirectory = storedFile.getParentFile();
        // An existing directory means an old file may sit at the target path, so it is deleted
        // before the move; a missing directory is created instead.
        if (storedDirectory.isDirectory()) {
            storedFile.delete();
        } else {
            storedDirectory.mkdirs();
        }
        // The source file is moved, not copied. On success it no longer exists at its old path.
        // If the move fails, the entry is unregistered and null is returned.
        if (!file.renameTo(storedFile)) {
            mFonts.remove(existed);
            return null;
        }

        // フォント情報が未登録であれば登録する
        if (!mFonts.contains(existed)) {
            mFonts.add(existed);
        }

        return existed;
    }

    /**
     * 全フォントファイルを削除する
     */
    public void clear() {
        // mStoredDirectory must exist as a directory (PrintService makes the default one at
        // start), since listFiles returns null otherwise.
        // mFile must be non-null as well.
        File[] files = mStoredDirectory.listFiles();
        // Compared case-insensitively against each listed path so the index file is skipped.
        String indexFilePath = mFile.getPath();
        for (File file : files) {
            try {
                String targetFilePath = file.getPath();
                if (!indexFilePath.equalsIgnoreCase(targetFilePath)) {
                    // Only regular files are deleted; subdirectories and their contents are left
                    // in place.
                    if (file.isFile()) {
                        file.delete();
                    }
                }
            } catch (Exception exception) {
                // nop
            }
        }
        // The in-memory list is emptied, but the index file on disk keeps the old entries until
        // save is called.
        mFonts.clear();
    }

    /**
     * 要素のシリアライズ
     * 
     * @param element
     * @param serializer
     * @throws IOException
     */
    private void writeElement(Element element, XmlSerializer serializer) throws IOException {
        // 自分のエレメントについてシリアライズする
        String tagName = element.getTagName();
        // For the XmlPull serializer, startTag returns the serializer itself, so the child calls
        // below write to the same output stream.
        XmlSerializer childSerializer = serializer.startTag(null, tagName);

        // プロパティ(=アトリビュート)を順に処理する
        NamedNodeMap attributeMap = element.getAttributes();
        // Attributes are copied by their qualified name with no namespace.
        for (int attributeIndex = 0; attributeIndex < attributeMap.getLength(); attributeIndex++) {
            Node node = attributeMap.item(attributeIndex);
            if (node instanceof Attr) {
                Attr attr = (Attr) node;
                String name = attr.getName();
                String value = attr.getValue();
                childSerializer.attribute(null, name, value);
            }
        }

        // 子ノードを順に処理する
        NodeList children = element.getChildNodes();
        int childrenLength = children.getLength();
        for (int childIndex = 0; childIndex < childrenLength; childIndex++) {
            Node childNode = children.item(childIndex);
            if (childNode instanceof Element) {
                // Recursion writes nested elements depth-first, so child tags close before the
                // parent tag.
                writeElement((Element) childNode, childSerializer);
            } else if (childNode instanceof Text) {
                String data = ((Text) childNode).getData();
                // Text is written as-is, whitespace included; comments and other node types are
                // dropped.
                childSerializer.text(data);
            }
        }

        // 終了
        serializer.endTag(null, tagName);
    }

}
