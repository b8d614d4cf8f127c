/*
 * Handles an HTTP request that selects the printer the shared connection will use. After refusing
 * to run during a firmware download, it builds a printer from the request parameters. Only while
 * no printer is connected, it sets that printer as the factory default and hands it to the
 * connection together with settings re-read from the stored user defaults. A missing target, an
 * active connection, a parameter error or the firmware download each yield an NG response with a
 * message.
 */
package jp.co.telrinia.android.smapri.driver.handler;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import jp.co.telrinia.android.printer.Printer;
import jp.co.telrinia.android.smapri.driver.AppLog;
import jp.co.telrinia.android.smapri.driver.PrinterFactory;
import jp.co.telrinia.android.smapri.driver.R;
import jp.co.telrinia.android.smapri.driver.UserDefaults;
import jp.co.telrinia.android.smapri.driver.printer.PrinterConnection;
import jp.co.telrinia.android.smapri.driver.utils.HttpResponse;
import jp.co.telrinia.android.smapri.driver.utils.HttpResponseException;
import jp.co.telrinia.android.smapri.driver.utils.HttpServer;

/**
 * Printer set port action
 *
 */
public class PrinterSetPortHandler implements HttpServer.ActionHandler {

    private Context mContext;
    private PrinterConnection mPrinterConnection;

    public PrinterSetPortHandler(Context context, PrinterConnection printerConnection) {
        mContext = context;
        mPrinterConnection = printerConnection;
    }

    /* (non-Javadoc)
     * @see jp.co.telrinia.android.smapri.driver.utils.HttpServer.ActionHandler#handleAction(java.lang.String, java.util.Map, java.util.Map, jp.co.telrinia.android.smapri.driver.utils.HttpResponse)
     */
    public void handleAction(String path, Map<String, String> param, Map<String, File> attached, HttpResponse httpResponse)
            throws IOException, HttpResponseException {
        Response.ResultTypes result;
        String message;
        try {
            Thread thread = PrinterDownloadFirmwareHandler.getDownloadingThread();
            if (thread != null && thread.isAlive()) {
                throw new FirmwareDownloadInProgressException();
            }

            // A null result is answered with the target_not_set message instead of an exception.
            Printer printer = PrinterConnectHandler.createPrinter(mContext, param);
            if (printer == null) {
                result = Response.ResultTypes.NG;
                message = mContext.getString(R.string.target_not_set);
            } else {
                // Holding the connection's monitor keeps the connected check and the parameter
                // change together for any other code that locks the same object. A connect made
                // that way cannot slip in between them.
                synchronized (mPrinterConnection) {
                    Printer connectedPrinter = mPrinterConnection.getConnectedPrinter();
                    if (connectedPrinter == null) {
                        // Updating the default printer and the connection parameters together
                        // keeps both on the same target.
                        PrinterFactory factory = new PrinterFactory(mContext);
                        factory.setDefaultPrinter(printer);
                        UserDefaults defaultValue = UserDefaults.getStandardUserDefaults(mContext);
                        boolean automaticEnableDevice = defaultValue.isAutomaticEnableDevice();
                        boolean wifiAutomaticEnabling = defaultValue.isWifiAutomaticEnabling();
                        int automaticDisableDeviceWaitTime = defaultValue.getAutomaticDisableDeviceWaitTime();
                        int connectionTimeout = defaultValue.getConnectionTimeout();
                        boolean multiItemSending = defaultValue.isMultiItemSending();
                        boolean isBluetoothAutoBonding = defaultValue.isBluetoothAutoBondingEnabled();
                        // The PIN code is read only when auto bonding is enabled; otherwise null
                        // is passed.
                        String bluetoothAutoBondingPinCode = null;
                        if (isBluetoothAutoBonding) {
                            bluetoothAutoBondingPinCode = defaultValue.getBluetoothAutoBondingPinCode();
                        }
                        // Every setting except the printer is re-read from user defaults on each
                        // call, so the request itself chooses only the printer.
                        mPrinterConnection.changeParameters(printer,
                                automaticEnableDevice, wifiAutomaticEnabling,
                                automaticDisableDeviceWaitTime, connectionTimeout,
                                multiItemSending, bluetoothAutoBondingPinCode, true);
                        result = Response.ResultTypes.OK;
                        message = "SUCCESSFUL";
                    } else {
                        // A request made while a printer is connected is rejected instead of
                        // replacing the live connection.
                        result = Response.ResultTypes.NG;
                        message = mContext.getString(R.string.failed_to_change_port_because_of_connecting);
                    }
                }
            }
        } catch (ParameterException e) {
            result = Response.ResultTypes.NG;
            message = Response.getExceptionMessage(mContext, e);
        } catch (FirmwareDownloadInProgressException e) {
            result = Response.ResultTypes.NG;
            message = "IN PROGRESS";
        }

        // Response errors follow the same rule as the other handlers: I/O and HTTP response
        // exceptions are rethrown, and anything else is logged and wrapped.
        try {
            Response response = new Response(mContext, param, httpResponse);
            response.output(result, path, message);
        } catch (IOException e) {
            throw e;
        } catch (HttpResponseException e) {
            throw e;
        } catch (Throwable e) {
            String caller = this.getClass().getSimpleName();
            message = "Failed to output http response. (" + caller + ")";
            AppLog.e(message, e);
            throw new HttpResponseException(message, e);
        }
    }
}
