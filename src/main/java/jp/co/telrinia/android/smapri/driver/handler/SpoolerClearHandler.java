/*
 * Handles an HTTP request that deletes every spooled print job and answers OK with SUCCESSFUL.
 * When no spooler was supplied, nothing is deleted and only a warning is logged, yet the response
 * is still OK. Unlike the printer handlers, it does not check for a running firmware download.
 */
package jp.co.telrinia.android.smapri.driver.handler;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import jp.co.telrinia.android.smapri.driver.AppLog;
import jp.co.telrinia.android.smapri.driver.spooler.Spooler;
import jp.co.telrinia.android.smapri.driver.utils.HttpResponse;
import jp.co.telrinia.android.smapri.driver.utils.HttpResponseException;
import jp.co.telrinia.android.smapri.driver.utils.HttpServer;

/**
 * Spooler clear action
 *
 */
public class SpoolerClearHandler implements HttpServer.ActionHandler {

    private Context mContext;
    private Spooler mSpooler;

    public SpoolerClearHandler(Context context, Spooler printerSpooler) {
        mContext = context;
        mSpooler = printerSpooler;
    }

    /* (non-Javadoc)
     * @see jp.co.telrinia.android.smapri.driver.utils.HttpServer.ActionHandler#handleAction(java.lang.String, java.util.Map, java.util.Map, jp.co.telrinia.android.smapri.driver.utils.HttpResponse)
     */
    public void handleAction(String path, Map<String, String> param, Map<String, File> attached, HttpResponse httpResponse)
            throws IOException, HttpResponseException {
        // initial value.
        Response.ResultTypes result = Response.ResultTypes.OK;
        // These values never change, so failure shows up only as an exception while writing the
        // response.
        String message = "SUCCESSFUL";

        if (mSpooler == null) {
            AppLog.w("Print jobs could not be cleared because there is no spooler.");
        } else {
            // Delete all spooled print jobs.
            mSpooler.deleteAllPrintJobs();
        }

        // I/O and HTTP response exceptions are rethrown unchanged. Any other failure is logged and
        // wrapped with this handler's class name.
        try {
            Response response = new Response(mContext, param, httpResponse);
            response.output(result, path, message);
        } catch(IOException e) {
            throw e;
        } catch(HttpResponseException e) {
            throw e;
        } catch (Throwable e) {
            String caller = this.getClass().getSimpleName();
            message = "Failed to output http response. (" + caller + ")";
            AppLog.e(message, e);
            throw new HttpResponseException(message, e);
        }
    }
}
