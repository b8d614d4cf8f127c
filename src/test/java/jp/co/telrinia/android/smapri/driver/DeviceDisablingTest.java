/*
 * Starts the driver with a LAN printer set to a port that nothing listens on, and checks that the
 * failed status request is followed by Wi-Fi being switched off.
 */
package jp.co.telrinia.android.smapri.driver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceDisablingTest extends RunningDriver {

    @Override
    protected void beforeStart(SharedPreferences.Editor settings) {
        int closedPort;
        // Binding port 0 gets a free port, and try-with-resources closes the socket at once, so
        // connections to that port are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        settings.putBoolean("lan_printer_enabled", true).putString("ip_address", "127.0.0.1")
            .putString("tcp_port", Integer.toString(closedPort)).putString("printer_type", "status3")
            .putString("automatic_disable_device_wait_time", "0");
    }

    @Test
    public void wifiIsTurnedOffAfterAFailedLanConnection() throws Exception {
        WifiManager wifi = (WifiManager) service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        assertTrue(wifi.isWifiEnabled());
        assertTrue(get("/Printer/Status").contains("<result>NG</result>"));
        whileLooping(() -> {
            long end = System.currentTimeMillis() + 15000;
            // Polls every 50 ms for up to 15000 ms, that is 15 seconds, and stops as soon as Wi-Fi
            // is off.
            while (wifi.isWifiEnabled() && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            return null;
        });
        assertFalse(wifi.isWifiEnabled());
    }
}
