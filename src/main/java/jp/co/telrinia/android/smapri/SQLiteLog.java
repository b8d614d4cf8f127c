/*
 * Stores log entries for the SATO_SmaPri_Driver tag in an SQLite table instead of logcat, and
 * reads them back as formatted text. Every level method records the caller's process and thread
 * IDs, makes sure the shared static adapter exists, then calls setLog, which opens the database,
 * inserts one row and closes it again. getLogsSqlite opens the same adapter to read the newest
 * rows. CheckDeleteHistory runs the age-based purge at most once per calendar day for each
 * process.
 */
package jp.co.telrinia.android.smapri;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.telrinia.android.smapri.data.db.adapters.LogsHistoryAdapter;
import jp.co.telrinia.android.smapri.data.db.models.LogsHistoryModel;

public class SQLiteLog {


	/**
	 * Shared by every caller and created lazily from the first Context passed in; Context
	 * arguments on later calls are ignored.
	 */
	private static LogsHistoryAdapter mDbAdapter;

	private static final String LOG_TAG = "SATO_SmaPri_Driver";
	/**
	 * Formatted date of the last purge. It starts out different from any formatted date, so the
	 * first CheckDeleteHistory call in a process always purges.
	 */
	private static String mStrDate = "";

	/**
	 * Get the print history log from the print status database
	 *
	 * @param [in] context Application context
	 * @param [in] record Restricts the acquired log to the latest records.
	 * @return Print history log
	 */
	public static synchronized List<String> getLogsSqlite(Context context, int record) {

		List<String> logsList = new ArrayList<String>();
		// Ensures the adapter exists before open(); without this, a read before any log write
		// would hit a null adapter.
		writeLogToSqlite(context);
		mDbAdapter.open();
		
		try {
			// A record count of 0 returns every row; otherwise only the last `record` rows come
			// back.
			List<LogsHistoryModel> logsListModel = mDbAdapter.getLogsHistoryRecord(record);
			for (LogsHistoryModel logsModel : logsListModel) {
				// Each entry becomes a header and then the message, e.g. "[ <time> 1234: 5678
				// E/SATO_SmaPri_Driver ]\n<message>".
				logsList.add("[ " + logsModel.getTimeCastOfSimpleDateFormat() + " " + 
						logsModel.getProcessId() + ": " + logsModel.getThreadId() + " " + 
						logsModel.getLogLevel() + "/" + logsModel.getTag() + " ]\n" + 
						logsModel.getMessage());
			}
		} finally {
			// Runs in finally so the connection closes even when the query or the formatting
			// throws.
			mDbAdapter.close();
			
		}
		
		return logsList;
	}

	/**
	 * Only initializes the adapter. It is synchronized so that two threads logging at once cannot
	 * each create their own adapter.
	 */
	private static synchronized void writeLogToSqlite(Context context){
		// Initialize SQlite
		if (null == mDbAdapter) {
			mDbAdapter = new LogsHistoryAdapter(context);
		}

	}


	/**
	 * e(String, log)Write error level to the SQLite
	 *
	 * @param log {@link String} for writing to SQLite
	 * @param context Application context
	 */
	public static void eSqlite(String log, Context context){
		// The IDs are taken on the caller's thread, before the synchronized setLog call, so the
		// stored thread ID is the thread that logged.
		String processId = String.valueOf(android.os.Process.myPid());
		String threadId = String.valueOf(android.os.Process.myTid());
		writeLogToSqlite(context);
		setLog(log, "E", processId, threadId);
	}

	/**
	 * e(String) Write error level to the SQLite
	 * @param log {@link String} for writing to SQLite
	 * @param throwable It is written with the writing log
	 * @param context Application context
	 */
	public static void eSqlite(String log, Throwable throwable, Context context){
		String processId = String.valueOf(android.os.Process.myPid());
		String threadId = String.valueOf(android.os.Process.myTid());
		// The stack trace goes on the lines after the message, so it is stored in the same row.
		log = log + "\n" + Log.getStackTraceString(throwable);
		writeLogToSqlite(context);
		setLog(log, "E", processId, threadId);
	}

