/*
 * Holds a graphic field's input, which is either a text value in mValue or raw bitmap bytes in
 * mGraphic, and reads its layout settings from the format file data it was built with. Each setter
 * stores its value, clears the other one, and then checks the result by building a FieldValue for
 * the same field id and asking it for output. If that check throws, both earlier values are put
 * back and a FieldValueException is raised. getPrintGraphic passes the work to a new
 * GraphicFieldValue. The stream overload of setGraphic reads the whole stream into an array first
 * and then calls the array overload.
 */
package jp.co.telrinia.smapri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * フィールドエントリ（ビットマップ）を表すクラスです。
 */
public class GraphicFieldEntry extends FieldEntry {
    /**
     * シリアライゼーションを行うバージョンの定義
     */
    private static final long serialVersionUID = -6588342967894234125L;

    /**
     * ビットマップデータを保持する
     */
    private byte[] mGraphic = null;

    /**
     * オブジェクトを作成します。
     * @param fileData この項目に対応するフォーマットファイル項目
     * @param formatFinder このフィールドが含まれるフォーマット項目を参照するための
     *                     FormatItemFinder
     * @param projectFinder この項目が含まれるプロジェクト項目を参照するための
     *                      ProjectItemFinder
     */
    GraphicFieldEntry(FormatGraphicFieldEntryFileData fileData,
            FormatItemFinder formatFinder, ProjectItemFinder projectFinder) {
        super(fileData, formatFinder, projectFinder);
    }

    /**
     * オブジェクトの複製を作成します。
     * @return コピーしたオブジェクト
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // The bitmap is copied into a new array, so the clone and the original never share one
        // buffer that a caller could change through getGraphic.
        GraphicFieldEntry cloneObject = (GraphicFieldEntry)super.clone();

        // A null bitmap stays null, while any non-null array gets a copy of the same length; a
        // zero-length array gives a new zero-length array.
        if (mGraphic == null)
            cloneObject.mGraphic = null;
        else {
            cloneObject.mGraphic = new byte[mGraphic.length];
            System.arraycopy(mGraphic, 0, cloneObject.mGraphic, 0, mGraphic.length);
        }

        return cloneObject;
    }

    /**
     * フィールド名を取得します。
     * フォーマットファイル項目で指定されているフィールド名を返します。
     * @return フィールド名
     */
    @Override
    public String getFieldName() {
        // The constructor accepts only FormatGraphicFieldEntryFileData, and this cast depends on
        // getFileData returning that object; the other layout getters below cast the same way.
        FormatGraphicFieldEntryFileData fileData =
            (FormatGraphicFieldEntryFileData)getFileData();
        String value = fileData.getName();

        return value;
    }

    /**
     * 既定値を取得します。
     * グラフィックの既定値はnullです。
     * @return 既定値
     * @exception FieldValueException 既定値の取得に失敗した場合
     */
    @Override
    public String getDefaultValue() throws FieldValueException {
        return null;
    }

    /**
     * 接頭文字列を取得します。
     * グラフィックの接頭文字列はnullです。
     * @return このフィールドの接頭文字列
     */
    @Override
    public String getPrefix() throws FieldValueException {
        return null;
    }

    /**
     * 接尾文字列を取得します。
     * グラフィックの接尾文字列はnullです。
     * @return このフィールドの接尾文字列
     */
    @Override
    public String getSuffix() throws FieldValueException {
        return null;
    }

    /**
     * 入力値を設定します。
     * valueに指定した文字列が設定され、ビットマップデータはクリアされます。
     * @param value 設定する値
     * @exception FieldValueException 指定したvalueにより、FieldValueの
     *                                getFieldValueString()に失敗した
     */
    @Override
    public void setValue(String value)
            throws InputCheckException, FieldValueException {
        // Both earlier values are saved before anything is overwritten, so a failed check can put
        // the entry back exactly as it was.
        String previousValue = mValue;
        mValue = value;
        byte[] previousGraphic = mGraphic;
        // Setting text clears the bitmap, so the check below and isValueSet see only the new text.
        mGraphic = null;
        // A null value skips the check and leaves both mValue and mGraphic null.
        if (value != null) {
            /*
             * 指定された入力値が制限を満たしていることを確認します
             */
            try {
                int idNumber = getFieldIdNumber();
                FormatItemFinder formatFinder = getFormatFinder();
                ProjectItemFinder projectFinder = getProjectFinder();
                // The check gets only the field id and the finders, not value itself, which is why
                // mValue has to be assigned before this runs.
                FieldValue fieldValue = new FieldValue(idNumber,
                    formatFinder, projectFinder, null);
                //印刷値の取得を確認します
                fieldValue.getFieldValueString();
            }
            catch (FieldValueException e) {
                // A FieldValueException is rethrown unchanged after both fields are restored.
                e.printStackTrace();
                mValue = previousValue;
                mGraphic = previousGraphic;
                throw e;
            }
            catch (Exception e) {
                // Any other exception is also rolled back, then wrapped in a FieldValueException
                // that keeps it as the cause.
                e.printStackTrace();
                mValue = previousValue;
                mGraphic = previousGraphic;
                throw new FieldValueException(e.getMessage(), e);
            }
        }
    }

