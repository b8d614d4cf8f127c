package jp.co.telrinia.android.smapri.driver.printer;

import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.telrinia.android.smapri.driver.AppLog;

/**
 * Helper class to enable/disable Wi-Fi for the function of communication
 * with printers.
 */
public class WifiEnabler {

    /**
     * Every public method is synchronized on this instance, including the disable() run by the
     * timer task. A scheduled disable therefore never overlaps enable() or disable().
     */
    private Timer mDisablingTimer;
    private WifiManager mWifiManager;
    private PrinterConnectionCallback mCallback;

    public WifiEnabler(WifiManager wifiManager, PrinterConnectionCallback callback) {
        mWifiManager = wifiManager;
        mCallback = callback;
        mDisablingTimer = null;
    }

    /**
     * Returns true if Wi-Fi is enabled, false otherwise
     *
     * @return If Wi-Fi is enabled.
     */
    public synchronized boolean isEnabled() {
        return mWifiManager.isWifiEnabled();
    }

    /**
     * Enables Wi-Fi.
     *
     * @param timeout Timeout for enabling Wi-Fi.
     * @return If succeed to enable Wi-Fi.
     */
    public synchronized boolean enable(int timeout) {
        // Cancels any pending delayed disable, so that a scheduled timer cannot turn Wi-Fi off
        // again after it is enabled here.
        cancelAsyncDisabling();

        // Initialize return value.
        boolean enabled = true;

        // Check if Wi-Fi is enabled or disabled.
        if (!mWifiManager.isWifiEnabled()) {

            // Initialize flag.
            final int INTERVAL_NANO_SECONDS = 100000000;
            // Converts milliseconds to nanoseconds in long arithmetic: 10000 ms becomes
            // 10,000,000,000 ns, which would overflow an int. A timeout of zero or less skips the
            // wait loop, and the result depends only on the first check.
            long timer_time = timeout * 1000000L, interval_time = timer_time;
            boolean finished_enabling = false;
            boolean network_connected = false;

            // Run enabling Wi-Fi.
            AppLog.i("Enabling Wi-Fi...");
            mCallback.notifyBtStatus(PrinterConnection.CONNECTION_STATE_ENUM.STATE_ENABLING_WIFI, PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_NONE, null);
            if (!mWifiManager.setWifiEnabled(true)) {

                // When Wi-Fi had failed to turn on, returns false.
                enabled = false;
                AppLog.e("Failed to enable Wi-Fi.");
            } else {

                // Loop for waiting Wi-Fi to be turned on and connected to a network.
                long start_time, current_time = 0;
                start_time = System.nanoTime();
                finished_enabling = mWifiManager.isWifiEnabled();
                // Keeps polling until Wi-Fi is on and associated with a network, or the timeout
                // runs out. Success below needs only Wi-Fi on, so an unconnected network costs the
                // full timeout but still returns true.
                while ((!finished_enabling || !network_connected) && interval_time > 0) {
                    try {
                        // Remained timeout time.
                        current_time = System.nanoTime() - start_time;
                        interval_time = timer_time - current_time;
                        // Waiting interval.
                        int sleep_time = (int) (Math.min(INTERVAL_NANO_SECONDS, interval_time) / 1000000L);
                        if (sleep_time > 0) Thread.sleep(sleep_time);
                    } catch (InterruptedException e) {
                    }
                    finished_enabling = mWifiManager.isWifiEnabled();
                    // Connection info is queried only while Wi-Fi is on.
                    WifiInfo wifiInfo = finished_enabling ? mWifiManager.getConnectionInfo() : null;
                    if (wifiInfo == null) {
                        network_connected = false;
                    } else {
                        SupplicantState supplicantState = wifiInfo.getSupplicantState();
                        network_connected = WifiInfo.getDetailedStateOf(supplicantState) == NetworkInfo.DetailedState.CONNECTED;
                    }
                }
                // When Wi-Fi had turned on, returns true.
                if (finished_enabling) {
                    AppLog.i("Wi-Fi was enabled.");
                }
                // Wi-Fi didn't turn on in time.
                else {
                    // The timeout is reported in milliseconds, as passed in.
                    String message = String.format("Wi-Fi was not enabled in %d[ms].", timeout);
                    enabled = false;
                    AppLog.e(message);
                }
            }
            if (enabled) {
                mCallback.notifyBtStatus(PrinterConnection.CONNECTION_STATE_ENUM.STATE_ENABLED_WIFI, PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_NONE, null);
            } else {
                mCallback.notifyBtStatus(PrinterConnection.CONNECTION_STATE_ENUM.STATE_CLOSED, PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_FAILED_TO_ENABLE_WIFI, null);
            }
        } else {
            // No status callback is sent when nothing changes.
            AppLog.i("Wi-Fi already enabled.");
        }

        return enabled;
    }

