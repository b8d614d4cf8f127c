/*
 * Connects to a printer on the calling thread by giving that thread its own looper, posting one
 * connection task to it, and blocking in the loop until the task quits it. The task checks that
 * the radio the printer needs is present and on, enabling it if allowed, and for secure Bluetooth
 * without a PIN also checks that the printer is already bonded. It then reports connecting,
 * connects, and reports connected. On a failed connect it schedules each available radio to be
 * turned off later. Any exception is stored rather than thrown, so the caller reads getException
 * after run returns.
 */
package jp.co.telrinia.android.smapri.driver.printer;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import jp.co.telrinia.android.printer.BluetoothPrinter;
import jp.co.telrinia.android.printer.Printer;
import jp.co.telrinia.android.printer.TcpPrinter;
import jp.co.telrinia.android.smapri.driver.AppLog;
import jp.co.telrinia.android.smapri.driver.handler.BluetoothBondCreationController;

/**
 * Runnable to establish the connection to the printer.
 */
public class RunnablePrinterConnection implements Runnable {

    private Context mContext;
    private Printer mPrinter;
    private BluetoothEnabler mBluetoothEnabler;
    private WifiEnabler mWifiEnabler;
    private boolean mAutomaticEnableDevice;
    private boolean mWifiAutomaticEnabling;
    /**
     * Delay in seconds before radios are turned off after a failed connect; a negative value
     * schedules no disabling.
     */
    private int mAutomaticDisableDeviceWaitTime;
    /**
     * When non-null, the bonded-device check is skipped and a pairing receiver answers pairing
     * requests with this PIN during the connect.
     */
    private String mBluetoothAutoBondingPinCode;
    private PrinterConnectionCallback mCallback;
    /**
     * Written by the posted task and meant to be read after run returns; null means the connection
     * succeeded.
     */
    private Exception mException;

    /**
     * A null bluetoothEnabler is treated as Bluetooth being unsupported, and a null wifiEnabler as
     * Wi-Fi being unsupported when automatic Wi-Fi enabling is on.
     */
    public RunnablePrinterConnection(Context context, Printer printer, BluetoothEnabler bluetoothEnabler, WifiEnabler wifiEnabler, boolean automaticEnableDevice, boolean wifiAutomaticEnabling, int automaticDisableDeviceWaitTime, String bluetoothAutoBondingPinCode, PrinterConnectionCallback callback) {
        mContext = context;
        mPrinter = printer;
        mBluetoothEnabler = bluetoothEnabler;
        mWifiEnabler = wifiEnabler;
        mAutomaticEnableDevice = automaticEnableDevice;
        mWifiAutomaticEnabling = wifiAutomaticEnabling;
        mAutomaticDisableDeviceWaitTime = automaticDisableDeviceWaitTime;
        mBluetoothAutoBondingPinCode = bluetoothAutoBondingPinCode;
        mCallback = callback;
        mException = null;
    }