	/**
	 * w(String) Write warn level to the SQLite
	 *
	 * @param log {@link String} for writing to SQLite
	 * @param context Application context
	 */
	public static void wSqlite(String log, Context context){
		String processId = String.valueOf(android.os.Process.myPid());
		String threadId = String.valueOf(android.os.Process.myTid());
		writeLogToSqlite(context);
		setLog(log, "W", processId, threadId);
	}

	/**
	 * w(String) Write warn level to the SQLite
	 *
	 * @param throwable It is written with the writing log
	 * @param context Application context
	 */
	public static void wSqlite(Throwable throwable, Context context){
		String processId = String.valueOf(android.os.Process.myPid());
		String threadId = String.valueOf(android.os.Process.myTid());
		// With no message given, the fixed tag text becomes the first line and the stack trace
		// follows.
		String log = "SATO_SmaPri_Driver" + "\n" + Log.getStackTraceString(throwable);
		writeLogToSqlite(context);
		setLog(log, "W", processId, threadId);
	}

	/**
	 * w(String) Write warn level to the SQLite
	 *
	 * @param log {@link String} for writing to SQLite
	 * @param throwable It is written with the writing log
	 * @param context Application context
	 */
	public static void wSqlite(String log, Throwable throwable, Context context){
		String processId = String.valueOf(android.os.Process.myPid());
		String threadId = String.valueOf(android.os.Process.myTid());
		log = log + "\n" + Log.getStackTraceString(throwable);
		writeLogToSqlite(context);
		setLog(log,  "W", processId, threadId);
	}

	/**
	 * i(String) Write info level to the SQLite
	 *
	 * @param log {@link String} for writing to SQLite
	 * @param context Application context
	 */
	public static void iSqlite(String log, Context context){
		String processId = String.valueOf(android.os.Process.myPid());
		String threadId = String.valueOf(android.os.Process.myTid());
		writeLogToSqlite(context);
		setLog(log, "I", processId, threadId);
	}

	/**
	 * i(String) Write info level to the SQLite
	 *
	 * @param log {@link String} for writing to SQLite
	 * @param throwable It is written with the writing log
	 * @param context Application context
	 */
	public static void iSqlite(String log, Throwable throwable, Context context){
		String processId = String.valueOf(android.os.Process.myPid());
		String threadId = String.valueOf(android.os.Process.myTid());
		log = log + "\n" + Log.getStackTraceString(throwable);
		writeLogToSqlite(context);
		setLog(log, "I", processId, threadId);
	}

	/**
	 * d(String) Write debug level to the SQLite
	 *
	 * @param log {@link String} for writing to SQLite
	 * @param context Application context
	 */
	public static void dSqlite(String log, Context context){
		String processId = String.valueOf(android.os.Process.myPid());
		String threadId = String.valueOf(android.os.Process.myTid());
		writeLogToSqlite(context);
		setLog(log, "D", processId, threadId);
	}

	/**
	 * d(String) Write debug level to the SQLite
	 *
	 * @param log {@link String} for writing to SQLite
	 * @param throwable It is written with the writing log
	 * @param context Application context
	 */
	public static void dSqlite(String log, Throwable throwable, Context context){
		String processId = String.valueOf(android.os.Process.myPid());
		String threadId = String.valueOf(android.os.Process.myTid());
		log = log + "\n" + Log.getStackTraceString(throwable);
		writeLogToSqlite(context);
		setLog(log, "D", processId, threadId);
	}

	/**
	 * v(String) Write verbose level to the SQLite
	 *
	 * @param log {@link String} for writing to SQLite
	 * @param context Application context
	 */
	public static void vSqlite(String log, Context context){
		String processId = String.valueOf(android.os.Process.myPid());
		String threadId = String.valueOf(android.os.Process.myTid());
		writeLogToSqlite(context);
		setLog(log, "V", processId, threadId);
	}

