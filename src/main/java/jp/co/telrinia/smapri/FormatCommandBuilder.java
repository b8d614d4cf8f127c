/*
 * Turns an array of Format objects into a list of printer command byte arrays. getFormatGroups
 * puts each fixed-size format in its own group and runs of adjacent variable-size formats into one
 * group, and splitGroupByHeight cuts each group into sublists whose summed height stays within the
 * project's maximum. A group is paged when it has a sequence text field or more than one sublist;
 * its page count is then the print quantity of its last format, otherwise it prints once. Each
 * format renders its items into chunks that end at a "Z" command, and chunks that span formats in
 * a sublist are joined into one. Each format's current date-time is set only while it renders and
 * is reset to null afterwards.
 */
package jp.co.telrinia.smapri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 印字コマンドを作成するクラスです。
 */
public class FormatCommandBuilder {

    /* 帳票を示す一次元配列です。 */
    private Format[] mFormats;

    /**
     * コンストラクタ
     *
     * この帳票コマンドビルダーが持つ帳票は1枚です。
     *
     * @param format 印字コマンドを作成する帳票です。
     */
    public FormatCommandBuilder(Format format) {
        // Wraps the single format in a one-element array so that every later method works on
        // mFormats the same way.
        mFormats = new Format[] {format};
    }

    /**
     * コンストラクタ
     *
     * この帳票コマンドビルダーが持つ帳票は可変長帳票を含めた1～n枚です。
     *
     * @param formats 可変長帳票を含めた1～n枚の帳票に対して印字コマンドを作成します。
     */
    public FormatCommandBuilder(Format[] formats) {
        // Stores the caller's array itself, not a copy. getFormatGroups calls isVariableSize on
        // every element, so the elements must not be null. An empty array gives no groups, so the
        // getters return 0 pages or an empty list.
        mFormats = formats;
    }

    /**
     * 印字コマンドの総ページ数を取得します。
     *
     * 帳票をグループ分けし、グループ毎の印字コマンドのページ数を合計します。
     *
     * @return 印字コマンドの総ページ数を返します。
     * @throws FieldValueException
     */
    public int getPrintCommandPageCount() throws FieldValueException {
        int value = 0; // 戻り値

        // Groups are recomputed from mFormats on each call, not cached.
        List<List<Format>> groups = getFormatGroups();

        // すべてのグループに対して、帳票の枚数を加算します。
        for (List<Format> group : groups) {
            // グループ毎の印字コマンドのページ数を取得し、加算します。
            value += getPrintCommandPageCount(group);
        }

        // Example: formats [fixed A, variable B, variable C] give groups {A} and {B, C}. If {A} is
        // unpaged (1) and {B, C} has a sequence field with quantity 3, the total is 1 + 3 = 4.
        return value;
    }

    /**
     * グループ毎の印字コマンドのページ数を取得します。
     *
     * 連番を含む場合、または高さで分割したリストの数が1より大きい場合は、
     * グループ最後の帳票の発行数量をページ数とします。それ以外は1です。
     *
     * @return グループ毎の印字コマンドのページ数を返します。
     * @throws FieldValueException
     */
    public static int getPrintCommandPageCount(List<Format> group) throws FieldValueException {
        // Uses the same paging rule as getPrintCommand(List, Calendar), so the page counts here
        // match what the builders produce.
        int value = 0; // 戻り値

        // 帳票上の項目の中に連番があるか否かの判定
        boolean sequence = false;
        // The loop breaks on the first format with a sequence field, so the flag ends true when
        // any format in the group has one.
        for (Format format : group) {
            // 連番が含まれるか否か
            sequence = isIncludeSequenceValue(format);
            if (sequence) {
                break;
            }
        }

        // グループを高さ毎にさらに分けたリストを取得します。
        List<List<Format>> splittedFormats = splitGroupByHeight(group);

        int pageCount;
        // Splitting into several height sublists also makes the group paged, even without a
        // sequence field.
        if (sequence || 1 < splittedFormats.size()) {
            // 連番を含む場合または 高さを考慮したリストの数が1より大きい場合
            Format lastFormat = group.get(group.size() - 1);
            // The quantity is parsed from the last format of the group and returned unchanged, so
            // a quantity of 0 gives 0 pages for this group.
            pageCount = getPrintQuantity(lastFormat);
        } else {
            // それ以外は1ページとします。
            pageCount = 1;
        }

        // The unpaged case returns 1, while the full builder uses 0 internally for the same case;
        // both yield one page of commands.
        value = pageCount;
        return value;
    }

