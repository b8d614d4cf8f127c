/*
 * Handles an HTTP action that closes the shared PrinterConnection and answers OK, unless the
 * firmware download thread is still alive. In that case it answers NG with "IN PROGRESS". The
 * response is written the same way as in the connect handler: IO and HTTP response errors pass
 * through, and anything else is logged and wrapped.
 */
package jp.co.telrinia.android.smapri.driver.handler;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import jp.co.telrinia.android.smapri.driver.AppLog;
import jp.co.telrinia.android.smapri.driver.printer.PrinterConnection;
import jp.co.telrinia.android.smapri.driver.utils.HttpResponse;
import jp.co.telrinia.android.smapri.driver.utils.HttpResponseException;
import jp.co.telrinia.android.smapri.driver.utils.HttpServer;

/**
 * Handler that disconnects the printer.
 */
public class PrinterDisconnectHandler implements HttpServer.ActionHandler {

    private Context mContext;
    private PrinterConnection mPrinterConnection;

    /**
     * Constructor
     *
     * @param context Android context
     * @param printerConnection printer connection object instance
     */
    public PrinterDisconnectHandler(Context context,
            PrinterConnection printerConnection) {
        super();
        mContext = context;
        mPrinterConnection = printerConnection;
    }

    @Override
    public void handleAction(String path, Map<String, String> parameters,
            Map<String, File> attachedFiles, HttpResponse httpResponse)
            throws HttpResponseException, IOException {

        Response.ResultTypes result = Response.ResultTypes.NG;
        String detail = "";

        // Only the download-in-progress case is caught, so the result becomes OK whenever close
        // returns normally.
        try {
            Thread thread = PrinterDownloadFirmwareHandler.getDownloadingThread();
            // A finished download thread left in the static field does not block the disconnect.
            if ((thread != null) && (thread.isAlive())) {
                throw new FirmwareDownloadInProgressException();
            }

            mPrinterConnection.close();

            result = Response.ResultTypes.OK;
            detail = "SUCCESSFUL";

        } catch (FirmwareDownloadInProgressException e) {
            result = Response.ResultTypes.NG;
            detail = "IN PROGRESS";
        }

        // Kept separate from the work above so an NG outcome still produces a response.
        try {
            Response response = new Response(mContext, parameters, httpResponse);
            response.output(result, path, detail);

        } catch (IOException e) {
            throw e;
        } catch (HttpResponseException e) {
            throw e;
        } catch (Throwable e) {
            String name = this.getClass().getSimpleName();
            String message = "Failed to output http response. ("
                    + name + ")";
            AppLog.e(message, e);
            throw new HttpResponseException(message, e);
        }
    }
}
