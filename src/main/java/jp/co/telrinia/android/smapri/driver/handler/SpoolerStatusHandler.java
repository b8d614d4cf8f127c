/*
 * Answers an HTTP action with the spooler's current state and the print jobs it holds, and writes
 * them out through Response. Without a spooler it reports a stopped spooler with an empty job
 * list. Output errors other than IOException or HttpResponseException are logged and wrapped, so
 * callers see only the two declared exception types.
 */
package jp.co.telrinia.android.smapri.driver.handler;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import jp.co.telrinia.android.smapri.driver.AppLog;
import jp.co.telrinia.android.smapri.driver.SpoolerActivity;
import jp.co.telrinia.android.smapri.driver.spooler.PrintJob;
import jp.co.telrinia.android.smapri.driver.spooler.Spooler;
import jp.co.telrinia.android.smapri.driver.spooler.SpoolerStatus;
import jp.co.telrinia.android.smapri.driver.utils.HttpResponse;
import jp.co.telrinia.android.smapri.driver.utils.HttpResponseException;
import jp.co.telrinia.android.smapri.driver.utils.HttpServer;

/**
 * ステータス情報取得用のActionHandler
 */
public class SpoolerStatusHandler implements HttpServer.ActionHandler
{
	private Context					mContext;
	/**
	 * May be null; handleAction then reports a STOP status instead of querying it.
	 */
	private Spooler					mSpooler;

	public SpoolerStatusHandler(Context context, Spooler spooler)
	{
		this.mContext = context;
		this.mSpooler = spooler;
	}

	/**
	 * httpコマンド単位の処理
	 */
	@Override
	public void handleAction(String inPrinterName, Map<String, String> inParamMap, Map<String, File> inAttachedMap, HttpResponse inHttpResponse) throws HttpResponseException,
			IOException
	{
		// The result code is always OK here; the spooler state and job list carry the real
		// information.
		Response.ResultTypes result = Response.ResultTypes.OK;
		SpoolerStatus spoolerStatus;
		PrintJob[] jobList;
		if (mSpooler == null)
		{
			spoolerStatus = new SpoolerStatus(SpoolerStatus.StatusType.STOP, null);
			jobList = new PrintJob[0];
		} else 
		{
			spoolerStatus = mSpooler.getStatus();
			jobList = mSpooler.getAllPrintJobs();
		}
		// The message text comes from the chosen spoolerStatus, including the made-up STOP status
		// when there is no spooler.
		String message = SpoolerActivity.getSpoolerStatusString(mContext, spoolerStatus);

		try
		{
			Response output = new Response(mContext, inParamMap, inHttpResponse);
			output.output(result, inPrinterName, message, spoolerStatus, jobList);
		} catch (IOException e)
		{
			throw e;
		} catch (HttpResponseException e)
		{
			throw e;
		} catch (Throwable e)
		{
			// Any other failure, runtime errors included, is logged with this class's simple name
			// as tag and rethrown as an HttpResponseException with the same text.
			String tag = getClass().getSimpleName();
			String errorMessage = "Failed to output http response. (" + tag + ")";
			AppLog.e(errorMessage, e);
			throw new HttpResponseException(errorMessage, e);
		}

	}

}
