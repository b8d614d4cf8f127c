/*
 * Wraps a context and a message so that a short Toast can be posted as a Runnable, as
 * RunnableTestPrint does through its Handler.
 */
package jp.co.telrinia.android.smapri.driver;

import android.content.Context;
import android.widget.Toast;

public class RunnableToast
implements Runnable
{
	private Context mContext;
	private String mMessage;
	
	public RunnableToast(Context context, String message)
	{
		mContext = context;
		mMessage = message;
	}

	@Override
	public void run()
	{
		Toast toast = Toast.makeText(mContext, mMessage, Toast.LENGTH_SHORT);
		toast.show();
	}
}
