/*
 * Exposes a format's binary data item. Both its command type and its raw bytes are read from the
 * FormatBinaryDataFileData passed to the constructor.
 */
package jp.co.telrinia.smapri;

/**
 * このクラスはフォーマットのバイナリデータを表します。
 */
class BinaryData extends PrintItem {

    private static final long serialVersionUID = -1838268344631181831L;

    /**
     * 指定したパラメーターを使用してこのクラスの新しいインスタンスを生成します。
     * 
     * @param fileData ファイルデータ
     * @param formatFinder ファーマットアイテムファインダ
     * @param projectFinder プロジェクトアイテムファインダ
     */
    BinaryData(FormatBinaryDataFileData fileData, FormatItemFinder formatFinder, ProjectItemFinder projectFinder) {
        super(fileData, formatFinder, projectFinder);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        Object cloneObject = super.clone();
        return cloneObject;
    }

    /**
     * The type string is converted with CommandType.valueOfFileData on every call; nothing is
     * cached in this class.
     */
    public CommandType getType() {
        FormatBinaryDataFileData fileData = (FormatBinaryDataFileData) getFileData();
        CommandType value = CommandType.valueOfFileData(fileData.getType());
        return value;
    }

    /**
     * No copy is made in this method; whether the array is shared depends on the file data's
     * getter.
     */
    public byte[] getBinaryData() {
        FormatBinaryDataFileData fileData = (FormatBinaryDataFileData) getFileData();
        byte[] value = fileData.getBinaryData();
        return value;
    }

}