	/**
	 * v(String) Write verbose level to the SQLite
	 *
	 * @param log {@link String} for writing to SQLite
	 * @param throwable It is written with the writing log
	 * @param context Application context
	 */
	public static void vSqlite(String log, Throwable throwable, Context context){
		String processId = String.valueOf(android.os.Process.myPid());
		String threadId = String.valueOf(android.os.Process.myTid());
		log = log + "\n" + Log.getStackTraceString(throwable);
		writeLogToSqlite(context);
		setLog(log, "V", processId, threadId);
	}

	/**
	 * Write the log to SQLite
	 *
	 * @param log Log message being written
	 * @param logLevel Log level being written
	 */
	public static synchronized void setLog(String log, String logLevel, String processId, String threadId) {

		// Requires mDbAdapter to have been created already, as the level methods do. Because the
		// method is synchronized, inserts from different threads never overlap on the shared
		// adapter.
		mDbAdapter.open();
		try {
			// Represents the data stored in the SQLite
			LogsHistoryModel logsHistory = new LogsHistoryModel();

			logsHistory.setMessage(log);
			logsHistory.setTag(LOG_TAG);
			logsHistory.setLogLevel(logLevel);
			// Stored as epoch milliseconds; the age-based purge compares this column against a
			// cutoff in the same unit.
			logsHistory.setTime(getCurrentTime());
			logsHistory.setProcessId(processId);
			logsHistory.setThreadId(threadId);

			mDbAdapter.insertOneDownloadHistoryRecord(logsHistory);

		} catch (Exception e) {
			e.toString();
		} finally {
			// The database is closed after every single write, so no connection stays open between
			// log calls.
			mDbAdapter.close();
		}
	}

	/**
	 * Acquire current time
	 *
	 * @return 1970/1/1 00:00 from UTC (ms) without a time zone
	 */
	private static Long getCurrentTime(){
		Long currentTime = System.currentTimeMillis();
		return currentTime;
	}

	/**
	 * The day check uses the default time zone. Because mStrDate is static, repeated calls on the
	 * same day do nothing until the date string changes.
	 */
	public static void CheckDeleteHistory(Context context, int logMaxDay, int logMaxSize){
		Date date = new Date();
		SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy/MM/dd");
		String strDate = simpleDate.format(date);
		if (!strDate.equals(mStrDate)){
			mStrDate = strDate;
			DeleteHistory(context, logMaxDay);
		}
	}

	/**
	 * Creates the adapter itself because a purge can run before anything has been logged.
	 */
	private static synchronized void DeleteHistory(Context context, int logMaxDay){
		// Initialize SQlite
		if (null == mDbAdapter) {
			mDbAdapter = new LogsHistoryAdapter(context);
		}

		mDbAdapter.open();
		boolean isDeleted = mDbAdapter.deleteHistoryRecodeAddingForAfterDays(logMaxDay);
		mDbAdapter.close();

		// The log entry about the purge is written only when rows were actually removed; iSqlite
		// re-enters this class's monitor, which the current thread already holds.
		if (isDeleted){
			String strMsg = String.format(Locale.US, "The print log passed for %d days was cleared.", logMaxDay);
			iSqlite(strMsg, context);
		}
	}

	/**
	 * Trims by file size instead of by age. The message reports the limit in MB, matching how
	 * deleteHistoryRecodeBySize reads logSizeLimitMB.
	 */
	private static synchronized void DeleteHistoryBySize(Context context, int logMaxDay, int logMaxSize){
		// Initialize SQlite
		if (null == mDbAdapter) {
			mDbAdapter = new LogsHistoryAdapter(context);
		}

		mDbAdapter.open();
		boolean isDeleted = mDbAdapter.deleteHistoryRecodeBySize(logMaxDay, logMaxSize);
		mDbAdapter.close();

		if (isDeleted){
			String strMsg = String.format(Locale.US, "The print log was cleared because it exceeded the maximum size (%dMB).", logMaxSize);
			iSqlite(strMsg, context);
		}
	}
}
