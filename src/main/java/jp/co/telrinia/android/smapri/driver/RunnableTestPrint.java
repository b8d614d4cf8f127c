/*
 * Runs a test print against the local printer HTTP server and reports the outcome as toasts. run()
 * first sends a print command to /Printer/SendCommand. Only if that succeeds does it query
 * /Printer/Status. It then dismisses the optional dialog and shows a completion toast when both
 * calls succeeded. Each helper shows its own failure toast and returns false instead of throwing.
 * The Handler is created in the constructor, so toasts are posted to the looper of the thread that
 * constructs this object, and that thread must have one.
 */
package jp.co.telrinia.android.smapri.driver;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.telrinia.android.smapri.driver.utils.HttpClient;

public class RunnableTestPrint
implements Runnable
{
	private Context mContext;
	private Dialog mDismissDialog;
	private boolean mTlsEnabled;
	private int mServerPort;
	private Handler mHandler;
	
	public RunnableTestPrint(Context context, Dialog dismissDialog, boolean tlsEnabled, int serverPort)
	{
		mContext = context;
		mDismissDialog = dismissDialog;
		mTlsEnabled = tlsEnabled;
		mServerPort = serverPort;
		mHandler = new Handler();
	}

	@Override
	public void run()
	{
		boolean result = testPrint();
		if(result)
		{
			result = getStatus();
		}
		
		if(mDismissDialog != null)
		{
			mDismissDialog.dismiss();
		}
		
		if(result)
		{
			showToast(mContext.getString(R.string.message_test_print_completed));
		}
	}
	
	private boolean testPrint()
	{
		boolean result = true;

		try
		{
			String appDisplayName = "Driver";
			String versionName = VersionInformationActivity.getVersionName(mContext);
			// %S upper-cases its argument, so this yields a carriage return followed by text such
			// as "DRIVER 1.2.0"; any letters in the version name are upper-cased too.
			String appVersionCommand = String.format(Locale.US, "\r%1$S %2$S", appDisplayName, versionName);
			
			String systemName = "Android";
			String systemVersion = Build.VERSION.RELEASE;
			String systemVersionCommand = String.format(Locale.US, "\r%1$S %2$S", systemName, systemVersion);
			
			Date currentDate = new Date();

			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			String dateString = dateFormat.format(currentDate);
			String dateCommand = String.format(Locale.US, "\r%S", dateString);
			
			// Z appends the numeric zone offset, e.g. 13:05:09+0900. Date and time are taken from
			// the same Date object, so the two lines always agree.
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ssZ", Locale.US);
			String timeString = timeFormat.format(currentDate);
			String timeCommand = String.format(Locale.US, "\r%S", timeString);
			
			// The fixed header is followed by the four carriage-return-prefixed lines appended
			// below and is closed by the trailing block.
			String command = "^A^E0^%0^P00^L0101^H5^V10^OB<SMAPRI TESTPRINT>";
			command += appVersionCommand;
			command += systemVersionCommand;
			command += dateCommand;
			command += timeCommand;
			command += "^Q1^Z";

			String urlScheme = this.getUrlScheme();

			HashMap<String, String> query = new HashMap< String,String>();
			query.put("__command", command);
			// Declares the caret used throughout the command string as its escape character.
			query.put("__escape_character", "^");
			query.put("__encoding", "text");
			query.put("__setting_job_name", mContext.getString(R.string.test_print));

			String url = String.format(Locale.US, "%1$s://localhost:%2$d/Printer/SendCommand", urlScheme, mServerPort);
			Map<String, String> retMap = HttpClient.get(url, query);
			String resultString = retMap.get("result");

			// A missing result is mapped to the empty string, so it falls into the failure branch
			// instead of throwing on equals.
			if(resultString == null)
			{
				resultString = "";
			}

			if(resultString.equals("OK"))
			{
				result = true;
			}
			else
			{
				String resultMessage = retMap.get("message");
				
				if(resultMessage == null)
				{
					resultMessage = "";
				}

				String logMessage = "Test print failed.";
				// The server's message is appended to the log line and the toast only when it is
				// non-empty, e.g. "Test print failed.(Paper out)".
				if(resultMessage.length() > 0)
				{
					logMessage += "(" + resultMessage + ")";
				}
				AppLog.w(logMessage);

				String message;
				if(resultMessage.length() <= 0)
				{
					message = mContext.getString(R.string.test_print_failed);
				}
				else
				{
					String messageFormat = mContext.getString(R.string.test_print_failed_with_message);
					message = String.format(messageFormat, resultMessage);
				}

				this.showToast(message);

				result = false;
			}
		}
		catch(Exception e)
		{
			// Any exception thrown while building or sending the request goes through the same
			// toast logic, using the exception message in place of the server message.
			AppLog.e("Test print failed.", e);
			
			String exceptionMessage = e.getMessage();
			if(exceptionMessage == null)
			{
				exceptionMessage = "";
			}

			String message;
			if(exceptionMessage.length() <= 0)
			{
				message = mContext.getString(R.string.test_print_failed);
			}
			else
			{
				String messageFormat = mContext.getString(R.string.test_print_failed_with_message);
				message = String.format(messageFormat, exceptionMessage);
			}

			this.showToast(message);
			result = false;
		}
		
		return result;
	}
	
	private boolean getStatus()
	{
		boolean result = true;
		
		try
		{
			String urlScheme = this.getUrlScheme();

			// The status request carries no parameters.
			HashMap<String, String> query = new HashMap< String,String>();

			String url = String.format(Locale.US, "%1$s://localhost:%2$d/Printer/Status", urlScheme, mServerPort);
			Map<String, String> retMap = HttpClient.get(url, query);
			String resultString = retMap.get("result");

			// Constant-first equals treats a missing result as failure without a separate null
			// check.
			if("OK".equals(resultString))
			{
				result = true;
			}
			else
			{
				String resultMessage = retMap.get("message");

				if(resultMessage == null)
				{
					resultMessage = "";
				}

				String logMessage = "Failed to retrieve status after test print.";
				if(resultMessage.length() > 0)
				{
					logMessage += "(" + resultMessage + ")";
				}
				AppLog.w(logMessage);

				String message;

				if(resultMessage.length() <= 0)
				{
					message = mContext.getString(R.string.failed_to_retrieve_status_after_test_print);
				}
				else
				{
					String messageFormat = mContext.getString(R.string.failed_to_retrieve_status_after_test_print_with_message);
					message = String.format(messageFormat, resultMessage);
				}

				this.showToast(message);
				result = false;
			}
		}
		catch(Exception e)
		{
			AppLog.e("Failed to retrieve status after test print.", e);
			
			String exceptionMessage = e.getMessage();
			if(exceptionMessage == null)
			{
				exceptionMessage = "";
			}

			String message;
			if(exceptionMessage.length() <= 0)
			{
				message = mContext.getString(R.string.failed_to_retrieve_status_after_test_print);
			}
			else
			{
				String messageFormat = mContext.getString(R.string.failed_to_retrieve_status_after_test_print_with_message);
				message = String.format(messageFormat, exceptionMessage);
			}

			this.showToast(message);
			result = false;
		}
		
		return result;
	}

	
	/**
	 * Toasts are posted rather than shown directly, so they appear on the Handler's thread
	 * whichever thread calls this.
	 */
	private void showToast(String message)
	{
		RunnableToast runnableToast = new RunnableToast(mContext, message);
		mHandler.post(runnableToast);
	}
	
	/**
	 * Chooses https when TLS is enabled and http otherwise; the server port is the same either
	 * way.
	 */
	private String getUrlScheme()
	{
		String urlScheme;
		if(mTlsEnabled)
		{
			urlScheme = "https";
		}
		else
		{
			urlScheme = "http";
		}
		
		return urlScheme;
	}
}
