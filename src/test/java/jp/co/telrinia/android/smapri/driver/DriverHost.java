package jp.co.telrinia.android.smapri.driver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AndroidKeyStoreStandIn;

/**
 * The start: Robolectric hosts the app as Android would. It opens the launcher screen, runs the
 * PrintService it starts and serves until -Ddriver.seconds (default 600) pass.
 *
 *     mvn test -Dtest=DriverHost -Ddriver.seconds=600
 */
@RunWith(RobolectricTestRunner.class)
public class DriverHost {

    @Test
    public void serve() throws Exception {
        RunningDriver.streamLogToLogcatStandIn();
        AndroidKeyStoreStandIn.register();
        long seconds = Long.parseLong(System.getProperty("driver.seconds", "600"));
        ServiceRunner runner = new ServiceRunner();
        Robolectric.buildActivity(ControlPanelActivity.class).setup();

        long end = System.currentTimeMillis() + seconds * 1000;
        boolean announced = false;
        while (System.currentTimeMillis() < end) {
            runner.turn();
            if (!announced && runner.isRunning() && runner.service().isReady()) {
                String scheme = runner.service().isTlsEnabled() ? "https" : "http";
                System.out.println("Driver serving at " + scheme + "://localhost:" + runner.service().getListeningPort() + "/");
                announced = true;
            }
            Thread.sleep(10);
        }
        runner.stop();
    }
}
