/*
 * Turns the bitmap of a field into output bytes, either as a saved bitmap file from
 * getPrintGraphic or as a printer graphic command from getPrintCommand. Both start from
 * getPrintBitmap, which walks the format finder's field entries. For each table or graphic entry
 * that yields a bitmap, it renders that bitmap through the inherited two-argument getPrintBitmap,
 * and the last such entry decides the result. When no entry yields a bitmap, or when writing the
 * output fails, a FieldValueException is thrown.
 */
package jp.co.telrinia.smapri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * 値を保持するフィールド項目値（ビットマップ）を表すクラスです。
 */
class GraphicFieldValue extends FieldValue {
    /**
     * シリアライゼーションを行うバージョンの定義
     */
    private static final long serialVersionUID = 7816279262120692074L;

    /**
     * オブジェクトを作成します。
     * @param fileData この項目に対応するフォーマットファイル項目
     * @param formatFinder このフィールドが含まれるフォーマット項目を参照するための
     *                     FormatItemFinder
     * @param projectFinder この項目が含まれるプロジェクト項目を参照するための
     *                      ProjectItemFinder
     */
    GraphicFieldValue(FormatGraphicFieldValueFileData fileData,
            FormatItemFinder formatFinder, ProjectItemFinder projectFinder) {
        super(fileData, formatFinder, projectFinder);
    }

    /**
     * オブジェクトを作成します。
     * @param fieldIdNumber この印刷フィールド項目が対応するフィールド項目の
     *                      フィールド連番の値
     * @param formatFinder FormatItemFinder フィールドを参照するための
     *                                      FormatItemFinder
     * @param projectFinder ProjectItemFinder 印刷フィールド項目を参照するための
     *                                        ProjectItemFinder
     * @param parents 行に含まれる印刷フィールド項目のList
     */
    GraphicFieldValue(int fieldIdNumber, FormatItemFinder formatFinder,
            ProjectItemFinder projectFinder,
            List<FieldValue> parents) {
        super(fieldIdNumber, formatFinder, projectFinder, parents);
    }

    /**
     * オブジェクトの複製を作成します。
     * @return コピーしたオブジェクト
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // The class adds no fields of its own, so the superclass copy is returned unchanged.
        Object cloneObject = super.clone();

        return cloneObject;
    }

    /**
     * 印刷用ビットマップデータを保持する配列を取得します。
     * @return 印刷用ビットマップデータを保持する配列
     * @exception FieldValueException 印刷用ビットマップデータの保持に失敗した場合
     */
    public byte[] getPrintGraphic() throws FieldValueException {
        Bitmap bitmap = getPrintBitmap();
        byte[] value;
        // A null print bitmap is passed on as a null result instead of being saved.
        if (bitmap == null)
            value = null;
        else {
            try {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                try {
                    // The stream is closed in the finally block. An IOException is only printed
                    // and replaced by a message-only FieldValueException, without the cause.
                    bitmap.save(outputStream);
                    value = outputStream.toByteArray();
                }
                finally {
                    outputStream.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                String message = ExceptionMessages.
                    getFieldValueGraphicFailedToSaveBitmapDataString();
                throw new FieldValueException(message);
            }
        }

        return value;
    }

    /**
     * フィールドの印刷コマンドを取得します。
     * @param page ページ
     * @return 印刷コマンド
     * @exception FieldValueException ビットマップデータの取得に失敗した場合
     * @exception FieldValueException 印刷コマンドの取得に失敗した場合
     */
    @Override
    public byte[] getPrintCommand(int page) throws FieldValueException {
        // Unlike getPrintGraphic, this does not check the bitmap for null before reading its size.
        Bitmap bitmap = getPrintBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        GraphicCommand graphicCommand = new GraphicCommand(width, height);
        // Pixels are copied row by row into the command, one setPixel call each; a 100 by 50
        // bitmap takes 5000 calls.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                graphicCommand.setPixel(x, y, pixel);
            }
        }
        try {
            byte[] value = graphicCommand.getCommand();

            return value;
        }
        catch (IOException e) {
            e.printStackTrace();
            String message = ExceptionMessages.getFieldValueGraphicFailedToSaveCommandDataString();
            throw new FieldValueException(message);
        }
    }

    /**
     * 印刷用のビットマップを取得します。
     * @return 印刷用ビットマップ
     */
    public Bitmap getPrintBitmap() throws FieldValueException {
        Bitmap value = null;

        try {
            FormatItemFinder formatFinder = getFormatFinder();
            boolean isField = false;
            // Every entry is visited, and a later matching entry replaces the value set by an
            // earlier one.
            for (FieldEntry fieldEntry : formatFinder.getFieldEntries()) {
                if (fieldEntry instanceof TableFieldEntry) {
                    TableFieldEntry table = (TableFieldEntry)fieldEntry;
                    Bitmap tableFieldBitmap = getFieldBitmap(table);
                    if (tableFieldBitmap != null) {
                        isField = true;
                        value = getPrintBitmap(table, tableFieldBitmap);
                    }
                }
                else if (fieldEntry instanceof GraphicFieldEntry) {
                    GraphicFieldEntry graphic = (GraphicFieldEntry)fieldEntry;
                    Bitmap graphicFieldBitmap = getFieldBitmap(graphic);
                    if (graphicFieldBitmap != null) {
                        isField = true;
                        value = getPrintBitmap(graphic, graphicFieldBitmap);
                    }
                }
            }
            // The isField flag, not a null value, marks that no table or graphic entry produced a
            // bitmap.
            if (!isField) {
                String message = ExceptionMessages.
                    getFieldValueNoFieldEntryString();
                throw new FieldValueException(message);
            }

            return value;
        }
        catch (UnsupportedEncodingException e) {
            // An encoding failure is wrapped with its cause kept, unlike the save failures handled
            // elsewhere.
            e.printStackTrace();
            throw new FieldValueException(e.getMessage(), e);
        }
    }
}