    /**
     * 入力値が指定済みかどうかを示す値を返します。
     * getValue()あるいはgetGraphic()のいずれかがnullでない場合、trueを返します。
     * それ以外の場合、falseを返します。
     * @return 「入力値が指定済み」の場合はtrue,
     *         「入力値が未指定」の場合はfalse
     */
    @Override
    public boolean isValueSet() {
        // This is true as soon as either value is non-null. For example, after setGraphic(new
        // byte[0]) it returns true even though the array is empty.
        String stringValue = getValue();
        byte[] graphicValue = getGraphic();
        return stringValue != null || graphicValue != null;
    }

    /**
     * 印刷値を取得します。
     * グラフィックの場合印刷値はnull固定となります。
     * @return 印刷値
     */
    @Override
    public String getPrintValue() throws FieldValueException {
        return null;
    }

    /**
     * フィールドが入力項目かどうかを取得します。
     * @return 入力項目の場合true,出力項目の場合false
     */
    @Override
    boolean isInputItem() {
        // A graphic field is always reported as an input item.
        return true;
    }

    /**
     * 解像度を取得します。
     * @return 解像度
     */
    public int getResolution() {
        // The resolution comes from the project finder, not from this field's format data.
        ProjectItemFinder projectFinder = getProjectFinder();
        int value = projectFinder.getResolution();

        return value;
    }

    /**
     * サイズタイプを取得します。
     * @return サイズタイプ
     */
    public GraphicSizeType getSizeType() {
        FormatGraphicFieldEntryFileData fileData =
            (FormatGraphicFieldEntryFileData)getFileData();
        float horizontalScaleFactor = fileData.getHorizontalScaleFactor();
        float verticalScaleFactor = fileData.getVerticalScaleFactor();
        GraphicSizeType value;

        // FIXED is chosen only when both scale factors are NaN; Float.isNaN is needed because NaN
        // never compares equal to itself. For example, horizontal NaN with vertical 1.5f gives
        // VARIABLE.
        if (Float.isNaN(horizontalScaleFactor) &&
                Float.isNaN(verticalScaleFactor))
            value = GraphicSizeType.FIXED;
        else
            value = GraphicSizeType.VARIABLE;

        return value;
    }

    /**
     * フィールドの幅を取得します。
     * @return フィールドの幅
     */
    public int getWidth() {
        FormatGraphicFieldEntryFileData fileData =
            (FormatGraphicFieldEntryFileData)getFileData();
        int value = fileData.getWidth();

        return value;
    }

    /**
     * フィールドの高さを取得します。
     * @return フィールドの高さ
     */
    public int getHeight() {
        FormatGraphicFieldEntryFileData fileData =
            (FormatGraphicFieldEntryFileData)getFileData();
        int value = fileData.getHeight();

        return value;
    }

    /**
     * 横拡大率を取得します。
     * @return 横拡大率
     */
    public float getHorizontalScaleFactor() {
        FormatGraphicFieldEntryFileData fileData =
            (FormatGraphicFieldEntryFileData)getFileData();
        float value = fileData.getHorizontalScaleFactor();

        return value;
    }

    /**
     * 縦拡大率を取得します。
     * @return 縦拡大率
     */
    public float getVerticalScaleFactor() {
        FormatGraphicFieldEntryFileData fileData =
            (FormatGraphicFieldEntryFileData)getFileData();
        float value = fileData.getVerticalScaleFactor();

        return value;
    }

    /**
     * 横変倍時の最大幅を取得します。
     * @return 変倍時の最大幅
     */
    public int getMaxWidth() {
        FormatGraphicFieldEntryFileData fileData =
            (FormatGraphicFieldEntryFileData)getFileData();
        int value = fileData.getMaxWidth();

        return value;
    }

    /**
     * 縦変倍時の最大高さを取得します。
     * @return 変倍時の最大高さ
     */
    public int getMaxHeight() {
        FormatGraphicFieldEntryFileData fileData =
            (FormatGraphicFieldEntryFileData)getFileData();
        int value = fileData.getMaxHeight();

        return value;
    }