    /**
     * この帳票コマンドビルダーで印字コマンド作成時の例外チェックを行います。
     *
     * 各グループについて印字コマンドを1ページ分作成し、作成時のエラーを検出します。
     *
     * @throws IOException
     * @throws FieldValueException
     */
    public void checkCommand() throws FieldValueException, IOException {
        // Builds one page per group only to raise FieldValueException or IOException early; the
        // built bytes are discarded.
        List<List<Format>> groups = getFormatGroups();

        // One Calendar instance is shared by all groups, so every date-time field sees the same
        // moment.
        Calendar currentDate = Calendar.getInstance();

        // すべてのグループに対して、印字コマンドを作成します。
        for (List<Format> group : groups) {

            // 帳票上の項目の中に連番があるか否かの判定
            boolean sequence = false;
            for (Format format : group) {
                // 連番が含まれるか否か
                sequence = isIncludeSequenceValue(format);
                if (sequence) {
                    break;
                }
            }

            // グループを高さ毎にさらに分けたリストを取得します。
            List<List<Format>> splittedFormats = splitGroupByHeight(group);

            // Paged groups are checked with page 1 and unpaged groups with page 0, the same page
            // values that the full builder passes for these cases.
            if (sequence || 1 < splittedFormats.size()) {
                // 連番を含む場合または 高さを考慮したリストの数が1より大きい場合
                getPrintCommand(group, 1, currentDate);
            } else {
                getPrintCommand(group, 0, currentDate);
            }
        }
    }

    /**
     * この帳票コマンドビルダーが持つ帳票について、連番やクエリ、出力日時などのフィールド値を考慮した印字コマンドを作成します。
     *
     * この関数は、内部では現時点の日付を指定して下記 {@link #getPrintCommand(Calendar)} を呼び出します。
     * この帳票コマンドビルダーが保持する全帳票から印字コマンドのリストを作成します。
     *
     * @return この帳票コマンドビルダーが持つすべての帳票について印字コマンドを作成したリストを返します。
     * @throws IOException フィールド値にバイナリーデータを設定していた場合にI/O例外が発生します。
     * @throws FieldValueException フィールド値へ印刷データの設定漏れがある場合に例外が発生します。
     */
    public List<byte[]> getPrintCommand() throws FieldValueException, IOException {
        // Takes the current time once, so all pages and groups carry the same timestamp.
        Calendar currentDate = Calendar.getInstance();
        List<byte[]> value = getPrintCommand(currentDate);
        return value;
    }

    /**
     * この帳票コマンドビルダーが持つ帳票について、連番やクエリ、出力日時などのフィールド値を考慮した印字コマンドを作成します。
     *
     * フィールド値として出力日時の出力を求められた場合、指定されたカレンダーから出力文字列を作成します。
     *
     * この帳票コマンドビルダーが保持する全帳票から印字コマンドのリストを作成します。
     *
     * @return この帳票コマンドビルダーが持つすべての帳票について印字コマンドを作成したリストを返します。
     * @throws IOException フィールド値にバイナリーデータを設定していた場合にI/O例外が発生します。
     * @throws FieldValueException フィールド値へ印刷データの設定漏れがある場合に例外が発生します。
     */
    public List<byte[]> getPrintCommand(Calendar printDateTime) throws FieldValueException, IOException {
        List<byte[]> value; // 戻り値

        // Each group's pages are appended in group order, which makes the result's order the same
        // as the page numbering that getPrintCommand(int, Calendar) uses.
        List<List<Format>> groups = getFormatGroups();
        ArrayList<byte[]> list = new ArrayList<byte[]>();

        // すべてのグループに対して出力します。
        for (List<Format> group : groups) {
            // 出力文字列を作成します。
            List<byte[]> result = getPrintCommand(group, printDateTime);

            // グループごとの印字コマンドを追加します。
            list.addAll(result);
        }

        value = list;
        return value;
    }

