package jp.co.telrinia.android.smapri.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.AndroidKeyStoreStandIn;
import stubs.PrinterStandIn;

/** The screens that work through the running PrintService and the printer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServiceScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceRunner runner;
    private PrinterStandIn printer;

    @Before
    public void start() throws Exception {
        RunningDriver.streamLogToLogcatStandIn();
        AndroidKeyStoreStandIn.register();
        printer = new PrinterStandIn(0, "status3");
        new Thread(printer).start();
        runner = new ServiceRunner();
    }

    @After
    public void stop() throws Exception {
        runner.stop();
        printer.close();
    }

    private void startService() throws Exception {
        context.startService(new Intent(context, PrintService.class));
        runner.turn();
        runner.get("/Printer/SetPort?__device_type=tcpip&__address=127.0.0.1:" + printer.getPort() + "&__protocol=status3");
    }

    private String awaitPrinted(String text) throws Exception {
        return runner.whileTurning(() -> {
            while (true) {
                for (String received : printer.getReceived()) {
                    if (received.contains(text)) {
                        return received;
                    }
                }
                Thread.sleep(20);
            }
        });
    }

    @Test
    public void spoolerScreenPausesResumesAndDeletesJobs() throws Exception {
        startService();
        SpoolerActivity activity = Robolectric.buildActivity(SpoolerActivity.class).setup().get();
        runner.turn();
        shadowOf(activity).clickMenuItem(R.id.itemPause);
        assertTrue(runner.service().getSpooler().isPaused());

        assertTrue(runner.get("/Printer/SendCommand?__command=%5EA%5EH0100FIRST%5EQ1%5EZ").contains("<result>OK</result>"));
        assertTrue(runner.get("/Printer/SendCommand?__command=%5EA%5EH0100SECOND%5EQ1%5EZ").contains("<result>OK</result>"));
        runner.turnFor(1200);
        ListView jobs = activity.findViewById(R.id.listViewPrintJobs);
        assertEquals(2, jobs.getAdapter().getCount());

        jobs.getOnItemLongClickListener().onItemLongClick(jobs, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runner.turnFor(1200);
        assertEquals(1, jobs.getAdapter().getCount());

        shadowOf(activity).clickMenuItem(R.id.itemResume);
        awaitPrinted("SECOND");
        assertTrue(printer.getReceived().stream().noneMatch(received -> received.contains("FIRST")));

        shadowOf(activity).clickMenuItem(R.id.itemPause);
        runner.get("/Printer/SendCommand?__command=%5EA%5EH0100THIRD%5EQ1%5EZ");
        shadowOf(activity).clickMenuItem(R.id.itemDeleteAll);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runner.turnFor(1200);
        assertEquals(0, jobs.getAdapter().getCount());
    }
}
