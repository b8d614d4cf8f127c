package jp.co.telrinia.android.smapri.driver;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * ログ ファイル出力 スレッド クラスです。
 */
public class RunnableLogging implements Runnable {
	/** バッファード リーダー */
	private BufferedReader mBufferedReader;

	/** ログ ファイル */
	private LogFiles mLogFiles;

	/** 追加のログ ファイル */
	private LogFiles mAdditionalLogFiles;

	/**
	 * インスタンスを初期化します。
	 *
	 * @param bufferedReader
	 *            バッファード リーダー。
	 * @param logFiles
	 *            ログ ファイル。
	 * @param additionalLogFiles
	 *            追加のログ ファイル。
	 */
	public RunnableLogging(BufferedReader bufferedReader, LogFiles logFiles, LogFiles additionalLogFiles) {
		mBufferedReader = bufferedReader;
		mLogFiles = logFiles;
		mAdditionalLogFiles = additionalLogFiles;
	}

	/**
	 * ログ ファイル出力 スレッドを開始します。
	 */
	@Override
	public void run() {
		// With a null reader, nothing is written and the log files are not closed.
		if (mBufferedReader != null) {
			try {
				// バッファード ストリームから文字を読み取る
				String logItem = AppLog.readLogItem(mBufferedReader);
				while (logItem != null) {
					// Write failures are ignored per item, so one failing destination stops
					// neither the other destination nor the loop.
					try {
						// ログ ファイルに出力する
						mLogFiles.writeLog(logItem);
					} catch (IOException e1) {
						// ログ ファイル出力が失敗した場合、無視する。
					}

					try {
						if (mAdditionalLogFiles != null) {
							// 追加のログ ファイルに出力する
							mAdditionalLogFiles.writeLog(logItem);
						}
					} catch (IOException e) {
						// ログ ファイル出力が失敗した場合、無視する。
					}

					// The loop ends when readLogItem returns null.
					logItem = AppLog.readLogItem(mBufferedReader);
				}
			} catch (IOException e) {
				// バッファード ストリームの読み取りが失敗した場合、例外を破棄する。
				// 何もしない。
			} finally {
				// Both files are closed at end of stream or after a read failure. Each close has
				// its own try, so a failure closing one still closes the other.
				try {
					mLogFiles.close();
				} catch (IOException e1) {
					// ファイル クローズ が失敗した場合、例外を破棄する。
					// 何もしない。
				}

				try {
					if (mAdditionalLogFiles != null) {
						// ファイル クローズする
						mAdditionalLogFiles.close();
					}
				} catch (IOException e) {
					// ファイル クローズ が失敗した場合、例外を破棄する。
					// 何もしない。
				}
			}
		}
	}
}
