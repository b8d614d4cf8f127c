/*
 * Keeps at most one open printer connection and runs every print, data and status exchange over
 * it. connect opens the chosen printer on a worker thread and waits for it to finish, then stores
 * the printer in mPrinter. Each later operation stops the timers, does its I/O and then restarts
 * them, so the connection closes itself after the set idle time and is polled every second for
 * loss. The connection state sits in mState under its own lock, and each change goes to the
 * callback. close may schedule the Bluetooth or Wi-Fi radio to be turned off after a wait, and the
 * next connect for that transport cancels it.
 */
package jp.co.telrinia.android.smapri.driver.printer;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.telrinia.android.printer.BluetoothPrinter;
import jp.co.telrinia.android.printer.Printer;
import jp.co.telrinia.android.printer.PrinterErrorException;
import jp.co.telrinia.android.printer.PrinterStatus;
import jp.co.telrinia.android.printer.ReadTimeoutException;
import jp.co.telrinia.android.printer.TcpPrinter;
import jp.co.telrinia.android.smapri.driver.UserDefaults;

public class PrinterConnection {

    /**
     * Guards only mState. getState takes this lock instead of the object monitor, so state can be
     * read while a synchronized method such as connect is blocked joining its worker thread.
     */
    private final Object mStateLockObject = new Object();

    private Context mContext;
    /**
     * Target used by connect() when nothing is connected; replaced by changeParameters without
     * affecting an open connection.
     */
    private Printer mDefaultPrinter;
    /**
     * The open printer, or null when closed. A non-null value means the timers are re-armed after
     * each operation.
     */
    private Printer mPrinter;
    /**
     * Null when the device has no Bluetooth adapter; every use checks for null first.
     */
    private BluetoothEnabler mBluetoothEnabler;
    /**
     * Null when no WifiManager is available; every use checks for null first.
     */
    private WifiEnabler mWifiEnabler;
    /**
     * Read and written only inside mStateLockObject.
     */
    private PrinterConnection.CONNECTION_STATE_ENUM mState;
    private boolean mAutomaticEnableDevice;
    private boolean mWifiAutomaticEnabling;
    /**
     * Seconds to wait before turning a radio off after close. A negative value turns automatic
     * disabling off. It is multiplied by 1000 before use, so 5 becomes 5000 ms.
     */
    private int mAutomaticDisableDeviceWaitTime;
    /**
     * Idle seconds before the connection is closed automatically. A negative value disables the
     * idle close, and 0 is raised to 1 second when the timer is armed.
     */
    private int mConnectionTimeout;
    /**
     * Runtime switch for the idle close that is separate from mConnectionTimeout; it starts true.
     */
    private boolean mConnectionTimeoutEnabled;
    private boolean mMultiItemSending;
    /**
     * One-shot idle-close timer, rebuilt on every reset so the countdown starts again after each
     * operation.
     */
    private Timer mConnectionTimeoutTimer = null;
    /**
     * Repeating one-second liveness check; created once per connection and kept across resets.
     */
    private Timer mConnectionCheckTimer = null;
    /**
     * A null value means Bluetooth auto bonding is off; passed unchanged to the connection worker.
     */
    private String mBluetoothAutoBondingPinCode;

    /**
     * Receives state changes from setState, except those caused by failures to disable a radio.
     */
    private PrinterConnectionCallback mCallback;