    /**
     * 指定されたグループについて、全ページ分の印字コマンドを作成します。
     *
     * @return グループの印字コマンドのリストを返します。
     * @throws IOException フィールド値にバイナリーデータを設定していた場合にI/O例外が発生します。
     * @throws FieldValueException フィールド値へ印刷データの設定漏れがある場合に例外が発生します。
     */
    protected List<byte[]> getPrintCommand(List<Format> group, Calendar printDateTime) throws FieldValueException, IOException {
        // Renders every page of one group into a single flat list of chunks: for each page, every
        // height sublist is rendered in turn.
        List<byte[]> value = new ArrayList<byte[]>(); // 戻り値

        // 帳票上の項目の中に連番があるか否かの判定
        boolean sequence = false;
        for (Format format : group) {
            // 連番が含まれるか否か
            sequence = isIncludeSequenceValue(format);
            if (sequence) {
                break;
            }
        }

        // グループを高さ毎にさらに分けたリストを取得します。
        List<List<Format>> splittedFormats = splitGroupByHeight(group);

        int pageCount;
        // A pageCount of 0 marks an unpaged group; it is passed down so that formats render
        // without page numbers.
        if (sequence || 1 < splittedFormats.size()) {
            // 連番を含む場合または 高さを考慮したリストの数が1より大きい場合
            Format lastFormat = group.get(group.size() - 1);
            pageCount = getPrintQuantity(lastFormat);
        } else {
            // getPrintCommand(Format, page, pageCount, ...)の引数pageCountには0を指定する。
            pageCount = 0;
        }

        // 少なくとも1ページは作成します。
        int initPageCount = Math.max(pageCount, 1);
        // Math.max gives at least one pass. A quantity of 0 or below still gives one page,
        // rendered with page 0 like an unpaged group.
        for (int i = 0; i < initPageCount; i++) {
            // 高さで分割したリストの数です。
            int formatCount = splittedFormats.size();
            // Every page renders all sublists again, so the list holds each sublist once per page,
            // in page order.
            for (int formatIndex = 0; formatIndex < formatCount; formatIndex++) {
                List<Format> splittedFormat = splittedFormats.get(formatIndex);

                // このリストの高さを計算します。
                int verticalSheetSize = 0;
                // The summed height of the sublist is passed to variable-size commands as the
                // vertical sheet size.
                for (Format f : splittedFormat) {
                    int height = f.getHeight();
                    verticalSheetSize += height;
                }

                // 縦方向の帳票原点です。
                int verticalFormatOrigin = 0;

                // 先頭と最後の帳票の間で分断されたコマンドを結合するために使用します。
                ByteArrayOutputStream workbaos = new ByteArrayOutputStream();

                // workbaos collects the bytes that follow the header format's last chunk and the
                // bytes of any middle formats, until the footer format's first chunk completes
                // them. It is new for each sublist.
                int formatCountInFormat = splittedFormat.size();
                for (int format_i = 0; format_i < formatCountInFormat; format_i++) {
                    // この帳票について
                    Format format = splittedFormat.get(format_i);
                    //    先頭の帳票であれば header == true
                    boolean header;
                    // With a single format in a sublist, header and footer are both true, so its
                    // chunks are added as they are.
                    if (format_i == 0) {
                        header = true;
                    } else {
                        header = false;
                    }

                    //    最後の帳票であれば footer == true
                    boolean footer;
                    if (format_i == formatCountInFormat - 1) {
                        footer = true;
                    } else {
                        footer = false;
                    }

                    // 日時をセットします。
                    format.setCurrentDateTime(printDateTime);

                    // The date-time is set before rendering and cleared in finally, even when
                    // rendering throws, so the format does not keep this calendar.
                    try {
                        // ページ（1オリジン）、ページ数がない場合は0
                        int page;
                        // Pages are 1-based when paged. Example: pageCount 3 gives pages 1, 2 and
                        // 3 for i = 0, 1 and 2.
                        if (pageCount == 0) {
                            page = 0;
                        } else {
                            page = i + 1;
                        }
                        int pCount;
                        if (pageCount == 0) {
                            // 連番印刷ではないときは0を引数に渡す
                            pCount = 0;
                        } else {
                            // Only the last height sublist receives the page count. Example: with
                            // two sublists and pageCount 3, page 2 renders sublist 0 with (2, 0)
                            // and sublist 1 with (2, 3).
                            if (formatIndex < formatCount - 1) {
                                // 後ろにさらに分割されたリストが残っていれば、
                                // PCは0とする。
                                pCount = 0;
                            } else {
                                // 最後のリストであれば、PCをセットする。
                                pCount = pageCount;
                            }
                        }
                        // この帳票に含まれるすべての項目について出力結果を取得します。
                        List<byte[]> list = getPrintCommand(format, page, pCount, header, footer, verticalSheetSize, verticalFormatOrigin);

                        int count = list.size();

                        // Example: header chunks [h1, h2], middle [m1], footer [f1, f2] give h1,
                        // then h2+m1+f1 as one chunk, then f2. The header's last chunk and the
                        // footer's first chunk are one command block split across formats.
                        if (header && !footer && 0 < count) {
                            // 先頭の帳票で、最後の帳票ではなく、
                            // 出力結果が存在する場合

                            // 最後以外のコマンドを追加します。
                            for (int i2 = 0; i2 < count - 1; i2++) {
                                value.add(list.get(i2));
                            }

                            // 最後のバイナリデータを保管します。
                            byte[] result = list.get(count - 1);
                            workbaos.write(result); // 最後のバイト配列を結合します。
                        } else if (!header && footer && 0 < count) {
                            // 先頭の帳票ではなく、最後の帳票で、
                            // 出力結果が存在する場合

                            // 先頭のコマンドを未送信のバイナリデータに結合して、
                            // 未送信のバイナリデータを追加します。
                            byte[] result = list.get(0);
                            workbaos.write(result); // result を結合

                            //  未送信のバイナリデータ
                            byte[] b = workbaos.toByteArray();
                            // The joined bytes are added in the place of the footer's first chunk,
                            // which keeps the chunks in order.
                            value.add(b);

                            // 先頭のコマンド以外を追加します。
                            for (int i2 = 1; i2 < count; i2++) {
                                value.add(list.get(i2));
                            }
                        } else if (header && footer) {
                            // 先頭かつ最後の帳票の場合

                            // コマンドは分断されません。すべて追加します。
                            value.addAll(list);
                        } else {
                            // 先頭～最後の間の帳票、または出力結果が存在しない場合

                            // すべて未送信のバイナリデータに結合します。
                            for (int i2 = 0; i2 < count; i2++) {
                                byte[] result = list.get(i2);
                                workbaos.write(result);
                            }
                        }
                    } finally {
                        // 日時を戻しておきます。
                        format.setCurrentDateTime(null);
                    }

                    // このフォーマットの高さを、次のフォーマットの原点に加算します。
                    int formatHeight = format.getHeight();
                    // The origin grows by each format's height, so the next format in the sublist
                    // is placed directly below it. It restarts at 0 for each sublist.
                    verticalFormatOrigin += formatHeight;
                }
            }
        }

        return value;
    }