    /**
     * Disables Wi-Fi.
     *
     * @param timeout Timeout for disabling Wi-Fi.
     * @return If succeed to disable Wi-Fi.
     */
    public synchronized boolean disable(int timeout) {
        // The timer task also calls this method. Cancelling the timer from inside its own task
        // lets the running task finish and only discards the timer.
        cancelAsyncDisabling();

        // Initialize return value.
        boolean disabled = true;

        // Check if Wi-Fi is enabled or disabled.
        if (mWifiManager.isWifiEnabled()) {

            // Initialize flag.
            final int INTERVAL_NANO_SECONDS = 100000000;
            long timer_time = timeout * 1000000L, interval_time = timer_time;
            boolean finished_disabling = false;

            // Run disabling Wi-Fi.
            AppLog.i("Disabling Wi-Fi...");
            mCallback.notifyBtStatus(PrinterConnection.CONNECTION_STATE_ENUM.STATE_DISABLING_WIFI, PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_NONE, null);
            if (!mWifiManager.setWifiEnabled(false)) {

                // When Wi-Fi had failed to turn off, returns false.
                disabled = false;
                AppLog.e("Failed to disable Wi-Fi.");
            } else {
                // Loop for waiting Wi-Fi to be turned off.
                long start_time, current_time = 0;
                start_time = System.nanoTime();
                finished_disabling = !mWifiManager.isWifiEnabled();
                // Same polling as in enable(): 100 ms steps until Wi-Fi is off or the timeout runs
                // out.
                while (!finished_disabling && interval_time > 0) {
                    try {
                        // Remained timeout time.
                        current_time = System.nanoTime() - start_time;
                        interval_time = timer_time - current_time;
                        // Waiting interval.
                        int sleep_time = (int) (Math.min(INTERVAL_NANO_SECONDS, interval_time) / 1000000L);
                        if (sleep_time > 0) Thread.sleep(sleep_time);
                    } catch (InterruptedException e) {
                    }
                    finished_disabling = !mWifiManager.isWifiEnabled();
                }
                // When Wi-Fi had turned off, returns true.
                if (finished_disabling) {
                    AppLog.i("Wi-Fi was disabled.");
                }
                // Wi-Fi didn't turn off in time.
                else {
                    String message = String.format("Wi-Fi was not disabled in %d[ms].", timeout);
                    disabled = false;
                    AppLog.e(message);
                }
            }
            if (disabled) {
                mCallback.notifyBtStatus(PrinterConnection.CONNECTION_STATE_ENUM.STATE_DISABLED_WIFI, PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_NONE, null);
            } else {
                mCallback.notifyBtStatus(PrinterConnection.CONNECTION_STATE_ENUM.STATE_CLOSED, PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_FAILED_TO_DISABLE_WIFI, null);
            }
        } else {
            AppLog.i("Wi-Fi already disabled.");
        }

        return disabled;
    }

    /**
     * Disables Wi-Fi after the certain period of time.
     *
     * @param delay Waiting time to disable.
     */
    public synchronized void asyncDisable(int delay) {
        cancelAsyncDisabling();

        // Execute asynchronous Wi-Fi disabling.
        if (delay >= 0) {
            // A daemon timer thread, so a pending disable does not keep the process alive. Each
            // call creates a new timer.
            final Timer timer = new Timer(true);
            mDisablingTimer = timer;
            TimerTask deviceDisablingTask = new TimerTask() {
                @Override
                public void run() {
                    synchronized (WifiEnabler.this) {
                        // Runs only if this timer was not cancelled or replaced meanwhile.
                        if (mDisablingTimer == timer) {
                            // Gives the delayed disable 10 seconds to complete.
                            disable(10000);
                        }
                    }
                }
            };
            mDisablingTimer.schedule(deviceDisablingTask, delay);
        }
    }

    /**
     * Resets function of disabling Wi-Fi.
     *
     * @param delay Delay to disable Wi-Fi.
     */
    public synchronized void resetAsyncDiabling(int delay) {
        // Reschedules with the new delay only if a disable is still pending, and does nothing
        // otherwise.
        if (mDisablingTimer != null) {
            asyncDisable(delay);
        }
    }

    /**
     * Cancels function of disabling Wi-Fi.
     */
    public synchronized void cancelAsyncDisabling() {
        if (mDisablingTimer != null) {
            mDisablingTimer.cancel();
            mDisablingTimer = null;
        }
    }

}