    /**
     * Opens nothing; the state starts as STATE_CLOSED. Both enablers are created once here and
     * reused for every later connection and close, and they receive the outer callback directly.
     */
    public PrinterConnection(Context context, Printer defaultPrinter, boolean isAutomaticEnableDevice,
                             boolean isWifiAutomaticEnabling, int printerAutomaticDisableDeviceWaitTime,
                             int connectionTimeout, boolean isMultiItemSending, String bluetoothAutoBondingPinCode,
                             PrinterConnectionCallback callback) {
        this.mContext = context;
        this.mDefaultPrinter = defaultPrinter;
        this.mPrinter = null;
        // getDefaultAdapter returns null on devices without Bluetooth, which leaves the Bluetooth
        // enabler unset.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            this.mBluetoothEnabler = null;
        } else {
            this.mBluetoothEnabler = new BluetoothEnabler(bluetoothAdapter, callback);
        }
        WifiManager wifiManager = (WifiManager)this.mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            this.mWifiEnabler = null;
        } else {
            this.mWifiEnabler = new WifiEnabler(wifiManager, callback);
        }
        this.mState = PrinterConnection.CONNECTION_STATE_ENUM.STATE_CLOSED;
        this.mAutomaticEnableDevice = isAutomaticEnableDevice;
        this.mWifiAutomaticEnabling = isWifiAutomaticEnabling;
        this.mAutomaticDisableDeviceWaitTime = printerAutomaticDisableDeviceWaitTime;
        this.mConnectionTimeout = connectionTimeout;
        this.mConnectionTimeoutEnabled = true;
        this.mMultiItemSending = isMultiItemSending;
        this.mBluetoothAutoBondingPinCode = bluetoothAutoBondingPinCode;
        this.mCallback = callback;
        this.mConnectionTimeoutTimer = null;
        this.mConnectionCheckTimer = null;
    }

    /**
     * Reuses the printer already connected, otherwise uses the default printer. If that printer is
     * already open, the inner connect returns at once, so calling this repeatedly only makes sure
     * a connection exists. It returns mPrinter, which after a successful open is the printer just
     * connected.
     */
    public synchronized Printer connect()
            throws PrinterConnectionException {

        Printer connectingPrinter;
        if (this.mPrinter == null) {
            connectingPrinter = this.mDefaultPrinter;
        } else {
            connectingPrinter = this.mPrinter;
        }
        this.connect(connectingPrinter);

        return this.mPrinter;
    }

    /**
     * Blocks until the connection worker finishes. On success it stores the printer and starts the
     * timers. On any failure it records the failing state through setState and throws. A second,
     * different printer cannot be opened while one is connected.
     */
    public synchronized void connect(Printer connectingPrinter)
            throws PrinterConnectionException {

        // Pending radio disabling from an earlier close is cancelled before anything else, even
        // when the method then returns early because this printer is already connected.
        if ((connectingPrinter instanceof BluetoothPrinter) && (this.mBluetoothEnabler != null)) {
            this.mBluetoothEnabler.cancelAsyncDisabling();
        }
        if ((connectingPrinter instanceof TcpPrinter) && (this.mWifiEnabler != null)) {
            this.mWifiEnabler.cancelAsyncDisabling();
        }

        // The check compares object identity, not equals. Another Printer object for the same
        // device is therefore treated as a different printer and fails below with
        // CAUSE_ALREADY_CONNECTED.
        if ((this.mPrinter != null)
                && (connectingPrinter != null)
                && (this.mPrinter == connectingPrinter)) {
            return;
        }

        String logMessage;
        logMessage = "Connecting to the printer...";
        if (connectingPrinter != null) {
            String printerString = connectingPrinter.toString();
            logMessage += " (" + printerString + ")";
        }
        jp.co.telrinia.android.smapri.driver.AppLog.i(logMessage);

        // Every failure inside passes through the catch below, so the state and callback are
        // updated once before the exception leaves.
        try {
            // Only one printer may be open. The caller must close first, and the failure reports
            // STATE_CONNECTED because the existing connection stays in place.
            if (this.mPrinter != null) {
                jp.co.telrinia.android.smapri.driver.AppLog.w("Failed to connect the printer because the" +
                        " other printer is already connected.");
                String causeMessage = PrinterConnectionException.getCauseMessage(this.mContext,
                        jp.co.telrinia.android.smapri.driver.printer.PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_ALREADY_CONNECTED);
                throw new PrinterConnectionException(
                        jp.co.telrinia.android.smapri.driver.printer.PrinterConnection.CONNECTION_STATE_ENUM.STATE_CONNECTED,
                        jp.co.telrinia.android.smapri.driver.printer.PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_ALREADY_CONNECTED,
                        causeMessage);
            }

            if (connectingPrinter == null) {
                jp.co.telrinia.android.smapri.driver.AppLog.i("Printer is not set to connect.");
                String causeMessage = PrinterConnectionException.getCauseMessage(this.mContext,
                        jp.co.telrinia.android.smapri.driver.printer.PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_TARGET_NOT_SET);
                throw new PrinterConnectionException(jp.co.telrinia.android.smapri.driver.printer.PrinterConnection.CONNECTION_STATE_ENUM.STATE_CLOSED,
                        jp.co.telrinia.android.smapri.driver.printer.PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_TARGET_NOT_SET,
                        causeMessage);
            }

            // Routes the worker's progress through setState, so mState follows each step as well
            // as the external callback.
            PrinterConnectionCallback connectionCallback = new PrinterConnectionCallback() {
                public void notifyBtStatus(PrinterConnection.CONNECTION_STATE_ENUM state,
                                           PrinterConnection.CONNECTION_CAUSE_ENUM causeEnum,
                                           String deviceName)
                {
                    PrinterConnection.this.setState(state, causeEnum, deviceName);
                }
            };

            // The worker gets an enabler only when automatic enabling is on or the disable wait is
            // non-negative, and only the one that matches the printer's transport. Otherwise it
            // receives null for both.
            BluetoothEnabler bluetoothEnabler = null;
            WifiEnabler wifiEnabler = null;
            if (this.mAutomaticEnableDevice == true || this.mAutomaticDisableDeviceWaitTime >= 0) {
                if (connectingPrinter instanceof BluetoothPrinter) {
                    bluetoothEnabler = this.mBluetoothEnabler;
                }

                if (connectingPrinter instanceof TcpPrinter) {
                    wifiEnabler = this.mWifiEnabler;
                }
            }
            RunnablePrinterConnection runnablePrinterConnection = new RunnablePrinterConnection(this.mContext,
                    connectingPrinter, bluetoothEnabler, wifiEnabler, this.mAutomaticEnableDevice,
                    this.mWifiAutomaticEnabling, this.mAutomaticDisableDeviceWaitTime,
                    this.mBluetoothAutoBondingPinCode, connectionCallback);

            // The worker runs on its own thread, but join makes connect synchronous. The object
            // monitor stays held throughout, so other synchronized calls wait while getState still
            // answers.
            Thread connectionThread = new Thread(runnablePrinterConnection);
            connectionThread.start();
            try {
                connectionThread.join();
            } catch (InterruptedException e) {
                jp.co.telrinia.android.smapri.driver.AppLog.e("Connection thread was interrupted.", e);
                // The worker is awaited to the end, and a printer it opened is closed again because
                // it is not kept in mPrinter. The interrupt flag is restored afterwards.
                while (connectionThread.isAlive()) {
                    try {
                        connectionThread.join();
                    } catch (InterruptedException ignored) {
                    }
                }
                // The worker recorded no failure, so the printer may be open. Because it never
                // reaches mPrinter, it is closed here.
                if (runnablePrinterConnection.getException() == null) {
                    connectingPrinter.close();
                }
                // Restores the interrupt status that the first InterruptedException cleared, after
                // the waits that ignore it are done.
                Thread.currentThread().interrupt();
                String causeMessage = PrinterConnectionException.getCauseMessage(this.mContext,
                        jp.co.telrinia.android.smapri.driver.printer.PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_DONT_INIT_THREAD);
                throw new PrinterConnectionException(jp.co.telrinia.android.smapri.driver.printer.PrinterConnection.CONNECTION_STATE_ENUM.STATE_CLOSED,
                        jp.co.telrinia.android.smapri.driver.printer.PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_DONT_INIT_THREAD,
                        causeMessage);
            }

            // The worker stores its failure instead of throwing. A PrinterConnectionException
            // keeps its state and cause; any other exception becomes STATE_CLOSED with
            // CAUSE_DONT_INIT_THREAD, and the original is kept as the cause.
            Exception caughtException = runnablePrinterConnection.getException();
            if (caughtException != null) {
                if (caughtException instanceof PrinterConnectionException) {
                    PrinterConnectionException connectionException = (PrinterConnectionException) caughtException;
                    throw new PrinterConnectionException(connectionException.getConnectionState(),
                            connectionException.getConnectionCause(),
                            connectionException.getMessage(),
                            connectionException.getCause());
                } else {
                    jp.co.telrinia.android.smapri.driver.AppLog.e("Unknown exception occured.", caughtException);
                    String message = PrinterConnectionException.getCauseMessage(this.mContext,
                            jp.co.telrinia.android.smapri.driver.printer.PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_DONT_INIT_THREAD);
                    throw new PrinterConnectionException(jp.co.telrinia.android.smapri.driver.printer.PrinterConnection.CONNECTION_STATE_ENUM.STATE_CLOSED,
                            jp.co.telrinia.android.smapri.driver.printer.PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_DONT_INIT_THREAD,
                            message,
                            caughtException);
                }
            }

        } catch (PrinterConnectionException connectionException) {
            // Publishes the failing state and cause to the callback, with no device name, before
            // the exception is thrown again with the same state, cause, message and cause chain.
            this.setState(connectionException.getConnectionState(), connectionException.getConnectionCause(), null);
            throw new PrinterConnectionException(connectionException.getConnectionState(),
                    connectionException.getConnectionCause(),
                    connectionException.getMessage(),
                    connectionException.getCause());
        }

        // Only reached on success. mPrinter must be set before the timers start, because
        // checkConnection and the operations test it.
        this.mPrinter = connectingPrinter;

        // Starts the idle countdown and the one-second liveness check for the new connection.
        this.resetIntervalTimer();
    }

    public synchronized void close() {

        // A close requested by the caller reports CAUSE_NONE with the STATE_CLOSED change.
        this.close(PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_NONE);
    }

    /**
     * Not synchronized itself, and called only from synchronized methods, which already hold the
     * monitor. The timers are cancelled even when nothing is connected.
     */
    private void close(PrinterConnection.CONNECTION_CAUSE_ENUM causeEnum) {

        String logMessage;
        logMessage = "Disconnecting the printer...";
        if (this.mPrinter != null) {
            String printerString = this.mPrinter.toString();
            logMessage += " (" + printerString + ")";
        }
        jp.co.telrinia.android.smapri.driver.AppLog.i(logMessage);

        this.cancelIntervalTimer();

        if (this.mPrinter == null) {
            jp.co.telrinia.android.smapri.driver.AppLog.i("There is no connected printer.");
        } else {
            // The printer is closed before mPrinter is cleared. The state then becomes
            // STATE_CLOSED with the given cause, so listeners see it only after the link is down.
            this.mPrinter.close();
            Printer closingPrinter = this.mPrinter;
            this.mPrinter = null;

            this.setState(PrinterConnection.CONNECTION_STATE_ENUM.STATE_CLOSED, causeEnum, null);

            logMessage = "Disconnected the printer. (" + closingPrinter.toString() + ")";
            jp.co.telrinia.android.smapri.driver.AppLog.i(logMessage);

            // Radio disabling is scheduled only for a non-negative wait. For example, a wait of 3
            // asks the Bluetooth enabler to disable after 3000 ms. For Wi-Fi with automatic
            // enabling off, -1 is passed instead of the wait.
            if (this.mAutomaticDisableDeviceWaitTime >= 0) {
                if (closingPrinter instanceof BluetoothPrinter) {
                    if (this.mBluetoothEnabler != null ) {
                        this.mBluetoothEnabler.asyncDisable(this.mAutomaticDisableDeviceWaitTime * 1000);
                    }
                } else if (closingPrinter instanceof TcpPrinter) {
                    if (this.mWifiEnabler != null) {
                        if (this.mWifiAutomaticEnabling) {
                            this.mWifiEnabler.asyncDisable(this.mAutomaticDisableDeviceWaitTime * 1000);
                        } else {
                            this.mWifiEnabler.asyncDisable(-1);
                        }
                    }
                } else {
                    jp.co.telrinia.android.smapri.driver.AppLog.i("Unknown device can not be disabled.");
                }
            }
        }
    }

    /**
     * Runs from the check timer every second and may also be called directly. It does nothing when
     * nothing is connected. Closing here cancels the check timer that called it.
     */
    public synchronized void checkConnection() {

        if ((this.mPrinter != null) && (this.mPrinter.isConnected() == false)) {
            jp.co.telrinia.android.smapri.driver.AppLog.e("The connection has been lost.");
            this.close(PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_LOST_CONNECTION);
        }
    }

    public synchronized Printer getDefaultPrinter() {

        return this.mDefaultPrinter;
    }

    public synchronized Printer getConnectedPrinter() {

        return this.mPrinter;
    }

    public synchronized boolean isMultiItemSending() {

        return this.mMultiItemSending;
    }

    /**
     * Replaces every setting and logs each change only when needLog is true. It never reconnects:
     * a new default printer is used on the next connect that finds nothing open. Only the disable
     * wait and the connection timeout act on the current connection at once.
     */
    public synchronized void changeParameters(Printer defaultPrinter, boolean isAutomaticEnableDevice,
                                              boolean isWifiAutomaticEnabling, int printerAutomaticDisableDeviceWaitTime,
                                              int connectionTimeout, boolean isMultiItemSending,
                                              String bluetoothAutoBondingPinCode, boolean needLog) {
        String oldPrinterString;
        // Printers are compared by their toString text, and null counts as an empty string.
        // Changing from no printer to no printer therefore logs nothing.
        if (this.mDefaultPrinter == null) {
            oldPrinterString = "";
        } else {
            oldPrinterString = this.mDefaultPrinter.toString();
        }
        String newPrinterString;
        if (defaultPrinter == null) {
            newPrinterString = "";
        } else {
            newPrinterString = defaultPrinter.toString();
        }
        if (oldPrinterString.equals(newPrinterString) == true) {
        } else {
            if (needLog) {
                String message = String.format(Locale.US, "Printer was changed. [%s] -> [%s]",
                        oldPrinterString, newPrinterString);
                jp.co.telrinia.android.smapri.driver.AppLog.i(message);
            }
        }
        // The default printer is stored whether or not it changed; the comparison above only
        // decides the log line.
        this.mDefaultPrinter = defaultPrinter;

        if (this.mAutomaticEnableDevice == isAutomaticEnableDevice) {
        } else {
            if (needLog) {
                String oldValue = Boolean.toString(this.mAutomaticEnableDevice);
                String newValue = Boolean.toString(isAutomaticEnableDevice);
                String message = String.format(Locale.US, "Automatic enable device setting was changed. [%s] -> [%s]",
                        oldValue, newValue);
                jp.co.telrinia.android.smapri.driver.AppLog.i(message);
            }
        }
        this.mAutomaticEnableDevice = isAutomaticEnableDevice;

        if (this.mWifiAutomaticEnabling == isWifiAutomaticEnabling) {
        } else {
            if (needLog) {
                String oldValue = Boolean.toString(this.mWifiAutomaticEnabling);
                String newValue = Boolean.toString(isWifiAutomaticEnabling);
                String message = String.format(Locale.US, "Wi-Fi automatic enabling setting was changed." +
                                " [%s] -> [%s]",
                        oldValue, newValue);
                jp.co.telrinia.android.smapri.driver.AppLog.i(message);
            }
        }
        this.mWifiAutomaticEnabling = isWifiAutomaticEnabling;

        if (this.mAutomaticDisableDeviceWaitTime == printerAutomaticDisableDeviceWaitTime) {
        } else {
            if (needLog) {
                String message = String.format(Locale.US, "Automatic disable device wait time setting was changed." +
                                " [%d] -> [%d]",
                        this.mAutomaticDisableDeviceWaitTime, printerAutomaticDisableDeviceWaitTime);
                jp.co.telrinia.android.smapri.driver.AppLog.i(message);
            }
            // The new wait is pushed to both enablers at once. Wi-Fi gets -1 when automatic
            // enabling is off, using the mWifiAutomaticEnabling value already updated above, so
            // these two steps must stay in this order.
            this.mAutomaticDisableDeviceWaitTime = printerAutomaticDisableDeviceWaitTime;
            if (this.mBluetoothEnabler != null) {
                this.mBluetoothEnabler.resetAsyncDiabling(this.mAutomaticDisableDeviceWaitTime * 1000);
            }
            if (this.mWifiEnabler != null) {
                if (this.mWifiAutomaticEnabling) {
                    this.mWifiEnabler.resetAsyncDiabling(this.mAutomaticDisableDeviceWaitTime * 1000);
                } else {
                    this.mWifiEnabler.resetAsyncDiabling(-1);
                }
            }
        }

        if (this.mConnectionTimeout == connectionTimeout) {
        } else {
            if (needLog) {
                String message = String.format(Locale.US, "Connection timeout setting was changed. [%d] -> [%d]",
                        this.mConnectionTimeout, connectionTimeout);
                jp.co.telrinia.android.smapri.driver.AppLog.i(message);
            }
            this.mConnectionTimeout = connectionTimeout;
            // The idle timer is restarted with the new timeout only if a printer is open;
            // otherwise the new value takes effect at the next connect.
            if (this.mPrinter != null) {
                this.resetIntervalTimer();
            }
        }

        if (this.mMultiItemSending == isMultiItemSending) {
        } else {
            if (needLog) {
                String oldValue = Boolean.toString(this.mMultiItemSending);
                String newValue = Boolean.toString(isMultiItemSending);
                String message = String.format(Locale.US, "Multi-item sending setting was changed. [%s] -> [%s]",
                        oldValue, newValue);
                jp.co.telrinia.android.smapri.driver.AppLog.i(message);
            }
        }
        this.mMultiItemSending = isMultiItemSending;

        // Auto bonding counts as on when a pin code is set. On/off changes are logged separately
        // from pin changes, and the pin itself never appears in the log.
        boolean bluetoothAutoBondingEnabled;
        if (this.mBluetoothAutoBondingPinCode == null) {
            bluetoothAutoBondingEnabled = false;
        } else {
            bluetoothAutoBondingEnabled = true;
        }
        boolean newBluetoothAutoBondingEnabled;
        if (bluetoothAutoBondingPinCode == null) {
            newBluetoothAutoBondingEnabled = false;
        } else {
            newBluetoothAutoBondingEnabled = true;
        }
        if (bluetoothAutoBondingEnabled == newBluetoothAutoBondingEnabled) {
        } else {
            if (needLog) {
                String oldValue = Boolean.toString(bluetoothAutoBondingEnabled);
                String newValue = Boolean.toString(newBluetoothAutoBondingEnabled);
                String message = String.format(Locale.US, "Bluetooth auto bonding enabled setting was changed." +
                                " [%s] -> [%s]",
                        oldValue, newValue);
                jp.co.telrinia.android.smapri.driver.AppLog.i(message);
            }
        }
        // The three branches cover every case in which the pin changes, including set to cleared
        // and cleared to set; when both are null nothing happens.
        if ((this.mBluetoothAutoBondingPinCode != null) && (bluetoothAutoBondingPinCode != null)) {
            if (this.mBluetoothAutoBondingPinCode.equals(bluetoothAutoBondingPinCode) == true) {
            } else {
                if (needLog) {
                    String message = String.format(Locale.US, "Bluetooth auto bonding pin code setting was changed.");
                    jp.co.telrinia.android.smapri.driver.AppLog.i(message);
                }
                this.mBluetoothAutoBondingPinCode = bluetoothAutoBondingPinCode;
            }
        } else if ((this.mBluetoothAutoBondingPinCode == null) && (bluetoothAutoBondingPinCode != null)) {
            if (needLog) {
                String message = String.format(Locale.US, "Bluetooth auto bonding pin code setting was changed.");
                jp.co.telrinia.android.smapri.driver.AppLog.i(message);
            }
            this.mBluetoothAutoBondingPinCode = bluetoothAutoBondingPinCode;
        } else if ((this.mBluetoothAutoBondingPinCode != null) && (bluetoothAutoBondingPinCode == null)) {
            if (needLog) {
                String message = String.format(Locale.US, "Bluetooth auto bonding pin code setting was changed.");
                jp.co.telrinia.android.smapri.driver.AppLog.i(message);
            }
            this.mBluetoothAutoBondingPinCode = bluetoothAutoBondingPinCode;
        }
    }

    public synchronized boolean getConnectionTimeoutEnabled() {

        return this.mConnectionTimeoutEnabled;
    }

    /**
     * Does nothing when the value is unchanged. Turning it off cancels both timers, which stops
     * the liveness check as well. Turning it on restarts them only while a printer is connected.
     */
    public synchronized void setConnectionTimeoutEnabled(boolean connectionTimeoutEnabled) {

        if (connectionTimeoutEnabled == this.mConnectionTimeoutEnabled) {
            return;
        }

        this.mConnectionTimeoutEnabled = connectionTimeoutEnabled;
        if (connectionTimeoutEnabled == true) {
            if (this.mPrinter != null) {
                this.resetIntervalTimer();
            }
        } else {
            this.cancelIntervalTimer();
        }
    }

    /**
     * Stopping the timers first keeps the idle close and liveness check from firing during the
     * exchange. The finally block re-arms them only if the printer is still open, since a failure
     * below closes it.
     */
    public synchronized PrinterStatus getStatus()
            throws PrinterConnectionException {

        PrinterStatus printerStatus = null;

        try {
            this.cancelIntervalTimer();

            // Having no connection is reported as CAUSE_FAILED_TO_WRITE together with whatever
            // state is current.
            if (this.mPrinter == null) {
                String causeMessage = PrinterConnectionException.getCauseMessage(this.mContext,
                        jp.co.telrinia.android.smapri.driver.printer.PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_FAILED_TO_WRITE);
                jp.co.telrinia.android.smapri.driver.printer.PrinterConnection.CONNECTION_STATE_ENUM connectionState;
                synchronized (this.mStateLockObject) {
                    connectionState = this.mState;
                }
                throw new PrinterConnectionException(connectionState,
                        jp.co.telrinia.android.smapri.driver.printer.PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_FAILED_TO_WRITE,
                        causeMessage);
            }

            try {
                printerStatus = this.mPrinter.getStatus();
                int statusCode = printerStatus.getStatusCode();
                // Formats the code as two uppercase hex digits for the log, so 5 becomes "0x05".
                String statusTypedString = String.format(Locale.US, "0x%02X", statusCode);
                jp.co.telrinia.android.smapri.driver.AppLog.i("The printer status was retrieved. (status code: " + statusTypedString + ")");
            } catch (IOException e) {
                jp.co.telrinia.android.smapri.driver.AppLog.e("Failed to get printer status.", e);
                // Re-enters the monitor through close(), which drops the connection, sets
                // STATE_CLOSED and may schedule radio disabling. The exception then carries the
                // state close just set.
                this.close();
                String causeMessage = PrinterConnectionException.getCauseMessage(this.mContext,
                        jp.co.telrinia.android.smapri.driver.printer.PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_FAILED_TO_WRITE);
                jp.co.telrinia.android.smapri.driver.printer.PrinterConnection.CONNECTION_STATE_ENUM connectionState;
                synchronized (this.mStateLockObject) {
                    connectionState = this.mState;
                }
                throw new PrinterConnectionException(connectionState,
                        jp.co.telrinia.android.smapri.driver.printer.PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_FAILED_TO_WRITE,
                        causeMessage);
            } catch (ReadTimeoutException e) {
                jp.co.telrinia.android.smapri.driver.AppLog.e("Failed to get printer status.", e);
                this.close();
                String causeMessage = PrinterConnectionException.getCauseMessage(this.mContext,
                        jp.co.telrinia.android.smapri.driver.printer.PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_NO_PRINTER_RESPONSE);
                jp.co.telrinia.android.smapri.driver.printer.PrinterConnection.CONNECTION_STATE_ENUM connectionState;
                synchronized (this.mStateLockObject) {
                    connectionState = this.mState;
                }
                throw new PrinterConnectionException(connectionState,
                        jp.co.telrinia.android.smapri.driver.printer.PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_NO_PRINTER_RESPONSE,
                        causeMessage);
            }

        } finally {
            if (this.mPrinter != null) {
                this.resetIntervalTimer();
            }
        }

        return printerStatus;
    }

    /**
     * If CRC is enabled on the printer, the TC character is always used. Otherwise a null
     * isTcCharacter falls back to the user default. Transport failures and timeouts close the
     * connection, while a PrinterErrorException leaves it open and re-arms the timers.
     */
    public synchronized void writePrintCommand(byte[] printCommands, Boolean isTcCharacter)
            throws PrinterConnectionException, PrinterErrorException {

        try {
            this.cancelIntervalTimer();

            if (this.mPrinter == null) {
                String causeMessage = PrinterConnectionException.getCauseMessage(this.mContext,
                        jp.co.telrinia.android.smapri.driver.printer.PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_FAILED_TO_WRITE);
                jp.co.telrinia.android.smapri.driver.printer.PrinterConnection.CONNECTION_STATE_ENUM connectionState;
                synchronized (this.mStateLockObject) {
                    connectionState = this.mState;
                }
                throw new PrinterConnectionException(connectionState,
                        jp.co.telrinia.android.smapri.driver.printer.PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_FAILED_TO_WRITE,
                        causeMessage);
            }

            try {
                boolean crcMode = this.mPrinter.isCrcEnabled();
                if (crcMode == true) {
                    // CRC mode overrides whatever the caller passed, including an explicit false.
                    isTcCharacter = new Boolean(true);
                } else {
                    if (isTcCharacter == null) {
                        UserDefaults userDefaults = UserDefaults.getStandardUserDefaults(this.mContext);
                        isTcCharacter = userDefaults.isTcCharacterEnabled();
                    }
                }
                this.mPrinter.writePrintCommand(printCommands, isTcCharacter.booleanValue());
                jp.co.telrinia.android.smapri.driver.AppLog.i("The printer command was written. (" +
                        Integer.toString(printCommands.length) + "[bytes])");
            } catch (IOException e) {
                jp.co.telrinia.android.smapri.driver.AppLog.e("Failed to write the printer command.", e);
                this.close();
                String causeMessage = PrinterConnectionException.getCauseMessage(this.mContext,
                        jp.co.telrinia.android.smapri.driver.printer.PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_FAILED_TO_WRITE);
                jp.co.telrinia.android.smapri.driver.printer.PrinterConnection.CONNECTION_STATE_ENUM connectionState;
                synchronized (this.mStateLockObject) {
                    connectionState = this.mState;
                }
                throw new PrinterConnectionException(connectionState,
                        jp.co.telrinia.android.smapri.driver.printer.PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_FAILED_TO_WRITE,
                        causeMessage);
            } catch (ReadTimeoutException e) {
                jp.co.telrinia.android.smapri.driver.AppLog.e("Failed to write the printer command.", e);
                this.close();
                String causeMessage = PrinterConnectionException.getCauseMessage(this.mContext,
                        jp.co.telrinia.android.smapri.driver.printer.PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_NO_PRINTER_RESPONSE);
                jp.co.telrinia.android.smapri.driver.printer.PrinterConnection.CONNECTION_STATE_ENUM connectionState;
                synchronized (this.mStateLockObject) {
                    connectionState = this.mState;
                }
                throw new PrinterConnectionException(connectionState,
                        jp.co.telrinia.android.smapri.driver.printer.PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_NO_PRINTER_RESPONSE,
                        causeMessage);
            } catch (PrinterErrorException e) {
                // A printer-reported error means the command did reach the printer, so it is
                // logged as a warning and thrown again unchanged, and the connection is kept.
                jp.co.telrinia.android.smapri.driver.AppLog.w("The printer command was written. (" +
                        Integer.toString(printCommands.length) + "[bytes])", e);
                throw e;
            }

        } finally {
            if (this.mPrinter != null) {
                this.resetIntervalTimer();
            }
        }
    }

    /**
     * Writes data and returns the bytes read back, as fetched by the printer using readLength and
     * terminationCode. A non-negative readTimeout replaces the printer's read timeout for this
     * call only.
     */
    public synchronized byte[] writeData(byte[] data, int readLength, byte[] terminationCode, int readTimeout)
            throws PrinterConnectionException {

        byte[] readData = null;

        try {
            this.cancelIntervalTimer();

            if (this.mPrinter == null) {
                String causeMessage = PrinterConnectionException.getCauseMessage(this.mContext,
                        jp.co.telrinia.android.smapri.driver.printer.PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_FAILED_TO_WRITE);
                jp.co.telrinia.android.smapri.driver.printer.PrinterConnection.CONNECTION_STATE_ENUM connectionState;
                synchronized (this.mStateLockObject) {
                    connectionState = this.mState;
                }
                throw new PrinterConnectionException(connectionState,
                        jp.co.telrinia.android.smapri.driver.printer.PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_FAILED_TO_WRITE,
                        causeMessage);
            }

            try {
                // The current read timeout is saved first so the inner finally can restore it even
                // when the exchange fails. The restore happens before the outer catch closes the
                // connection.
                int savedReadTimeout = this.mPrinter.getReadTimeout();
                // A negative readTimeout keeps the printer's current timeout, and nothing is
                // restored afterwards.
                if (readTimeout >= 0) {
                    this.mPrinter.setReadTimeout(readTimeout);
                }
                try {
                    readData = this.mPrinter.writeData(data, readLength, terminationCode);
                    jp.co.telrinia.android.smapri.driver.AppLog.i("The data was written. (" +
                            Integer.toString(data.length) + "[bytes]) And the data was read. (" +
                            Integer.toString(readData.length) + "[bytes])");
                } finally {
                    if (readTimeout >= 0) {
                        this.mPrinter.setReadTimeout(savedReadTimeout);
                    }
                }
            } catch (IOException e) {
                jp.co.telrinia.android.smapri.driver.AppLog.e("Failed to write data.", e);
                this.close();
                String causeMessage = PrinterConnectionException.getCauseMessage(this.mContext,
                        jp.co.telrinia.android.smapri.driver.printer.PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_FAILED_TO_WRITE);
                jp.co.telrinia.android.smapri.driver.printer.PrinterConnection.CONNECTION_STATE_ENUM connectionState;
                synchronized (this.mStateLockObject) {
                    connectionState = this.mState;
                }
                throw new PrinterConnectionException(connectionState,
                        jp.co.telrinia.android.smapri.driver.printer.PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_FAILED_TO_WRITE,
                        causeMessage);
            } catch (ReadTimeoutException e) {
                jp.co.telrinia.android.smapri.driver.AppLog.e("Failed to read data.", e);
                this.close();
                String causeMessage = PrinterConnectionException.getCauseMessage(this.mContext,
                        jp.co.telrinia.android.smapri.driver.printer.PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_NO_PRINTER_RESPONSE);
                jp.co.telrinia.android.smapri.driver.printer.PrinterConnection.CONNECTION_STATE_ENUM connectionState;
                synchronized (this.mStateLockObject) {
                    connectionState = this.mState;
                }
                throw new PrinterConnectionException(connectionState,
                        jp.co.telrinia.android.smapri.driver.printer.PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_NO_PRINTER_RESPONSE,
                        causeMessage);
            }

        } finally {
            if (this.mPrinter != null) {
                this.resetIntervalTimer();
            }
        }

        return readData;
    }

    /**
     * Not synchronized on the object, so it returns at once even while connect is waiting for its
     * worker thread.
     */
    public PrinterConnection.CONNECTION_STATE_ENUM getState() {

        synchronized (this.mStateLockObject){
            return this.mState;
        }
    }

    /**
     * Updates the state under its lock, then calls the callback outside it. For the two
     * disable-failure causes, the state still changes but no callback is made.
     */
    private void setState(PrinterConnection.CONNECTION_STATE_ENUM state,
                          PrinterConnection.CONNECTION_CAUSE_ENUM causeEnum,
                          String deviceName)
    {
        synchronized (this.mStateLockObject){
            this.mState = state;
        }
        switch (causeEnum) {
            case CAUSE_FAILED_TO_DISABLE_BLUETOOTH:
            case CAUSE_FAILED_TO_DISABLE_WIFI:
                break;
            default:
                this.mCallback.notifyBtStatus(state, causeEnum, deviceName);
        }
    }

    /**
     * The idle timer is rebuilt on each call, so every operation restarts the full countdown. The
     * check timer is created only if missing, so repeated calls keep the existing one-second
     * schedule. Both timers are daemon threads.
     */
    private void resetIntervalTimer() {

        if (this.mConnectionTimeoutTimer != null) {
            this.mConnectionTimeoutTimer.cancel();
            this.mConnectionTimeoutTimer = null;
        }
        if ((this.mConnectionTimeout >= 0) && (this.mConnectionTimeoutEnabled == true)) {
            this.mConnectionTimeoutTimer = new Timer(true);
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Goes through the synchronized public close, so an idle close waits for any
                    // operation in progress and reports CAUSE_NONE.
                    PrinterConnection.this.close();
                }
            };
            // Raises zero to one second before converting to milliseconds, so a timeout of 0
            // closes after 1000 ms and 30 closes after 30000 ms.
            int timeout = Math.max(1, this.mConnectionTimeout);
            this.mConnectionTimeoutTimer.schedule(timerTask, timeout * 1000);
        }

        if (this.mConnectionCheckTimer == null) {
            this.mConnectionCheckTimer = new Timer(true);
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    PrinterConnection.this.checkConnection();
                }
            };
            // First check after one second, then one every second until the timer is cancelled.
            this.mConnectionCheckTimer.schedule(timerTask, 1000, 1000);
        }
    }

    /**
     * Stops both timers and clears the fields, so the next resetIntervalTimer creates fresh ones.
     * A task that is already running is not interrupted.
     */
    private void cancelIntervalTimer() {

        if (this.mConnectionTimeoutTimer != null) {
            this.mConnectionTimeoutTimer.cancel();
            this.mConnectionTimeoutTimer = null;
        }
        if (this.mConnectionCheckTimer != null) {
            this.mConnectionCheckTimer.cancel();
            this.mConnectionCheckTimer = null;
        }
    }

    /**
     * Reasons carried in exceptions and in callback notifications. The two disable-failure causes
     * are updated in the state but filtered out of notifications by setState.
     */
    public static enum CONNECTION_CAUSE_ENUM {
        CAUSE_NONE,
        CAUSE_ALREADY_CONNECTED,
        CAUSE_BLUETOOTH_UNSUPPORTED,
        CAUSE_WIFI_UNSUPPORTED,
        CAUSE_FAILED_TO_ENABLE_BLUETOOTH,
        CAUSE_FAILED_TO_ENABLE_WIFI,
        CAUSE_BLUETOOTH_NOT_ENABLED,
        CAUSE_WIFI_NOT_ENABLED,
        CAUSE_FAILED_TO_DISABLE_BLUETOOTH,
        CAUSE_FAILED_TO_DISABLE_WIFI,
        CAUSE_TARGET_NOT_SET,
        CAUSE_TARGET_BLUETOOTH_DEVICE_NOT_BONDED,
        CAUSE_DONT_INIT_THREAD,
        CAUSE_FAILED_TO_CONNECT,
        CAUSE_NOT_CONNECTED,
        CAUSE_FAILED_TO_WRITE,
        CAUSE_NO_PRINTER_RESPONSE,
        CAUSE_LOST_CONNECTION,
    }

    /**
     * Connection states held in mState. The failures raised directly in connect report
     * STATE_CONNECTED or STATE_CLOSED, and the enabling, connecting and connected steps arrive
     * from the worker through its callback.
     */
    public static enum CONNECTION_STATE_ENUM {
        STATE_CLOSED,
        STATE_ENABLING_BLUETOOTH,
        STATE_ENABLING_WIFI,
        STATE_ENABLED_BLUETOOTH,
        STATE_ENABLED_WIFI,
        STATE_CONNECTING,
        STATE_CONNECTED,
        STATE_DISABLING_BLUETOOTH,
        STATE_DISABLING_WIFI,
        STATE_DISABLED_BLUETOOTH,
        STATE_DISABLED_WIFI
    }
}
