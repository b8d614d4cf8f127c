package jp.co.telrinia.android.smapri.driver;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrinterStatusMessageTest extends RunningDriver {
    @Override
    protected String protocol() {
        return "status4";
    }

    @Test
    public void stoppedPrinterStatusNamesEachCondition() throws Exception {
        setPort();
        printer.setStatusCode('4');
        String status = get("/Printer/Status");
        assertTrue(status, status.contains("<message>Offline:Stop&amp;No error</message>"));
    }
}