    /**
     * 指定されたページの印字コマンドを取得します。
     *
     * @param page ページ番号です。1オリジンです。
     * @return 指定されたページの印字コマンドを返します。該当するページがない場合はnullを返します。
     * @throws FieldValueException フィールド値に値が未設定の場合に発生します。
     * @throws IOException フィールド値にバイナリーデータを設定していた場合にI/O例外が発生します。
     */
    public List<byte[]> getPrintCommand(int page, Calendar printDateTime) throws FieldValueException, IOException {
        // Finds the group that holds the 1-based global page, then builds only that page of that
        // group.
        List<byte[]> value = null; // 戻り値

        List<List<Format>> groups = getFormatGroups();

        int pageCount = 0;
        // すべてのグループに対して、帳票の枚数を加算します。
        for (List<Format> group : groups) {

            // グループ毎の印字コマンドのページ数を取得します。
            int count2 = getPrintCommandPageCount(group);
            // pageCount holds the pages of the earlier groups. Example: group page counts 1 and 3,
            // page 3: 3 <= 1 fails, pageCount becomes 1, then 3 <= 4 matches with offset 2.
            if (page <= count2 + pageCount) {
                // 対象のページがこのグループに含まれる場合

                // 帳票上の項目の中に連番があるか否かの判定
                boolean sequence = false;
                for (Format format : group) {
                    // 連番が含まれるか否か
                    sequence = isIncludeSequenceValue(format);
                    if (sequence) {
                        break;
                    }
                }

                // グループを高さ毎にさらに分けたリストを取得します。
                List<List<Format>> splittedFormats = splitGroupByHeight(group);

                if (sequence || 1 < splittedFormats.size()) {
                    // 連番を含む場合または 高さを考慮したリストの数が1より大きい場合
                    // グループ内でのページ番号を求めます。
                    int offset = page - pageCount;

                    // The offset is the page number within the group, which getPrintCommand(List,
                    // int, Calendar) uses for the sequence and page fields.
                    value = getPrintCommand(group, offset, printDateTime);
                } else {
                    // An unpaged group is rendered with page 0 whatever page was asked for.
                    value = getPrintCommand(group, 0, printDateTime);
                }
                break; // for
            }

            // 次のグループへ行く前に 現在のグループの印字コマンドのページ数を加算します。
            pageCount += count2;
        }

        // Stays null when the page is past the total page count or there are no groups.
        return value;
    }