    /**
     * Looper.prepare throws if the thread already has a looper, so this must run on a thread
     * without one; the call returns only once the posted task has quit the loop.
     */
    @Override
    public void run() {
        // Run connecting process on the looper thread.
        Runnable runnableConnect = new Runnable() {

            @Override
            public void run() {
                // Cleared so a later run on the same instance does not report an earlier failure.
                mException = null;

                // Every check below reports failure by throwing, and the outer catch turns that
                // into mException, so execution still reaches the looper quit on every path and
                // run cannot hang.
                try {

                    // For bluetooth printer.
                    if (mPrinter instanceof BluetoothPrinter) {
                        BluetoothPrinter bluetoothPrinter = (BluetoothPrinter) mPrinter;

                        // Cancel connecting process if bluetooth is unsupported.
                        if (mBluetoothEnabler == null) {
                            // Without an enabler nothing can be checked or enabled, so the attempt
                            // ends with the connection state closed.
                            AppLog.e("Failed to connect the printer because the bluetooth adapter is unsupported.");
                            String message = PrinterConnectionException.getCauseMessage(mContext, PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_BLUETOOTH_UNSUPPORTED);
                            throw new PrinterConnectionException(PrinterConnection.CONNECTION_STATE_ENUM.STATE_CLOSED, PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_BLUETOOTH_UNSUPPORTED, message);
                        }

                        // Check if Bluetooth is enabled.
                        if (!mBluetoothEnabler.isEnabled()) {

                            // Cancel connecting process if the function to automatically
                            // enabling bluetooth is OFF.
                            if (!mAutomaticEnableDevice) {
                                // Bluetooth is off and may not be switched on, so the attempt ends
                                // with the connection state closed.
                                AppLog.e("Failed to connect the printer because bluetooth is not enabled.");
                                String message = PrinterConnectionException.getCauseMessage(mContext, PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_BLUETOOTH_NOT_ENABLED);
                                throw new PrinterConnectionException(PrinterConnection.CONNECTION_STATE_ENUM.STATE_CLOSED, PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_BLUETOOTH_NOT_ENABLED, message);
                            }

                            // Cancel connecting process if failed to enable bluetooth.
                            if (!mBluetoothEnabler.enable(10000)) {
                                // enable returns false when Bluetooth could not be turned on
                                // within the 10000 timeout.
                                String message = PrinterConnectionException.getCauseMessage(mContext, PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_FAILED_TO_ENABLE_BLUETOOTH);
                                throw new PrinterConnectionException(PrinterConnection.CONNECTION_STATE_ENUM.STATE_CLOSED, PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_FAILED_TO_ENABLE_BLUETOOTH, message);
                            }
                        }

                        // Check if target bluetooth device is bonded device,
                        // unless the connection is insecure or auto bonding is used.
                        // (Bluetooth device pairing is not performed here)
                        if (!bluetoothPrinter.isInsecureConnection() && mBluetoothAutoBondingPinCode == null) {
                            // Check if the device is bonded device.
                            boolean isBonded = false;
                            // Matched by exact string equality against each bonded device address;
                            // the loop stops at the first match.
                            String address = bluetoothPrinter.getAddress();
                            for (BluetoothDevice bluetoothDevice : mBluetoothEnabler.getBondedDevices()) {
                                if (address.equals(bluetoothDevice.getAddress())) {
                                    isBonded = true;
                                    break;
                                }
                            }
                            // Cancel connecting process if the printer device hasn't been bonded yet.
                            if (!isBonded) {
                                // Pairing is not attempted here, so an unbonded printer fails
                                // before any connect.
                                AppLog.e("Failed to connect the printer because the bluetooth device is not bonded.");
                                String message = PrinterConnectionException.getCauseMessage(mContext, PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_TARGET_BLUETOOTH_DEVICE_NOT_BONDED);
                                throw new PrinterConnectionException(PrinterConnection.CONNECTION_STATE_ENUM.STATE_CLOSED, PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_TARGET_BLUETOOTH_DEVICE_NOT_BONDED, message);
                            }
                        }

                    }
                    // For tcp printer.
                    else if (mPrinter instanceof TcpPrinter && mWifiAutomaticEnabling) {

                        // Cancel connecting process if Wi-Fi is unsupported.
                        if (mWifiEnabler == null) {
                            // Reached only when automatic Wi-Fi enabling is on; with it off, a TCP
                            // printer goes straight to the connect with no Wi-Fi checks.
                            AppLog.e("Failed to connect the printer because the wi-fi manager is unsupported.");
                            String message = PrinterConnectionException.getCauseMessage(mContext, PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_WIFI_UNSUPPORTED);
                            throw new PrinterConnectionException(PrinterConnection.CONNECTION_STATE_ENUM.STATE_CLOSED, PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_WIFI_UNSUPPORTED, message);
                        }

                        // Check if WiFi is enabled.
                        if (!mWifiEnabler.isEnabled()) {

                            // Cancel connecting process if the function to automatically
                            // enabling the device is OFF.
                            if (!mAutomaticEnableDevice) {
                                AppLog.e("Failed to connect the printer because Wi-Fi is not enabled.");
                                String message = PrinterConnectionException.getCauseMessage(mContext, PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_WIFI_NOT_ENABLED);
                                throw new PrinterConnectionException(PrinterConnection.CONNECTION_STATE_ENUM.STATE_CLOSED, PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_WIFI_NOT_ENABLED, message);
                            }

                            // Cancel connecting process if failed to enable WiFi.
                            if (!mWifiEnabler.enable(10000)) {
                                // WifiEnabler.enable polls every 100 ms for up to 10000 ms until
                                // Wi-Fi is on and associated, but returns true once Wi-Fi is on
                                // even if no network connected in time.
                                String message = PrinterConnectionException.getCauseMessage(mContext, PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_FAILED_TO_ENABLE_WIFI);
                                throw new PrinterConnectionException(PrinterConnection.CONNECTION_STATE_ENUM.STATE_CLOSED, PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_FAILED_TO_ENABLE_WIFI, message);
                            }
                        }
                    }

                    // Notify state of connecting(establishing).
                    mCallback.notifyBtStatus(PrinterConnection.CONNECTION_STATE_ENUM.STATE_CONNECTING, PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_NONE, null);

                    // Initialize controller for Bluetooth bonding.
                    BluetoothBondCreationController bluetoothBondCreationController = null;
                    // The receiver is registered before connect so a pairing request raised by the
                    // connect itself can be answered with the PIN.
                    if (mPrinter instanceof BluetoothPrinter && mBluetoothAutoBondingPinCode != null) {
                        bluetoothBondCreationController = new BluetoothBondCreationController(mContext, mBluetoothAutoBondingPinCode);
                        bluetoothBondCreationController.registerBluetoothPairingRequestReceiver();
                    }

                    // This inner try exists so the finally unregisters the pairing receiver after
                    // both a successful and a failed connect.
                    try {
                        // Establish connection.
                        mPrinter.connect();

                        // Notify connection established.
                        String message = "Connected to the printer. (" + mPrinter.toString() + ")";
                        // The connecting state was reported before connect; this connected state
                        // follows only when connect returned without an IOException.
                        AppLog.i(message);
                        mCallback.notifyBtStatus(PrinterConnection.CONNECTION_STATE_ENUM.STATE_CONNECTED, PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_NONE, null);
                    } catch (IOException e) {
                        // Set timers to disable bluetooth and Wi-Fi.
                        try {
                            // The wait time is converted from seconds to milliseconds, so 5
                            // becomes a 5000 ms delay. The radio handed in for this printer is
                            // scheduled for disabling, and only on failure.
                            if (mAutomaticDisableDeviceWaitTime >= 0 && mBluetoothEnabler != null) {
                                // Each non-null enabler is scheduled here, whatever the printer
                                // type; a wait time of 0 still schedules a disable with no delay.
                                mBluetoothEnabler.asyncDisable(mAutomaticDisableDeviceWaitTime * 1000);
                            }
                            if (mAutomaticDisableDeviceWaitTime >= 0 && mWifiEnabler != null) {
                                mWifiEnabler.asyncDisable(mAutomaticDisableDeviceWaitTime * 1000);
                            }
                        } catch (Exception exc) {
                        }

                        // Throw exception if failed to connect printer.
                        String message = "Failed to connect to the printer. ("
                                + mPrinter.toString() + ")";
                        // The IOException is only logged; the exception thrown next carries the
                        // failed-to-connect cause and a message, without the IOException attached.
                        AppLog.e(message, e);
                        message = PrinterConnectionException.getCauseMessage(mContext, PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_FAILED_TO_CONNECT);
                        throw new PrinterConnectionException(PrinterConnection.CONNECTION_STATE_ENUM.STATE_CLOSED, PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_FAILED_TO_CONNECT, message);
                    } finally {
                        // Unregister controller for Bluetooth bonding.
                        if (bluetoothBondCreationController != null) bluetoothBondCreationController.unregisterBluetoothPairingRequestReceiver();
                    }

                } catch (Exception e) {
                    // PrinterConnectionException from the checks and any runtime exception from
                    // connect or the callback end up here alike.
                    mException = e;
                }

                // Quit looper thread.
                Looper looper = Looper.myLooper();
                // Quitting this thread's looper is what lets Looper.loop in run return; without it
                // the calling thread would block forever.
                if (looper != null) looper.quit();
            }
        };

        // Initialize looper.(Ready to run on looper thread)
        Looper.prepare();

        // Initialize handler.
        Handler handler = new Handler();

        // Run on looper thread.
        handler.post(runnableConnect);

        // Blocks until the posted task quits the looper, by which time mException already holds
        // the outcome.
        Looper.loop();
    }

    /**
     * Meaningful only after run has returned; null means connected, otherwise the stored exception
     * explains the failure.
     */
    public Exception getException() {
        return mException;
    }

}
