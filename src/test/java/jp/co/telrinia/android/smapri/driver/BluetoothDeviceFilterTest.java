/*
 * Checks both cases of BluetoothDeviceFilter through the constructor that takes the flag and
 * string, so no user settings are read.
 */
package jp.co.telrinia.android.smapri.driver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDeviceFilterTest {

    private static BluetoothDevice device(String name) {
        // All devices share one address; only the name set through the shadow differs, null
        // included.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void onlyDevicesWhoseNameHoldsTheStringPassTheFilter() {
        BluetoothDeviceFilter filter = new BluetoothDeviceFilter(true, "LX");
        assertTrue(filter.isDisplayedDevice(device("CL4LX-01")));
        assertFalse(filter.isDisplayedDevice(device("Headset")));
        // A device with no name fails an enabled filter, whatever the filter string is.
        assertFalse(filter.isDisplayedDevice(device(null)));
        assertTrue(new BluetoothDeviceFilter(false, "LX").isDisplayedDevice(device("Headset")));
    }
}
