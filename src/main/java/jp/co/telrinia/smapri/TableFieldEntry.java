/*
 * Describes a project field whose value is a registration number that selects a row from a table.
 * The field counts as an input item when its file data names an input or has a positive input ID.
 * Only input items get a length of 4, a length check from the file data, and a value. checkValue
 * accepts only canonical integers. getTableTextValue and getTableGraphicFileName parse the input
 * string, find the table by ID through the project finder, and return the matching row's text or
 * graphic file name, or null when any step finds nothing.
 */
package jp.co.telrinia.smapri;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * プロジェクトファイルが持つテーブル項目エントリクラス
 */
public class TableFieldEntry extends FieldEntry {

    private static final long serialVersionUID = 1677629304528783674L;

    TableFieldEntry(FormatTableFieldEntryFileData fileData, FormatItemFinder formatFinder,
            ProjectItemFinder projectFinder) {
        super(fileData, formatFinder, projectFinder);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Adds nothing to the parent's copy, since this class keeps no state of its own.
        Object cloneobject = super.clone();

        return cloneobject;
    }

    @Override
    public String getFieldName() {
        FormatTableFieldEntryFileData fileData = (FormatTableFieldEntryFileData) getFileData();
        String value = fileData.getInputName();
        return value;
    }

    @Override
    public int getLength() {
        int value;

        if (isInputItem()) {
            // Input items always report a length of 4; non-input items report 0.
            value = 4;
        } else {
            value = 0;
        }

        return value;
    }

    @Override
    public CharacterCheckType getCharacterCheckType() {
        // Always NUMERIC, whether or not the field is an input item.
        return CharacterCheckType.NUMERIC;
    }

    @Override
    public LengthCheckType getLengthCheckType() {
        LengthCheckType value;

        if (isInputItem()) {
            FormatTableFieldEntryFileData fileData = (FormatTableFieldEntryFileData) getFileData();
            // The stored file-data code is converted into a check type; non-input items skip
            // length checking.
            value = LengthCheckType.valueOfFileData(fileData.getInputLengthCheck());
        } else {
            value = LengthCheckType.DONT_CARE;
        }

        return value;
    }

    @Override
    public String getDefaultValue() {
        FormatTableFieldEntryFileData fileData = (FormatTableFieldEntryFileData) getFileData();
        String value = fileData.getInputDefaultValue();
        if (value == null) {
            // A missing default is returned as an empty string, so callers never get null here.
            value = "";
        }
        return value;
    }

    @Override
    public String getValue() {
        String value;

        if (isInputItem()) {
            value = super.getValue();
        } else {
            // Non-input items never return a value, whatever the parent stores.
            value = null;
        }

        return value;
    }

    /**
     * テーブルIDを取得する
     * 
     * @return テーブルID
     */
    public int getTableIdNumber() {
        FormatTableFieldEntryFileData fileData = (FormatTableFieldEntryFileData) getFileData();
        int value = fileData.getTableIdNumber();
        return value;
    }

    /**
     * テーブルを取得する
     * 
     * @return テーブル
     */
    public Table getTable() throws FileNotFoundException, IOException, InvalidXMLDocumentException {
        FormatTableFieldEntryFileData fileData = (FormatTableFieldEntryFileData) getFileData();
        int tableIdNumber = fileData.getTableIdNumber();

        // テーブルを検索する
        ProjectItemFinder projectFinder = getProjectFinder();
        Table table = projectFinder.findTable(tableIdNumber);

        return table;
    }

    /**
     * 指定の登録ナンバーのテーブル行文字列を取得する
     * 
     * @param inputValue マスターから取得した項目ごとの入力値
     * @return テーブル行文字列
     */
    public String getTableTextValue(String inputValue) throws IOException,
            InvalidXMLDocumentException {
        String value;

        TableRow row = getTableRow(inputValue);
        if (row == null) {
            value = null;
        } else {
            value = row.getStringValue();
        }

        return value;
    }

    /**
     * 指定のテーブル行図形ファイル名を取得する
     * 
     * @param inputValue マスターから取得した項目ごとの入力値
     * @return テーブル行図形ファイル名
     */
    public String getTableGraphicFileName(String inputValue) throws IOException,
            InvalidXMLDocumentException {
        String value;

        TableRow row = getTableRow(inputValue);
        if (row == null) {
            value = null;
        } else {
            value = row.getGraphicFileName();
        }

        return value;
    }

    @Override
    protected void checkValue(String value) throws InputCheckException {
        super.checkValue(value);

        // An empty value passes this check; only non-empty text must be a number.
        if (value.length() > 0) {
            try {
                int intValue = Integer.parseInt(value);
                String stringValue = Integer.toString(intValue);
                // The value must match its own integer form, so "007" parses to 7, prints as "7",
                // and is rejected as starting with zero.
                if (!value.equals(stringValue)) {
                    String message = ExceptionMessages
                            .getFieldValueTableRegistrationNumberStartsWithZeroString();
                    throw new InputCheckException(message);
                }
            } catch (NumberFormatException exception) {
                // Non-numeric text is logged and then reported as a numeric-check failure.
                exception.printStackTrace();
                String message = ExceptionMessages.getCharacterCheckNumericString();
                throw new InputCheckException(message);
            }
        }
    }

    /**
     * 入力項目であるかどうかの判定
     * 
     * @return 入力項目は<code>true</code>,そうでないものは<code>false</code>
     */
    @Override
    boolean isInputItem() {
        FormatTableFieldEntryFileData fileData = (FormatTableFieldEntryFileData) getFileData();
        String inputName = fileData.getInputName();
        if (inputName == null) {
            inputName = "";
        }
        int inputIdNumber = fileData.getInputIdNumber();

        // A non-empty input name or a positive input ID is enough to make the field an input item.
        return (inputName.length() > 0) || (inputIdNumber > 0);
    }

    /**
     * 指定の登録番号のテーブル行を取得する
     * 
     * @param inputValue 登録番号文字列
     * @return テーブル行
     */
    private TableRow getTableRow(String inputValue) throws IOException,
            InvalidXMLDocumentException {
        TableRow value;

        if (inputValue == null) {
            value = null;
        } else if (inputValue.length() <= 0) {
            value = null;
        } else {
            value = null;
            try {
                // Text that is not an integer yields no row through the empty catch below, instead
                // of an exception.
                int registrationNumber = Integer.parseInt(inputValue);

                // I/O or XML errors while finding or loading the table are passed on to the
                // caller.
                Table table = getTable();
                if (table == null) {
                    value = null;
                } else {
                    value = table.getRow(registrationNumber);
                }
            } catch (NumberFormatException exception) {
            }
        }

        return value;
    }
}
