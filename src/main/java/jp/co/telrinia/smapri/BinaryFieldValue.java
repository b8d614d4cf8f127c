/*
 * Builds the print bytes for a binary field value, starting from getPrintValueBytes. It applies
 * the sequence step when the file data holds a sequence definition, then fits the result to the
 * configured length. Padding goes through FormatItem.copyBytes with the file data's filling type,
 * and anything past the length is cut off.
 */
package jp.co.telrinia.smapri;

/**
 * このクラスはユーザーが入力した、またはプロジェクトアイテムから取得したバイナリ領域を表します。
 */
class BinaryFieldValue extends FieldValue {

    private static final long serialVersionUID = -1522922725943262002L;

    /**
     * 指定したパラメーターを使用してこのクラスの新しいインスタンスを生成します。
     * 
     * @param fileData ファイルデータ
     * @param formatFinder ファーマットアイテムファインダ
     * @param projectFinder プロジェクトアイテムファインダ
     */
    BinaryFieldValue(FormatBinaryFieldValueFileData fileData, FormatItemFinder formatFinder,
            ProjectItemFinder projectFinder) {
        super(fileData, formatFinder, projectFinder);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        Object cloneObject = super.clone();
        return cloneObject;
    }

    @Override
    public byte[] getPrintCommand(int page) throws FieldValueException {

        // A null value passes through unchanged, skipping both the sequence and the length steps.
        byte[] value = getPrintValueBytes();

        // シーケンス処理を実行
        FormatBinaryFieldValueFileData fileData = (FormatBinaryFieldValueFileData) getFileData();
        FormatSequenceFieldValueFileData sequenceFileData = fileData.getSequenceFieldValue();
        // Sequence processing runs before sizing, so the length limit applies to the bytes already
        // sequenced for the given page.
        if (sequenceFileData != null && value != null) {
            value = processSequence(value, sequenceFileData, page);
        }

        int length = fileData.getLength();
        // A length of 0 or less leaves the value at whatever size it has.
        if (length > 0 && value != null) {
            FillingType filling = FillingType.valueOfFileData(fileData.getFilling());
            // With NOT_FILL a shorter value is returned short. Otherwise copyBytes is asked for
            // length bytes, for example turning 5 bytes into 8 when the length is 8.
            if (filling != FillingType.NOT_FILL && length > value.length) {
                value = FormatItem.copyBytes(value, 0, new byte[0], 0, length, filling);
            }
            // Longer values keep only their first length bytes. For example, 10 bytes with length
            // 8 keep bytes 0 to 7.
            if (length < value.length) {
                byte[] buffer = new byte[length];
                System.arraycopy(value, 0, buffer, 0, buffer.length);
                value = buffer;
            }
        }

        return value;
    }

}
