/*
 * Represents a binary field entry. It adds nothing to FieldEntry beyond requiring
 * FormatBinaryFieldEntryFileData at construction.
 */
package jp.co.telrinia.smapri;

/**
 * このクラスはユーザーがデータを入力するバイナリ領域の入力エントリーを表します。
 */
public class BinaryFieldEntry extends FieldEntry {

    private static final long serialVersionUID = -395158281132792943L;

    /**
     * 指定したパラメーターを使用してこのクラスの新しいインスタンスを生成します。
     * 
     * @param fileData ファイルデータ
     * @param formatFinder ファーマットアイテムファインダ
     * @param projectFinder プロジェクトアイテムファインダ
     */
    BinaryFieldEntry(FormatBinaryFieldEntryFileData fileData, FormatItemFinder formatFinder, ProjectItemFinder projectFinder) {
        super(fileData, formatFinder, projectFinder);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Cloning defers wholly to FieldEntry, as this class has no fields of its own to copy.
        Object cloneObject = super.clone();
        return cloneObject;
    }

}
