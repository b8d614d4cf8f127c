/*
 * Wraps android.util.Log behind one tag and a shared level, and reads that tag's entries back by
 * running logcat. Each e/w/i/d/v call asks isLoggable, which compares the requested priority with
 * mLogLevel under sLogLevelLock. The default of 0 matches no priority, so nothing is logged until
 * setLogLevel is called. getLogs dumps the buffer once, while startToSaveLogs keeps logcat running
 * for a RunnableLogging thread and stores its LogFiles for exportLogs to reuse.
 */
package jp.co.telrinia.android.smapri.driver;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class AppLog {
	private final static String LOG_TAG = "SATO_SmaPri_Driver";

	/**
	 * Holds an android.util.Log priority such as Log.WARN; 0 is below every priority, so it turns
	 * output off.
	 */
	private static volatile Integer mLogLevel = 0;
	private static final Object sLogLevelLock = new Object();
	/**
	 * Replaced, with the old one closed, on each successful startToSaveLogs; exportLogs compares
	 * its file name to decide whether to reuse it.
	 */
	private static LogFiles mLogFiles = null;
	private static LogFiles mAdditionalLogFiles = null;

	public static int getLogLevel() {
		synchronized (sLogLevelLock) {
			return mLogLevel;
		}
	}

	public static void setLogLevel(int logLevel) {
		synchronized (sLogLevelLock) {
			AppLog.mLogLevel = logLevel;
		}
	}

	/**
	 * Returns the LOG_TAG entries now in the logcat buffer, one string per entry; on an
	 * IOException it logs the failure and returns what was read so far, possibly an empty list.
	 */
	public static List<String> getLogs() {
		ArrayList<String> logs = new ArrayList<String>();

		// -d makes logcat print the buffer and exit, so the read loop ends; -v long gives the
		// bracketed headers readLogItem looks for.
		String command = "logcat -d -v long " + LOG_TAG + ":* *:S";

		Process process = null;
		try {
			java.lang.Runtime runtime = java.lang.Runtime.getRuntime();
			process = runtime.exec(command);
			InputStream is = process.getInputStream();
			InputStreamReader isr = new InputStreamReader(is, "UTF-8");
			BufferedReader br = new BufferedReader(isr);

			String logString = "";
			for(logString = readLogItem(br);logString != null;logString = readLogItem(br)) {
				logs.add(logString);
			}
			
		} catch (IOException e) {
			Log.e(LOG_TAG, "Failed to retrieve logs.", e);
		} finally {
			// Closes all three pipes and destroys the process even after a read failure.
			if (process != null) {
				try {
					process.getInputStream().close();
					process.getOutputStream().close();
					process.getErrorStream().close();
				} catch (IOException e) {
				}
				process.destroy();
			}
		}

		return logs;
	}

	/**
	 * Returns the running logcat process, or null if it could not be started, in which case the
	 * stored LogFiles are left untouched.
	 */
	public static Process startToSaveLogs(String fileName, String additionalFileName) {
		Process process = null;

		String command = "logcat -v long " + LOG_TAG + ":* *:S";

		try {
			java.lang.Runtime runtime = java.lang.Runtime.getRuntime();
			process = runtime.exec(command);
		} catch (IOException e) {
			Log.e(LOG_TAG, "Failed to save the log file.", e);
		}
		if (process != null) {
			InputStream os = process.getInputStream();
			InputStreamReader osr = new InputStreamReader(os);
			BufferedReader or = new BufferedReader(osr);

			// Reads and drops lines while output is ready, stopping once nothing arrives for 100
			// ms, so output present at start never reaches the logging thread.
			boolean isCanceled = false;
			while (!isCanceled) {
				try {
					if (or.ready())
						or.readLine();
					else {
						Thread.sleep(100);
						if (!or.ready())
							isCanceled = true;
					}
				} catch (IOException e) {
					break;
				} catch (InterruptedException e) {
					break;
				}
			}
			
			// Close failures are ignored so the new session can still start.
			if (AppLog.mLogFiles != null) {
				try {
					AppLog.mLogFiles.close();
				} catch (IOException e) {
				}
			}
			if (AppLog.mAdditionalLogFiles != null) {
				try {
					AppLog.mAdditionalLogFiles.close();
				} catch (IOException e) {
				}
			}
			AppLog.mLogFiles = new LogFiles(fileName);
			// A null or empty name means no second file; the thread then gets null for it.
			if (additionalFileName == null) {
				AppLog.mAdditionalLogFiles = null;
			} else if (additionalFileName.length() <= 0) {
				AppLog.mAdditionalLogFiles = null;
			} else {
				AppLog.mAdditionalLogFiles = new LogFiles(additionalFileName);
			}

			Runnable runnableLogging = new RunnableLogging(or, AppLog.mLogFiles, AppLog.mAdditionalLogFiles);
			Thread loggingThread = new Thread(runnableLogging);
			loggingThread.start();
		}
		return process;
	}

	/**
	 * Exports from the LogFiles being written when its name equals logFileName, otherwise from a
	 * new LogFiles for that name; IOException from export reaches the caller.
	 */
	public static void exportLogs(String logFileName, String exportFileName) throws IOException {
		LogFiles lf = null;
		if (AppLog.mLogFiles == null) {
			// ログファイルが無い場合は、指定されたファイル名のログファイルを生成。
			lf = new LogFiles(logFileName);
		} else {
			String fileName = AppLog.mLogFiles.getFileName();
			if (fileName == null) {
				// ログファイルが無い場合は、指定されたファイル名のログファイルを生成。
				lf = new LogFiles(logFileName);
			} else if (fileName.equals(logFileName)) {
				lf = AppLog.mLogFiles;
			} else {
				// 今記録しているファイルが指定されたものと違うので、違うファイル名として新しく生成。
				lf = new LogFiles(logFileName);
			}
		}

		lf.export(exportFileName);
	}

	/**
	 * Skips lines until one starts with [ and ends with ], then joins the following lines with
	 * newlines up to a blank line or end of stream. For [ h ], abc, def and an empty line it
	 * returns [ h ]\nabc\ndef; it returns null when the stream ends before any header, which ends
	 * the callers' loops.
	 */
	public static String readLogItem(BufferedReader br) throws IOException {
        String header = br.readLine();

        boolean headerEnd = false;
        while (header != null && !headerEnd) {
            if (header.startsWith("[") && header.endsWith("]"))
            	headerEnd = true;
            else
            	header = br.readLine();
        }
        
        String message = null;
        if (header == null) {
        	message = null;
        } else {
        	message = "";
            String line = br.readLine();
            boolean messageEnd = false;
            while (!messageEnd) {
            	if (line == null)
                	messageEnd = true;
                else if (line.length() <= 0)
                	messageEnd = true;
                else if (message.length() > 0)
            		message += "\n" + line;
            	else
            		message += line;
            	
            	if (!messageEnd) {
            		line = br.readLine();
            	}
            }
        }

        String logItemString = header == null? null : header + "\n" + message;
        return logItemString;
	}

	/**
	 * Sends an {@link Log#ERROR} log message.
	 * @param msg ログメッセージ
	 */
	public static void e(String msg) {
		if (isLoggable(Log.ERROR)) {
			Log.e(LOG_TAG, msg);
		}
	}

	/**
	 * Sends an {@link Log#ERROR} log message and log the exception.
	 * @param msg ログメッセージ
	 * @param tr 例外
	 */
	public static void e(String msg, Throwable tr) {
		if (isLoggable(Log.ERROR)) {
			Log.e(LOG_TAG, msg, tr);
		}
	}

	/**
	 * Sends a {@link Log#WARN} log message.
	 * @param msg ログメッセージ
	 */
	public static void w(String msg) {
		if (isLoggable(Log.WARN)) {
			Log.w(LOG_TAG, msg);
		}
	}

	/**
	 * Sends a {@link Log#WARN} log message and log the exception.
	 * @param tr 例外
	 */
	public static void w(Throwable tr) {
		if (isLoggable(Log.WARN)) {
			Log.w(LOG_TAG, tr);
		}
	}

	/**
	 * Sends a {@link Log#WARN} log message and log the exception.
	 * @param msg ログメッセージ
	 * @param tr 例外
	 */
	public static void w(String msg, Throwable tr) {
		if (isLoggable(Log.WARN)) {
			Log.w(LOG_TAG, msg, tr);
		}
	}


	/**
	 * Sends an {@link Log#INFO} log message.
	 * @param msg ログメッセージ
	 */
	public static void i(String msg) {
		if (isLoggable(Log.INFO)) {
			Log.i(LOG_TAG, msg);
		}
	}

	/**
	 * Sends an {@link Log#INFO} log message.
	 * @param msg ログメッセージ
	 * @param force ログレベルが0以外であれば、ログレベルに関わらず出力するかどうかを示します。
	 */
	public static void i(String msg, boolean force) {
		// force bypasses the level only when logging is not off: at level 0 a forced message is
		// still dropped.
		if ((force && mLogLevel != 0) || isLoggable(Log.INFO)) {
			Log.i(LOG_TAG, msg);
		}
	}

	/**
	 * Sends an {@link Log#INFO} log message and log the exception.
	 * @param msg ログメッセージ
	 * @param tr 例外
	 */
	public static void i(String msg, Throwable tr) {
		if (isLoggable(Log.INFO)) {
			Log.i(LOG_TAG, msg, tr);
		}
	}

	/**
	 * Sends a {@link Log#DEBUG} log message.
	 * @param msg ログメッセージ
	 */
	public static void d(String msg) {
		if (isLoggable(Log.DEBUG)) {
			Log.d(LOG_TAG, msg);
		}
	}

	/**
	 * Sends a {@link Log#DEBUG} log message and log the exception.
	 * @param msg ログメッセージ
	 * @param tr 例外
	 */
	public static void d(String msg, Throwable tr) {
		if (isLoggable(Log.DEBUG)) {
			Log.d(LOG_TAG, msg, tr);
		}
	}

	/**
	 * Sends a {@link Log#VERBOSE} log message.
	 * @param msg ログメッセージ
	 */
	public static void v(String msg) {
		if (isLoggable(Log.VERBOSE)) {
			Log.v(LOG_TAG, msg);
		}
	}

	/**
	 * Sends a {@link Log#VERBOSE} log message and log the exception.
	 * @param msg ログメッセージ
	 * @param tr 例外
	 */
	public static void v(String msg, Throwable tr) {
		if (isLoggable(Log.VERBOSE)) {
			Log.v(LOG_TAG, msg, tr);
		}
	}

	/**
	 * Treats mLogLevel as a threshold: a priority passes when the level equals it or any lower
	 * priority. With Log.WARN, verbose, debug and info fail and warn, error and assert pass.
	 */
	private static boolean isLoggable(int level) {
		boolean isLoggableVerbose;
		boolean isLoggableDebug;
		boolean isLoggableInfo;
		boolean isLoggableWarn;
		boolean isLoggableError;
		boolean isLoggableAssert;
		synchronized (sLogLevelLock) {
			isLoggableVerbose = AppLog.mLogLevel == Log.VERBOSE ? true : false;
			// || binds tighter than ?:, so each flag also inherits the one above.
			isLoggableDebug = isLoggableVerbose || AppLog.mLogLevel == Log.DEBUG ? true : false;
			isLoggableInfo = isLoggableDebug || AppLog.mLogLevel == Log.INFO ? true : false;
			isLoggableWarn = isLoggableInfo || AppLog.mLogLevel == Log.WARN ? true : false;
			isLoggableError = isLoggableWarn || AppLog.mLogLevel == Log.ERROR ? true : false;
			isLoggableAssert = isLoggableError || AppLog.mLogLevel == Log.ASSERT ? true : false;
		}

		switch (level) {
		case Log.VERBOSE:
			return isLoggableVerbose;

		case Log.DEBUG:
			return isLoggableDebug;

		case Log.INFO:
			return isLoggableInfo;

		case Log.WARN:
			return isLoggableWarn;

		case Log.ERROR:
			return isLoggableError;

		case Log.ASSERT:
			return isLoggableAssert;
		}

		// Any level outside VERBOSE to ASSERT is never logged.
		return false;
	}
}
