/*
 * Represents a table file whose XML is parsed into a TableFileData, which supplies the table ID,
 * name and row data. getRows turns the row data into TableRow objects the first time it is called
 * and caches them. load drops the cache so the next getRows rebuilds from the reloaded data. clone
 * copies the cached rows one by one, and the ID comparator and the static toString support sorting
 * and display.
 */
package jp.co.telrinia.smapri;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * テーブルファイルデータ
 */
public class Table extends XMLFormatFile {

    private static final long serialVersionUID = 8655851355026794239L;

    /**
     * Null means the rows have not been built yet from the current file data.
     */
    private ArrayList<TableRow> mRows = null;

    /**
     * コンストラクタ
     * 
     * @param path ファイルパス
     */
    public Table(String path) {
        super(path);
    }

    /**
     * コンストラクタ
     * 
     * @param file ファイル
     */
    public Table(File file) {
        super(file);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        Table cloneObject = (Table) super.clone();

        // クローン
        if (mRows == null) {
            cloneObject.mRows = null;
        } else {
            // Each row is cloned so that changes to rows in the copy do not reach this table's
            // rows.
            cloneObject.mRows = new ArrayList<TableRow>();
            for (TableRow row : mRows) {
                TableRow cloneRow = (TableRow) row.clone();
                cloneObject.mRows.add(cloneRow);
            }
        }

        return cloneObject;
    }

    @Override
    public String toString() {
        String value;

        int idNumber = getIdNumber();
        String name = getName();
        // ID 0 and a null name happen only when no file data exists, so the base class text is
        // shown instead; otherwise ID 12 with name "Sizes" gives "[12] Sizes".
        if (idNumber == 0 && name == null) {
            value = super.toString();
        } else {
            value = toString(idNumber, name);
        }

        return value;
    }

    @Override
    public void load() throws IOException, InvalidXMLDocumentException {
        // Reset before reloading so that getRows rebuilds rows from the new data rather than
        // returning rows from the old file.
        mRows = null;

        super.load();
    }

    /**
     * テーブルIDを取得する
     * 
     * @return テーブルID
     */
    public int getIdNumber() {
        int value;

        // The file data is expected to be the TableFileData made by createFileData; null means
        // nothing has been loaded.
        TableFileData fileData = (TableFileData) getFileData();
        if (fileData == null) {
            value = 0;
        } else {
            value = fileData.getIdNumber();
        }

        return value;
    }

    /**
     * テーブル名を取得する
     * 
     * @return テーブル名
     */
    public String getName() {
        String value;

        TableFileData fileData = (TableFileData) getFileData();
        if (fileData == null) {
            value = null;
        } else {
            value = fileData.getName();
        }

        return value;
    }

    /**
     * 行を取得する
     * 
     * @return 行
     */
    public List<TableRow> getRows() {
        TableFileData fileData = (TableFileData) getFileData();

        if (mRows == null) {
            // Without file data the result stays null, and the build is tried again on the next
            // call.
            if (fileData != null) {
                mRows = new ArrayList<TableRow>();
                // Each row is given this table file's path along with its row data.
                String path = getPathName();
                for (TableRowFileData rowFileData : fileData.getRows()) {
                    TableRow row = new TableRow(rowFileData, path);
                    mRows.add(row);
                }
            }
        }

        return mRows;
    }

    /**
     * 指定の登録番号の行を取得する
     * 
     * @param registrationNumber 登録番号
     * @return 登録番号に対応する行
     */
    public TableRow getRow(int registrationNumber) {
        TableRow value = null;

        List<TableRow> rows = getRows();
        if (rows != null) {
            Iterator<TableRow> iterator = getRows().iterator();
            while (iterator.hasNext()) {
                TableRow row = iterator.next();
                // Returns the first row whose registration number matches, or null if none does or
                // no data is loaded.
                if (row.getRegistrationNumber() == registrationNumber) {
                    value = row;
                    break;
                }
            }
        }

        return value;
    }

    /**
     * テーブルIDとテーブル名からテーブル表示用文字列を取得する
     * 
     * @param idNumber テーブルID
     * @param name テーブル名
     * @return テーブル表示用文字列
     */
    static String toString(int idNumber, String name) {
        String value;

        String idNumberString = Integer.toString(idNumber);
        value = "[" + idNumberString + "]";
        if (name != null) {
            value += " " + name;
        }

        return value;
    }

    /**
     * Tableオブジェクトの比較クラスインスタンスを取得する
     * 
     * @return テーブルIDで比較するComparator
     */
    static Comparator<Table> getIdNumberComparator() {
        Comparator<Table> value = new Comparator<Table>() {

            @Override
            public int compare(Table table1, Table table2) {
                int idNumber1 = table1.getIdNumber();
                int idNumber2 = table2.getIdNumber();
                // Orders tables by ascending ID: a negative result means table1's ID is smaller.
                int result = idNumber1 - idNumber2;
                return result;
            }
        };

        return value;
    }

    @Override
    protected XMLFormatFileData createFileData() {
        // Supplies the SAX handler that reads the table root attributes and its row elements.
        TableFileData value = new TableFileData();
        return value;
    }

}