    /**
     * この帳票コマンドビルダーが持つ帳票について、連番やクエリ、出力日時などのフィールド値を考慮した印字コマンドを作成します。
     *
     * @param page 印字対象ページです。1オリジンです。ページ数を持たない場合は0です。
     * @return 指定されたページの印字コマンドのリストを返します。
     * @throws IOException フィールド値にバイナリーデータを設定していた場合にI/O例外が発生します。
     * @throws FieldValueException フィールド値へ印刷データの設定漏れがある場合に例外が発生します。
     */
    protected List<byte[]> getPrintCommand(List<Format> group, int page, Calendar printDateTime) throws FieldValueException, IOException {
        // Renders one page of a group with the same sublist and chunk-joining steps as the
        // all-pages builder, but for a page given by the caller.
        List<byte[]> value = new ArrayList<byte[]>(); // 戻り値

        // グループを高さ毎にさらに分けたリストを取得します。
        List<List<Format>> splittedFormats = splitGroupByHeight(group);

        // 高さで分割したリストの数です。
        int formatCount = splittedFormats.size();
        for (int formatIndex = 0; formatIndex < formatCount; formatIndex++) {
            List<Format> splittedFormat = splittedFormats.get(formatIndex);

            // このリストの高さを計算します。
            int verticalSheetSize = 0;
            for (Format f : splittedFormat) {
                int height = f.getHeight();
                verticalSheetSize += height;
            }

            // 縦方向の帳票原点です。
            int verticalFormatOrigin = 0;

            // 先頭と最後の帳票の間で分断されたコマンドを結合するために使用します。
            ByteArrayOutputStream workbaos = new ByteArrayOutputStream();

            int formatCountInFormat = splittedFormat.size();
            for (int format_i = 0; format_i < formatCountInFormat; format_i++) {
                // この帳票について
                Format format = splittedFormat.get(format_i);
                //    先頭の帳票であれば header == true
                boolean header;
                if (format_i == 0) {
                    header = true;
                } else {
                    header = false;
                }

                //    最後の帳票であれば footer == true
                boolean footer;
                if (format_i == formatCountInFormat - 1) {
                    footer = true;
                } else {
                    footer = false;
                }

                // 日時をセットします。
                format.setCurrentDateTime(printDateTime);

                try {
                    // ページ指定があり最後のリストの場合だけ、引数の「pageCount」に値を設定する
                    int pageCount = 0;
                    // The page count goes only to the last height sublist, and only when a page is
                    // given; page 0 means unpaged, so every format gets 0.
                    if (page != 0 && formatIndex >= formatCount - 1) {
                        // The quantity is read again from the group's last format for each format
                        // of the last sublist.
                        Format lastFormat = group.get(group.size() - 1);
                        pageCount = getPrintQuantity(lastFormat);
                    }

                    // この帳票に含まれるすべての項目について出力結果を取得します。
                    List<byte[]> list = getPrintCommand(format, page, pageCount, header, footer, verticalSheetSize, verticalFormatOrigin);

                    int count = list.size();

                    // Joins the chunks that span the header and footer formats of a sublist, the
                    // same way as in the all-pages builder.
                    if (header && !footer && 0 < count) {
                        // 先頭の帳票で、最後の帳票ではなく、
                        // 出力結果が存在する場合

                        // 最後以外のコマンドを追加します。
                        for (int i2 = 0; i2 < count - 1; i2++) {
                            value.add(list.get(i2));
                        }

                        // 最後のバイナリデータを保管します。
                        byte[] result = list.get(count - 1);
                        workbaos.write(result); // 最後のバイト配列を結合します。
                    } else if (!header && footer && 0 < count) {
                        // 先頭の帳票ではなく、最後の帳票で、
                        // 出力結果が存在する場合

                        // 先頭のコマンドを未送信のバイナリデータに結合して、
                        // 未送信のバイナリデータを追加します。
                        byte[] result = list.get(0);
                        workbaos.write(result); // result を結合

                        //  未送信のバイナリデータ
                        byte[] b = workbaos.toByteArray();
                        value.add(b);

                        // 先頭のコマンド以外を追加します。
                        for (int i2 = 1; i2 < count; i2++) {
                            value.add(list.get(i2));
                        }
                    } else if (header && footer) {
                        // 先頭かつ最後の帳票の場合

                        // コマンドは分断されません。すべて追加します。
                        value.addAll(list);
                    } else {
                        // 先頭～最後の間の帳票、または出力結果が存在しない場合

                        // すべて未送信のバイナリデータに結合します。
                        for (int i2 = 0; i2 < count; i2++) {
                            byte[] result = list.get(i2);
                            workbaos.write(result);
                        }
                    }
                } finally {
                    // 日時を戻しておきます。
                    format.setCurrentDateTime(null);
                }

                // このフォーマットの高さを、次のフォーマットの原点に加算します。
                int formatHeight = format.getHeight();
                verticalFormatOrigin += formatHeight;
            }
        }

        return value;
    }