    /**
     * 既定ビットマップを取得します。
     * 既定ビットマップがない場合、長さが0の配列が返されます。
     * @return 既定ビットマップ
     */
    public byte[] getDefaultGraphic() throws FieldValueException {
        FormatGraphicFieldEntryFileData fileData =
            (FormatGraphicFieldEntryFileData)getFileData();
        byte[] value = fileData.getDefaultGraphic();
        // A missing default from the format data becomes a zero-length array, so this method never
        // returns null.
        if (value == null)
            value = new byte[0];

        return value;
    }

    /**
     * 入力された値をbmp形式のタイプで取得します。
     * 値が指定されていない場合、nullが返されます。
     * @return bmp形式で保持されたビットマップデータ。値が指定されていない場合、
     *         null
     */
    public byte[] getGraphic() {
        // This returns the stored array itself rather than a copy, so changes made by the caller
        // change the entry.
        return mGraphic;
    }

    /**
     * 印刷値をbmp形式のタイプで取得します。
     * @return bmp形式で保持されたビットマップデータ。
     * @exception FieldValueException 印刷値の取得に失敗した場合
     */
    public byte[] getPrintGraphic() throws FieldValueException {
        // A new GraphicFieldValue is built on every call, and the result is not cached.
        int fieldIdNumber = getFieldIdNumber();
        FormatItemFinder formatFinder = getFormatFinder();
        ProjectItemFinder projectFinder = getProjectFinder();
        GraphicFieldValue graphicFieldValue = new GraphicFieldValue(
            fieldIdNumber, formatFinder, projectFinder, null);
        byte[] value = graphicFieldValue.getPrintGraphic();

        return value;
    }

    /**
     * ビットマップデータ値を設定します。
     * @param bitmapFileData bmp形式で保持されたビットマップデータ
     * @exception FieldValueException 値の設定に失敗した場合
     */
    public void setGraphic(byte[] bitmapFileData) throws FieldValueException {
        // This follows the same order as setValue: it saves both values, clears the text and
        // stores the caller's array by reference without copying it.
        String previousValue = mValue;
        mValue = null;
        byte[] previousGraphic = mGraphic;
        mGraphic = bitmapFileData;
        // A null array skips the check and leaves the entry with neither text nor bitmap.
        if (bitmapFileData != null) {
            /*
             * 指定された入力値が制限を満たしていることを確認します
             */
            try {
                int idNumber = getFieldIdNumber();
                FormatItemFinder formatFinder = getFormatFinder();
                ProjectItemFinder projectFinder = getProjectFinder();
                FieldValue fieldValue = new FieldValue(idNumber,
                    formatFinder, projectFinder, null);
                //印刷値の取得を確認します
                fieldValue.getFieldValueBytes();
            }
            catch (FieldValueException e) {
                e.printStackTrace();
                mValue = previousValue;
                mGraphic = previousGraphic;
                throw e;
            }
            catch (Exception e) {
                e.printStackTrace();
                mValue = previousValue;
                mGraphic = previousGraphic;
                throw new FieldValueException(e.getMessage(), e);
            }
        }
    }

    /**
     * ビットマップデータ値を設定します。
     * @param bitmapFileData bmp形式で保持されたビットマップデータを含むストリーム
     * @exception IOException ストリームの読み込みに失敗した場合
     * @exception FieldValueException 値の設定に失敗した場合
     */
    public void setGraphic(InputStream bitmapFileData)
            throws IOException, FieldValueException {
        // The whole stream is read into memory before anything is checked. The caller's stream is
        // not closed here.
        byte[] byteData = getAllData(bitmapFileData);
        setGraphic(byteData);
    }

    /**
     * ストリームの終端までのデータをすべて読み込みます。
     */
    private static byte[] getAllData(InputStream inputStream)
            throws IOException {
        ByteArrayOutputStream byteArrayOutputStream =
            new ByteArrayOutputStream();
        byte[] byteData;
        try {
            // The stream is read in 8192-byte chunks until read returns -1, and a zero-length read
            // adds nothing. For example, a 20000-byte stream is read as 8192, 8192 and 3616 bytes,
            // followed by -1.
            byte[] buffer = new byte[8192];
            for (int readResult = inputStream.read(buffer);
                    readResult >= 0; readResult = inputStream.read(buffer)) {
                if (readResult > 0) {
                    byteArrayOutputStream.write(buffer, 0, readResult);
                }
            }
            byteData = byteArrayOutputStream.toByteArray();
        }
        finally {
            byteArrayOutputStream.close();
        }

        return byteData;
    }
}
