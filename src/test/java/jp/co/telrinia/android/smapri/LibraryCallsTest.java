/*
 * Exercises Print against a printer served on a local port, and SQLiteLog against the Robolectric
 * application's database. Each test gets a freshly started printer on its own thread, which is
 * closed afterwards. Layout files are written into a temporary folder that JUnit deletes.
 */
package jp.co.telrinia.android.smapri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import jp.co.telrinia.android.printer.PrinterProtocolType;
import jp.co.telrinia.android.printer.TcpPrinter;
import jp.co.telrinia.android.smapri.data.db.adapters.LogsHistoryAdapter;
import jp.co.telrinia.android.smapri.data.db.models.LogsHistoryModel;
import jp.co.telrinia.smapri.Format;
import jp.co.telrinia.smapri.FormatArchive;
import jp.co.telrinia.smapri.LayoutArchives;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private PrinterStandIn printer;

    @Before
    public void startPrinter() throws Exception {
        printer = new PrinterStandIn(0, "status3");
        // Runs on its own thread so that it can accept the connection while the test blocks in
        // printFormat.
        new Thread(printer).start();
    }

    @After
    public void stopPrinter() throws Exception {
        printer.close();
    }

    /**
     * Writes a layout archive, extracts it and takes format 1, entering the name and three fixed
     * values; "42" is the value later expected in the sent command.
     */
    private Format label(String name) throws Exception {
        File archive = LayoutArchives.write(folder.newFolder(), LayoutArchives.FORMAT);
        Format format = FormatArchive.extract(archive, folder.newFolder()).getFormatByIdNumber(1);
        format.setInputFieldEntryValues(Arrays.asList(name, "42", "1", "1"));
        return format;
    }

    @Test
    public void printSendsAFormatAndRefusesASecondWhilePrinting() throws Exception {
        Print print = new Print(new TcpPrinter("127.0.0.1", printer.getPort(), PrinterProtocolType.STATUS_3, false));
        print.printFormat(label("SYNC"), false);
        // Reached only after the call returns, so the synchronous form has finished sending by
        // then.
        assertTrue(printer.getReceived().contains("<05>"));
        assertTrue(printer.getReceived().stream().anyMatch(r -> r.contains("<ESC>H0100SYNC<ESC>B00000042")));

        CountDownLatch printed = new CountDownLatch(1);
        print.printFormat(label("ASYNC"), false, new OnPrintListener() {
            public void onPrint() { printed.countDown(); }
            public void onException(Exception e) { }
        });
        // Polls every millisecond until isPrinting reports true or the listener has already fired.
        while (!print.isPrinting() && printed.getCount() > 0) {
            Thread.sleep(1);
        }
        try {
            // Must throw PrintInProgressException while the first print runs; reaching fail()
            // means the second print was accepted.
            print.printFormat(label("SECOND"), false);
            fail();
        } catch (PrintInProgressException expected) {
        }
        // Allows up to 20000 ms, that is 20 seconds, for the listener to fire.
        long end = System.currentTimeMillis() + 20000;
        while (printed.getCount() > 0 && System.currentTimeMillis() < end) {
            // Idles the main Looper on each turn, so work posted to it under Robolectric's control
            // can run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(0, printed.getCount());
        assertTrue(printer.getReceived().stream().anyMatch(r -> r.contains("ASYNC")));
        // The refused format never reaches the printer.
        assertFalse(printer.getReceived().stream().anyMatch(r -> r.contains("SECOND")));
    }

    @Test
    public void sqliteLogKeepsEntriesAndPurgesOldOnes() {
        SQLiteLog.iSqlite("first", context);
        SQLiteLog.wSqlite("second", context);
        SQLiteLog.eSqlite("third", context);
        // 0 returns all three entries; 2, below, returns only the last two, oldest first.
        List<String> all = SQLiteLog.getLogsSqlite(context, 0);
        assertEquals(3, all.size());
        // Each entry is a header with the level after a space, ending in ']', then a newline
        // before the message.
        assertTrue(all.get(1).contains(" W/") && all.get(1).endsWith("]\nsecond"));
        List<String> last = SQLiteLog.getLogsSqlite(context, 2);
        assertEquals(2, last.size());
        assertTrue(last.get(1).endsWith("third"));

        LogsHistoryAdapter adapter = new LogsHistoryAdapter(context).open();
        adapter.insertOneDownloadHistoryRecord(new LogsHistoryModel("tag", "I",
            System.currentTimeMillis() - 10L * 24 * 60 * 60 * 1000, "1", "1", "ten days old"));
        adapter.close();
        // Afterwards the ten-day-old row is gone, while the entries just written stay.
        SQLiteLog.CheckDeleteHistory(context, 7, 5);
        List<String> kept = SQLiteLog.getLogsSqlite(context, 0);
        assertTrue(kept.stream().noneMatch(entry -> entry.contains("ten days old")));
        assertTrue(kept.stream().anyMatch(entry -> entry.contains("first")));
    }
}