    /* 引数で指定された帳票について、連番やクエリ、出力日時などのフィールド値を考慮した印字コマンドを作成します。
     */
    protected List<byte[]> getPrintCommand(Format format, int page, int pageCount, boolean header, boolean footer, int verticalSheetSize, int verticalFormatOrigin) throws FieldValueException {
        // Returns a list of chunks. Each chunk that a "Z" command closes runs from the bytes after
        // the previous chunk up to and including that ESC Z.
        List<byte[]> value = null; // 戻り値

        List<FormatItem> items = format.getItems();
        // A format with no item list gives null, not an empty list.
        if (items == null) {
            value = null;
        } else {
            value = new ArrayList<byte[]>();
            // Becomes true after an "A" command, so that a later "Z" knows it closes a block
            // opened in this format.
            boolean startBlock = false; // ブロック開始しているか否か

            // この項目のバイナリーデータ（テキストも含む）
            //   Aコマンドから Zコマンドまでをまとめておくために使用します。
            ByteArrayOutputStream workbaos = new ByteArrayOutputStream();

            int count = items.size();
            for (int i = 0; i < count; i++) {
                // 帳票に配置されるすべての項目について順番に実行します。
                FormatItem item = items.get(i);
                byte[] result; // この項目の結果

                // Command and FormatSettings items are both expanded into an array of Command
                // objects, so one loop handles their output.
                if ((item instanceof Command) || (item instanceof FormatSettings)) {
                    Command[] commands;
                    if (item instanceof Command) {
                        FormatItem nextItem;
                        if (i + 1 < count) {
                            nextItem = items.get(i + 1);
                        } else {
                            nextItem = null;
                        }

                        // In a variable-size format, a command item followed by a
                        // VariableSizeCommand is replaced by that next item's commands, after the
                        // current sheet size and origin are set on it.
                        if (format.isVariableSize() && (nextItem instanceof VariableSizeCommand)) {
                            VariableSizeCommand nextCommand = (VariableSizeCommand) nextItem;
                            nextCommand.setVerticalSheetSize(verticalSheetSize);
                            nextCommand.setVerticalOrigin(verticalFormatOrigin);
                            commands = nextCommand.getCommands();
                        } else {
                            // 通常のコマンド出力を行います。
                            commands = new Command[1];
                            commands[0] = (Command) item;
                        }
                    } else if (item instanceof FormatSettings) {
                        FormatSettings item2 = (FormatSettings) item;
                        // Format settings produce commands that depend on the page and page count,
                        // for example to carry the count only on the last sublist.
                        commands = item2.getCommands(page, pageCount);
                    } else {
                        commands = new Command[0];
                    }

                    for (Command command : commands) {
                        // 帳票設定、またはコマンドである場合、
                        // コマンドに対して印字生成を行います。
                        CommandType type = command.getType();
                        // HEADER commands are written only in the sublist's first format and
                        // FOOTER commands only in its last.
                        boolean isOutputCommandType = isOutputCommandType(type, header, footer);

                        // 印字有効指定がない場合など出力されないことがあります。
                        boolean isPrintable = command.isPrintable();

                        if (isOutputCommandType && isPrintable) {
                            // Each command is written as an ESC byte (27) followed by the command
                            // string encoded in the format's charset.
                            String s = command.getCommand(); // コマンド文字列を取得します。

                            // ESC(0x1b)
                            workbaos.write(27);

                            try {
                                // A charset error is rethrown as FieldValueException, with the
                                // format's encoding name inserted into the message.
                                Charset charset = format.getCharset();
                                Encoding encoding = new Encoding(charset);
                                // コマンド文字列をbyteデータへ変換する。
                                byte[] bytes = encoding.encode(s);
                                workbaos.write(bytes, 0, bytes.length);
                            } catch (IllegalCharsetNameException ex) {
                                ex.printStackTrace();
                                String message = ExceptionMessages.getFieldValueEncodingNotSupportedString();
                                String encodingName = format.getEncodingName();
                                message = String.format(message, encodingName);
                                throw new FieldValueException(message, ex);
                            } catch (UnsupportedCharsetException ex) {
                                ex.printStackTrace();
                                String message = ExceptionMessages.getFieldValueEncodingNotSupportedString();
                                String encodingName = format.getEncodingName();
                                message = String.format(message, encodingName);
                                throw new FieldValueException(message, ex);
                            }

                            // A chunk is closed on "Z" when a block was opened in this format, or
                            // when this is a footer format that is not also the header. In that
                            // second case the "A" came from an earlier format whose bytes are held
                            // in the caller's workbaos.
                            if (s.equals("A")) {
                                startBlock = true; // ブロック開始します。
                            } else if ((startBlock || (!header && footer)) && s.equals("Z")) {
                                // ブロック開始以降または最後の帳票での Z コマンド

                                // ブロック完了
                                if (0 < workbaos.size()) {
                                    // 書き込みがあれば結果に追加します。
                                    result = workbaos.toByteArray();
                                    // The chunk includes any text, binary or field bytes buffered
                                    // before the ESC A, not only the block itself.
                                    value.add(result);
                                    // The buffer is reset so that the next block starts empty.
                                    workbaos.reset();
                                }
                                startBlock = false; // ブロック解除します。
                            }
                        }
                    }
                } else if (item instanceof TextData) {
                    // テキストを保管します。
                    TextData textData = (TextData) item;

                    CommandType type = textData.getType();
                    boolean isOutputCommandType = isOutputCommandType(type, header, footer);

                    // 印字有効指定がない場合など出力されないことがあります。
                    boolean isPrintable = textData.isPrintable();

                    if (isOutputCommandType && isPrintable) {
                        // Text is passed through FormatItem.toPrintString for the format's charset
                        // and then encoded, with no ESC prefix.
                        String s = textData.getTextData();
                        Charset charset = format.getCharset();
                        s = FormatItem.toPrintString(s, charset, true);

                        Encoding encoding = new Encoding(charset);
                        byte[] bytes = encoding.encode(s);

                        workbaos.write(bytes, 0, bytes.length);
                    }
                } else if (item instanceof BinaryData) {
                    // バイナリーデータを保管します。
                    BinaryData binaryData = (BinaryData) item;

                    CommandType type = binaryData.getType();
                    boolean isOutputCommandType = isOutputCommandType(type, header, footer);

                    // 印字有効指定がない場合など出力されないことがあります。
                    boolean isPrintable = binaryData.isPrintable();

                    if (isOutputCommandType && isPrintable) {
                        // Binary data is written as raw bytes. ByteArrayOutputStream declares
                        // IOException, which is wrapped in FieldValueException.
                        byte[] bytes = binaryData.getBinaryData();

                        try {
                            workbaos.write(bytes);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            throw new FieldValueException(ex);
                        }
                    }
                } else if (item instanceof FieldValue) {
                    // フィールド値を保管します。
                    FieldValue field = (FieldValue) item;

                    // 数量のフィールド値はフッターとして、それ以外は常に出力します。
                    CommandType defaultCommandType;
                    // A quantity text field counts as FOOTER, so it is written only in the
                    // sublist's last format; every other field counts as PRINT and is always
                    // written.
                    if (field instanceof TextFieldValue) {
                        TextFieldValue textFieldValue = (TextFieldValue) field;
                        if (textFieldValue.isQuantity() == true) {
                            defaultCommandType = CommandType.FOOTER;
                        } else {
                            defaultCommandType = CommandType.PRINT;
                        }
                    } else {
                        defaultCommandType = CommandType.PRINT;
                    }

                    CommandType type = defaultCommandType;
                    boolean isOutputCommandType = isOutputCommandType(type, header, footer);

                    // 印字有効指定がない場合など出力されないことがあります。
                    boolean isPrintable = field.isPrintable();

                    if (isOutputCommandType && isPrintable) {
                        FieldValue fieldValue = (FieldValue) item;
                        // The field builds its bytes for the current page, so sequence fields can
                        // differ from page to page.
                        byte[] bytes = fieldValue.getPrintCommand(page);

                        if (bytes == null) {
                            // A null result means the field has no value, which stops the whole
                            // build with FieldValueException.
                            String message = ExceptionMessages.getFieldValueNotSetString();
                            throw new FieldValueException(message);
                        } else {
                            try {
                                workbaos.write(bytes);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                throw new FieldValueException(ex);
                            }
                        }
                    }
                }
            }

            // Bytes left after the last "Z" are added to the end of the last chunk rather than
            // kept as a new one. Example: chunks [c1] and leftover L give [c1+L]; no chunks and
            // leftover L give [L].
            if (0 < workbaos.size()) {
                // 書き込みがあれば結果に追加します。

                // 作成済みのバイナリデータのリストから最後に追加されたバイナリデータを取得します。
                int n = value.size(); // n : 添字範囲[0,n-1]
                byte[] result;
                if (0 < n) {
                    // リストに何かあるとき
                    // result: 最後の結果
                    result = value.get(n - 1);
                } else {
                    // リストに何もないときは空配列
                    result = new byte[0];
                }

                // workbaos: この帳票データ
                byte[] b = workbaos.toByteArray();

                // 最後の結果とこの帳票データを結合します。
                byte[] newResult = new byte[result.length + b.length];
                // The two guards skip arraycopy calls for empty sources; newResult already has the
                // combined length.
                if (0 < result.length) {
                    // コピー元のバイナリデータの長さが1以上のときコピーします。
                    System.arraycopy(result, 0, newResult, 0, result.length);
                }
                if (0 < b.length) {
                    // コピー元のバイナリデータの長さが1以上のときコピーします。
                    System.arraycopy(b, 0, newResult, result.length, b.length);
                }

                // The last chunk is removed before its joined copy is added, so the list size does
                // not change when it was not empty.
                if (0 < n) {
                    // リストに何かあるとき
                    // 最後の結果を削除します。
                    value.remove(n - 1);
                }
                // 新たな結果を追加します。
                value.add(newResult);
            }
        }

        return value;
    }

