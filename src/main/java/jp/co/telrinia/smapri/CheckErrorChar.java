/*
 * Replaces characters that do not survive a round trip through the given charset, using
 * substitutes listed in errorCharList.csv in the given directory, and appends unknown characters
 * to that file. Each character is encoded and decoded with Encoding, and a mismatch triggers a
 * linear scan of the CSV by its first column. The fourth column holds the substitute, where "??"
 * marks a logged entry that still has no substitute. The CSV is never created here: when it is
 * missing, the input comes back unchanged.
 */
package jp.co.telrinia.smapri;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * 文字コード変換用クラス
 * 指定の文字コードで変換できない文字が含まれた場合に、csvに定義された代替文字への置換を試行する。<br>
 * 代替文字が定義されていない文字はcsvをファイル末に追記する。
 */
public class CheckErrorChar {
    /** "errorCharList.csv" */
    private File mCSVFile;

    /** bytesを変換するコードタイプ */
    private Charset mCharset;
    /** csvの列の位置 定数 */
    private static final int mCSVKeyIdx = 0;
    /**
     * Index 3 is the fourth column, "Substitute character" in the header row.
     */
    private static final int mCSVWordIdx = 3;

    /**
     * コンストラクタ
     * @param path "errorCharList.csv"を置くディレクトリのパス
     * @param charset encodingのコードタイプ
     * @see #mCharset
     */
    public CheckErrorChar(String path, Charset charset) {
        mCSVFile = new File(path + "/errorCharList.csv");
        mCharset = charset;
    }

    /**
     * 取得した文字列からerrorCharList.csvを参照し，必要ならerrorCharList.csvに書き込む。<br>
     * csvファイルがない場合は，元の文字列を返す。
     * @param str 確認する文字列
     * @return CSVファイルの代替文字で置換した文字列
     */
    public String checkErrorCharCSV(String str) {
        /* CSVファイルがないときはそのまま返す */
        if (!mCSVFile.exists())
            return str;

        /* 1文字ごとに分割 */
        String[] chars = new String[str.codePointCount(0, str.length())];
        for (int i = 0, p = 0; i < chars.length; i++) {
            int n = str.offsetByCodePoints(p, 1);
            chars[i] = str.substring(p, n);
            p = n;
        }

        /* エンコードとデコードで元の文字に戻るかによって正否を判断する */
        Encoding enc = new Encoding(mCharset);
        for (int i=0; i < chars.length; i++) {
            // A character counts as an error when encoding and then decoding it does not give back
            // the same string.
            if (!enc.decode(enc.encode(chars[i])).equals(chars[i])) {
                String[] temp = csvDefItem(chars[i]);
                // A row with a real substitute replaces the character. A row already holding "??"
                // leaves the character unchanged and writes nothing, so each unknown character is
                // logged only once.
                if (temp != null && !temp[mCSVWordIdx].equals("??"))
                    chars[i] = temp[mCSVWordIdx];
                else if (temp == null || !temp[mCSVWordIdx].equals("??")) {
                    // Checked on every new entry by looking for a row keyed by the header text, so
                    // the header is written before the first entry of an empty file.
                    csvHeaderSetter();
                    // The new row holds the character, its UTF-8 bytes and its target-charset
                    // bytes as hex, and "??" as the placeholder substitute.
                    String[] write = new String[] {
                        chars[i],
                        byte2HexString(chars[i].getBytes(Charset.forName("utf-8"))),
                        byte2HexString(chars[i].getBytes(mCharset)),
                        "??"
                    };
                    csvPrint(write);
                }
            }
        }
        // The pieces, some now replaced, are joined back with no separator.
        return TextUtils.join("",chars);
    }

    /**
     * csvにヘッダーが含まれているかを確認し無ければ追加する。 
     */
    private void csvHeaderSetter() {
        final String[] HEADER = {
            "Error character", "Hexadecimal(UTF-8)", "Hexadecimal(Encoding)", "Substitute character",
        };
        if (this.csvDefItem(HEADER[0])==null)
            this.csvPrint(HEADER);
    }

    /**
     * csvから定義した文字と一致する行を取得する。
     * @param str 探索する文字
     * @return 存在すれば行の列の配列，無ければnull
     * @see #mCSVKeyIdx
     */
    private String[] csvDefItem(String str) {
        try {
            BufferedReader bReader = new BufferedReader(new FileReader(mCSVFile));
            String read;
            while ((read = bReader.readLine()) != null) {
                // Columns are split on plain commas with no quoting, and the first row whose first
                // column equals the key wins.
                String[] split = read.split(",", -1);
                if (str.equals(split[mCSVKeyIdx])) {
                    bReader.close();
                    return split;
                }
            }
            bReader.close();
        }
        catch (IOException e) {
            // A read error is printed and treated as not found, so null is returned.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 配列の内容をcsvに追記する。
     * @param strArray 記載する文字の配列
     */
    private void csvPrint(String[] strArray) {
        try {
            // Append mode adds the row at the end and keeps existing rows.
            BufferedWriter bWriter = new BufferedWriter(new FileWriter(mCSVFile, true));
            for (int i=0; i < strArray.length; i++) {
                bWriter.write(strArray[i]);
                if (i < strArray.length-1)
                    bWriter.write(",");
            }
            bWriter.newLine();
            bWriter.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }        
    }
    /**
     * byte配列を16進数の文字列に変換する
     * @param bs 変換するbyte配列
     * @return 変換された文字列
     */
    private static String byte2HexString(byte[] bs){
        String ret = "";
        for (int i=0;i<bs.length;i++){
            // Masking with 0xFF turns a negative byte into 0 to 255, so -29 prints as " E3" rather
            // than a sign-extended value; {0xE3, 0x81} gives " E3 81".
            ret = ret + String.format(" %02X", bs[i] & 0xFF);
        }
        return ret;
    }
}
