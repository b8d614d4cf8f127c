/*
 * Writes a batch of log strings through a LogFiles instance, closes it, and shows a short toast.
 * run does not write directly. It posts the work to a Handler created in the constructor, so all
 * of it happens on that thread's looper.
 */
package jp.co.telrinia.android.smapri.driver;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

/**
 * ログの書き込み処理
 */
public class RunnableLoggingSqlite implements Runnable
{
	private List<String> mLogs;
	private LogFiles mLogFiles;
	private Context mContext;
	private final Handler mHandler;

	/**
	 * @param logs ログ
	 * @param logFiles ログFiles
	 * @param context Context
	 */
	RunnableLoggingSqlite(List<String> logs, LogFiles logFiles, Context context)
	{
		this.mLogs = logs;
		this.mLogFiles = logFiles;
		this.mContext = context;

		// Handler() binds to the constructing thread's looper, so this object must be built on a
		// thread that has one.
		this.mHandler = new Handler();
	}

	/**
     * ログをSQLiteに保存する。
     */
	public void run()
	{
		this.mHandler.post(new Runnable(){
			public void run()
			{
				if(RunnableLoggingSqlite.this.mLogs == null)
				{
					return;
				}

				try
				{
					for(String log : RunnableLoggingSqlite.this.mLogs)
					{
						try
						{
							// An IOException on one entry is ignored, so the remaining entries are
							// still written.
							RunnableLoggingSqlite.this.mLogFiles.writeLog(log);
						}
						catch(IOException e)
						{
							// 書き込みに失敗した場合、継続する
						}
					}
				}
				catch(Exception e)
				{
					// データベースに関する例外
				}
				finally
				{
					try
					{
						// Runs in finally, so close and the toast happen even after a failure. If
						// close throws IOException, the toast is skipped.
						RunnableLoggingSqlite.this.mLogFiles.close();

						// 何を保存したか分かりづらいので、このタイミングのトーストは修正した方がイイのかも
						Toast.makeText(
								RunnableLoggingSqlite.this.mContext
								,RunnableLoggingSqlite.this.mContext.getString(R.string.log_save)
								,Toast.LENGTH_SHORT).show();
					}
					catch(IOException e)
					{
					}
				}
			}
		});

	}
}