    /* このコマンドビルダーが持つ帳票を可変長にグループ分けしたリストを作成します。
     */
    protected List<List<Format>> getFormatGroups() {
        // Example: formats [F, V, V, F, V] (F fixed, V variable) give groups {F}, {V, V}, {F},
        // {V}. No group is ever empty, and the format order is kept.
        ArrayList<List<Format>> groups = new ArrayList<List<Format>>();

        // すべての帳票について、
        // 可変長帳票のグループ化を行います。
        int count = mFormats.length;
        for (int i = 0; i < count; i++) {
            Format format = mFormats[i];

            boolean isNewGroup;
            // A variable-size format starts a new group only at index 0 or after a fixed-size
            // format; otherwise it joins the previous group.
            if (format.isVariableSize()) {
                // 可変長帳票のとき

                if (0 < i) {
                    if (!mFormats[i - 1].isVariableSize()) {
                        // 前が固定長帳票
                        isNewGroup = true;
                    } else {
                        // 前が可変長帳票
                        isNewGroup = false;
                    }
                } else {
                    // 先頭の帳票
                    isNewGroup = true;
                }
            } else {
                // 固定長帳票
                isNewGroup = true;
            }

            // グループを取得します。
            List<Format> group;
            if (isNewGroup) {
                // 新しいグループのとき

                group = new ArrayList<Format>();
                groups.add(group); // 作成したグループをリストに追加します。
            } else {
                // 新しいグループを作る必要がないとき

                // 直前に作成したグループを取得します。
                group = groups.get(groups.size() - 1);
            }

            // グループに帳票を追加します。
            group.add(format);
        }

        return groups;
    }

    /* 引数のグループを、プロジェクトの最大高さを超えないように分割したリストを作成します。
     *
     * @return 引数のグループを高さで分割したリストを作成します。
     */
    protected static List<List<Format>> splitGroupByHeight(List<Format> group) {
        // Splits a group into sublists, keeping the order, so that each sublist's summed height
        // stays within the project's maximum height.
        List<List<Format>> value = new ArrayList<List<Format>>(); // 戻り値

        // The group must not be empty. The maximum height comes from the first format's project
        // finder only.
        Format firstFormat = group.get(0);
        ProjectItemFinder projectFinder = firstFormat.getProjectFinder();
        int heightTypeSize = projectFinder.getMaxHeight();

        int splittedVerticalSize = 0; // 現時点の高さが格納されます。

        // このグループに含まれる帳票数とします。
        int count = group.size();
        for (int i = 0; i < count; i++) {
            Format format = group.get(i);
            int formatHeight = format.getHeight();

            boolean isNewList;
            // The first format always opens a sublist, even if it is taller than the maximum.
            if (i == 0) {
                // 最初の帳票
                isNewList = true;
            } else if (heightTypeSize < splittedVerticalSize + formatHeight) {
                // 最大高さを超える場合、新しいリストとします。
                isNewList = true;
            } else {
                // A format that brings the sum exactly to the maximum stays in the current
                // sublist, because the test is strict. Example: maximum 100 and heights 60, 30, 50
                // give [60, 30] and [50].
                isNewList = false;
            }

            List<Format> splittedFormats;
            if (isNewList) {
                // 新しく追加したリストを取得します。
                splittedFormats = new ArrayList<Format>();
                value.add(splittedFormats);

                // 高さを初期化します。
                splittedVerticalSize = 0;
            } else {
                // 最後に追加されたリストを使用します。
                splittedFormats = value.get(value.size() - 1);
            }

            // リストに帳票を追加します。
            splittedFormats.add(format);
            // 高さを加算します。
            splittedVerticalSize += formatHeight;
        }

        return value;
    }

    /**
     * Reads the print quantity of a format from its quantity field value, or 1 when the format has
     * no quantity entry.
     */
    protected static int getPrintQuantity(Format format) throws FieldValueException {
        int value = 0; // 戻り値

        QuantityFieldEntry quantityFieldEntry = null;
        // The loop does not break, so when there are several quantity entries the last one is
        // used.
        for (FormatItem item : format.getItems()) {
            if (item instanceof QuantityFieldEntry) {
                quantityFieldEntry = (QuantityFieldEntry)item;
            }
        }

        if (quantityFieldEntry == null) {
            // 数量の項目がなければ1とします。
            value = 1;
        } else {
            int fieldIdNumber = quantityFieldEntry.getFieldIdNumber();

            FormatItemFinder formatFinder = new FormatItemFinder(format);
            ProjectItemFinder projectFinder = format.getProjectFinder();

            // A FieldValue is built only to look up the value by the entry's field id number,
            // through the format and project finders.
            FieldValue fieldValue = new FieldValue(fieldIdNumber, formatFinder, projectFinder, null);
            String qty = fieldValue.getFieldValueString();
            // A missing value becomes an empty string, so parseInt fails and the result is the
            // quantity-not-set FieldValueException.
            if (qty == null) {
                qty = "";
            }

            try {
                // Any integer is accepted as it is, including 0 and negative values.
                value = Integer.parseInt(qty);
            } catch (NumberFormatException ex) {
                String message = ExceptionMessages.getFieldValueQuantityNotSetString();
                throw new FieldValueException(message);
            }
        }

        return value;
    }

    /**
     * Returns true when any TextFieldValue in the format has the sequence flag. Other item types
     * are not checked.
     */
    protected static boolean isIncludeSequenceValue(Format format) {
        boolean sequence = false; // 連番が含まれていたらtrue

        for (FormatItem item : format.getItems()) {
            if (!(item instanceof TextFieldValue)) {
                // 連番を持つフィールド値でなければ対象外
                continue;
            }

            TextFieldValue textFieldValue = (TextFieldValue) item;
            sequence = textFieldValue.isSequenceValue();
            if (sequence) {
                break;
            }
        }

        return sequence;
    }

    /**
     * 現在出力処理中のコマンドタイプと、現在出力処理中の帳票が持つヘッダーまたはフッターが出力対象に該当するか否かから、
     * コマンドの出力可否を判断するためのヘルパーメソッドです。
     *
     * @param commandType コマンドタイプ
     * @param header ヘッダーを処理中ならtrue
     * @param footer フッターを処理中ならtrue
     * @return 出力可能なコマンドの場合、trueを返します。
     */
    private static boolean isOutputCommandType(CommandType commandType, boolean header, boolean footer) {
        boolean value; // 戻り値

        // HEADER is output only for the first format of a sublist and FOOTER only for the last.
        // Every other type is output in every format.
        switch (commandType) {
            case HEADER:
                if (header) {
                    value = true;
                } else {
                    value = false;
                }
                break;
            case FOOTER:
                if (footer) {
                    value = true;
                } else {
                    value = false;
                }
                break;
            default:
                value = true;
                break;
        }

        return value;
    }
}
