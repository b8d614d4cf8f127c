/*
 * Sends lists of print command byte arrays either into a spooler print job or, when no spooler job
 * can be used, straight to the printer over a PrinterConnection. writePrintCommand tries the
 * spooler first and falls back to writePrintCommandToPrinter only on SpoolerNotAliveException. The
 * direct path connects, then for each item optionally checks and waits on printer status before
 * sending and checks it again afterwards, with isSendable and isNeedToWait deciding from the
 * detail status, buffer status and stop flag. mConnectedPrinter and mLastPrinterStatus are reset
 * on each write and hold the latest results for the getters.
 */
package jp.co.telrinia.android.smapri.driver.printer;

import java.io.IOException;
import java.util.List;

import jp.co.telrinia.android.printer.Printer;
import jp.co.telrinia.android.printer.PrinterBufferStatusType;
import jp.co.telrinia.android.printer.PrinterDetailStatusType;
import jp.co.telrinia.android.printer.PrinterErrorException;
import jp.co.telrinia.android.printer.PrinterOnlineStatusType;
import jp.co.telrinia.android.printer.PrinterStatus;
import jp.co.telrinia.android.smapri.driver.AppLog;
import jp.co.telrinia.android.smapri.driver.spooler.PrintJob;
import jp.co.telrinia.android.smapri.driver.spooler.PrintJobAlreadyDeletedException;
import jp.co.telrinia.android.smapri.driver.spooler.Spooler;
import jp.co.telrinia.android.smapri.driver.spooler.SpoolerNotAliveException;

// 印刷コマンドをプリンタまたはスプーラーへ書き込むクラス
public class CommandWriter {
	// プリンタ準備完了待ちタイムアウト時間[msec]
	private static final int PRINTER_READY_TIMEOUT = 10000;
	// プリンタ準備完了待ち判定周期[msec]
	private static final int PRINTER_READY_MONITORING_INTERVAL = 200;
	
	// コマンドを送信する際にステータス確認をするタイミングの種類
	public static enum StatusCheckType {
		NONE,	// ステータス確認しない場合
		SINGLE_ITEM_SENDING,	 // ページ毎に送信する場合
		MULTI_ITEM_SENDING		// ジョブの塊で送信する場合
	}
	
	private PrinterConnection mPrinterConnection;
	private Printer mConnectedPrinter;
	private Spooler mSpooler;
	/**
	 * Passed unchanged to createPrintJob.
	 */
	private int mProgressMax;
	/**
	 * Once created, the job is kept for the rest of this writer's life, so later writes and
	 * prepare calls all add to the same job.
	 */
	private PrintJob mOutputPrintJob;
	private PrinterStatus mLastPrinterStatus;
	
	// コンストラクタ
	public CommandWriter(PrinterConnection printerConnection, Spooler spooler, int progressMax) {
		mPrinterConnection = printerConnection;
		mSpooler = spooler;
		mProgressMax = progressMax;
		
		mConnectedPrinter = null;
		mOutputPrintJob = null;
		mLastPrinterStatus = null;
	}
	
	// プリンタ接続情報を取得する
	public PrinterConnection getPrinterConnection()
	{
		return mPrinterConnection;
	}
	
	// 書き込みしているインタフェースの情報を取得する
	public Printer getConnectedPrinter()
	{
		return mConnectedPrinter;
	}
	
	// 最後に受け取ったプリンタステータスを取得する
	public PrinterStatus getLastPrinterStatus()
	{
		return mLastPrinterStatus;
	}
	
	// プリントコマンドの書き込みの準備をする
	public void prepare(String title, Boolean enableTraditionalChinese) throws IOException, PrintJobAlreadyDeletedException {
		mConnectedPrinter = null;
		mLastPrinterStatus = null;
		
		try {
			// Lets a caller open the job before any data is written; a SpoolerNotAliveException is
			// ignored and leaves the job unset, so a later write retries creation and otherwise
			// falls back to the printer.
			if (mOutputPrintJob == null && mSpooler != null) {	// ジョブが始まっていないときは新規作成する
				mOutputPrintJob = mSpooler.createPrintJob(title, enableTraditionalChinese, mProgressMax);
			}
		} catch (SpoolerNotAliveException ex) {}
	}

	// コマンドデータを書き込む
	//   Returns: trueの場合、エラーなく書き込み完了。falseの場合はエラーを検出した。
	public boolean writePrintCommand(String title, List<byte[]> buffer, Boolean enableTraditionalChinese,
			StatusCheckType checkStatusBeforePrint, boolean waitForPrinterReady, StatusCheckType checkStatusAfterPrint)
			throws PrinterConnectionException, PrinterStatusException, IOException, PrintJobAlreadyDeletedException {
		
		boolean writtenToSpooler = false;
		try {
			// IOException and PrintJobAlreadyDeletedException propagate without a fallback; only
			// SpoolerNotAliveException sends the data to the printer instead.
			writePrintCommandToSpooler(title, buffer, enableTraditionalChinese);	// ジョブスプーラーへの書き込みを試みる
			writtenToSpooler = true;
		} catch (SpoolerNotAliveException ex) {}
		
		// ジョブスプーラーに書き込みが成功した場合、何もせずに返す
		// （プリンタへ直接書き込みを行う場合のみ、以降の処理を行う）
		boolean allOK;
		if (writtenToSpooler) {
			allOK = true;
		} else {
			// 渡されたデータをすべてプリンタへ書き込む
			allOK = writePrintCommandToPrinter(buffer, enableTraditionalChinese,
					checkStatusBeforePrint, waitForPrinterReady, checkStatusAfterPrint);
		}
		return(allOK);
	}

	// 渡されたデータをすべて出力先印刷ジョブへ書き込む
	protected void writePrintCommandToSpooler(String title, List<byte[]> buffer, Boolean enableTraditionalChinese)
			throws SpoolerNotAliveException, IOException, PrintJobAlreadyDeletedException {
		mConnectedPrinter = null;
		mLastPrinterStatus = null;
		
		if (mOutputPrintJob == null && mSpooler != null) {	// ジョブが始まっていないときは新規作成する
			mOutputPrintJob = mSpooler.createPrintJob(title, enableTraditionalChinese, mProgressMax);	// may throw IOException
		}
		// Reached with no spooler and no job; the exception tells writePrintCommand to use the
		// printer path.
		if (mOutputPrintJob == null) {
			throw new SpoolerNotAliveException();
		}
		
		mOutputPrintJob.addCommand(buffer);	// may throw IOException
	}

	// 渡されたデータをすべてプリンタへ書き込む
	//   Returns: trueの場合、エラーなく書き込み完了。falseの場合はエラーを検出した。
	public boolean writePrintCommandToPrinter(List<byte[]> buffer, Boolean enableTraditionalChinese,
			StatusCheckType checkStatusBeforePrint, boolean waitForPrinterReady, StatusCheckType checkStatusAfterPrint)
			throws PrinterConnectionException, PrinterStatusException {
		mConnectedPrinter = null;
		mLastPrinterStatus = null;
		
		mConnectedPrinter = mPrinterConnection.connect();	// may throw PrinterConnectionException
		// プリント応答がデバイスサポートされているか判断する
		boolean supportAck = (mConnectedPrinter != null) && mConnectedPrinter.isResponseForPrintCommand();
		
		boolean result = true;
		int count = buffer.size();
		// Stops after the first item whose post-send check finds an online ERROR; later items are
		// not sent and false is returned. Status problems before sending throw instead.
		for (int i = 0; i < count && result; i++) {
			byte[] commands = buffer.get(i);
			if (checkStatusBeforePrint != StatusCheckType.NONE) {
				// 印刷前のステータスを取得してチェックする
				// 2件目以降は常にプリンタの準備完了を待つ
				mLastPrinterStatus = getPrinterStatus(checkStatusBeforePrint, waitForPrinterReady || (i > 0));
				boolean okToSend = isSendable(mLastPrinterStatus, checkStatusBeforePrint);
				if (!okToSend) {
					AppLog.w("The printer is not ready to print.");
					throw new PrinterStatusException(mLastPrinterStatus);
				}
			}
			
			boolean printerNG = false;
			try {
				mPrinterConnection.writePrintCommand(commands, enableTraditionalChinese);	// may throw PrinterConnectionException, PrinterErrorException
			} catch (PrinterErrorException ex) {
				printerNG = true;
			}
			// 必要なら、プリンタのエラー有無をチェックする
			//   ・印刷後のエラーチェックをオプションとして判断する場合 または
			//   ・印刷コマンド送信エラーを受け取った場合 または
			//   ・プリント応答がデバイスサポートされていない場合に
			//   エラーチェックが実施される
			if (checkStatusAfterPrint != StatusCheckType.NONE || printerNG || !supportAck) {
				// Waiting happens only when the caller asked for both an after-print check and
				// readiness; a check forced by a send error or missing acknowledgement reads the
				// status once.
				boolean ensureReady = (checkStatusAfterPrint != StatusCheckType.NONE) && waitForPrinterReady;	// ready応答有無のチェックありの場合だけ指定
				mLastPrinterStatus = getPrinterStatus(checkStatusAfterPrint, ensureReady);	// may throw PrinterConnectionException
				
				// An unrecoverable error throws only when the send failed or cannot be
				// acknowledged; otherwise only the online ERROR check below applies.
				if ((printerNG || !supportAck) && mLastPrinterStatus.isUnrecoverableError()) {
					AppLog.w("Unrecoverable error occurs on the printer.");
					throw new PrinterStatusException(mLastPrinterStatus);
				}
				// プリンタオンライン状態ERROR時は不正コマンドと判定する
				if (checkStatusAfterPrint != StatusCheckType.NONE && mLastPrinterStatus.getOnlineStatus() == PrinterOnlineStatusType.ERROR) {
					AppLog.w("Printer error occured after sending command.");
					result = false;
				}
			}
		}
		return(result);
	}
	
	// プリンタのステータスを取得する
	protected PrinterStatus getPrinterStatus(StatusCheckType statusCheckType, boolean ensureReady) throws PrinterConnectionException {
		PrinterStatus printerStatus = mPrinterConnection.getStatus();	// may throw PrinterConnectionException
		if (ensureReady) {
			// プリンタが準備完了状態になるまで待つ
			int timeout = (mConnectedPrinter == null) ? 0 : mConnectedPrinter.getReadTimeout();
			// The wait is at least 10000 ms and longer when the printer's read timeout is longer,
			// e.g. a 15000 ms read timeout gives 15000 ms.
			timeout = Math.max(timeout, PRINTER_READY_TIMEOUT);
			long start = System.nanoTime();
			boolean timeoutExceeded = false;
			boolean readyNeeded = isNeedToWait(printerStatus, statusCheckType);
			// Polls every 200 ms; on timeout the loop ends after one more status read and returns
			// that status even if the printer is still busy, leaving the decision to isSendable.
			while (readyNeeded && !timeoutExceeded) {
				AppLog.i("Waiting until the printer is ready to print...");
				timeoutExceeded = waitWithTimeout(PRINTER_READY_MONITORING_INTERVAL, start, timeout);
				printerStatus = mPrinterConnection.getStatus();
				readyNeeded = isNeedToWait(printerStatus, statusCheckType);
			}
		}
		return printerStatus;
	}
	
	// コマンドを送信してよいか否かを、プリンタのステータスから判断する
	protected static boolean isSendable(PrinterStatus printerStatus, StatusCheckType statusCheckType) {
		boolean okToSend;
		PrinterDetailStatusType detailStatus = printerStatus.getDetailStatus();
		// OFFLINE and ONLINE_WAITING never accept; ONLINE_IDLE accepts for both sending types when
		// getStopStatus is false and the status's isSendable is true; while printing or editing
		// only MULTI_ITEM_SENDING can accept, under the same conditions.
		switch (detailStatus) {
		// 以下のステータスは受付不可
		case OFFLINE:
		case ONLINE_WAITING:
			okToSend = false;
			break;
		case ONLINE_PRINTING:
		case ONLINE_EDITING:
			switch (statusCheckType) {
			case SINGLE_ITEM_SENDING:	// ページ単位で送信する場合、受付不可
				okToSend = false;
				break;
			case MULTI_ITEM_SENDING:	// 複数ページ単位で送信する場合、バッファに余裕があり一時停止していなければ受付
				okToSend = !printerStatus.getStopStatus();
				okToSend = okToSend && printerStatus.isSendable();
				break;
			default:	// ここには来ない
				okToSend = true;
				break;
			}
			break;
		case ONLINE_IDLE:
			switch (statusCheckType) {
			case SINGLE_ITEM_SENDING:
			case MULTI_ITEM_SENDING:	// バッファに余裕があり一時停止していなければ受付
				okToSend = !printerStatus.getStopStatus();
				okToSend = okToSend && printerStatus.isSendable();
				break;
			default:	// ここには来ない
				okToSend = true;
				break;
			}
			break;
		default:	// ここには来ない
			okToSend = false;
			break;
		}
		return okToSend;
	}
	
	// プリンタのステータスからコマンドを送信するためにプリンタの準備完了を待つべきか否かを判断する
	protected static boolean isNeedToWait(PrinterStatus printerStatus, StatusCheckType statusCheckType) {
		boolean needToWait;
		PrinterDetailStatusType detailStatus = printerStatus.getDetailStatus();
		PrinterBufferStatusType bufferStatus = printerStatus.getBufferStatus();
		switch (detailStatus) {
		// 以下のステータスの場合は待たない(待ってメリットが無い、または待っても無駄な状態)
		case OFFLINE:
		case ONLINE_WAITING:
			needToWait = false;
			break;
		case ONLINE_PRINTING:
		case ONLINE_EDITING:
			// For SINGLE_ITEM_SENDING a printing or editing printer is waited on until it leaves
			// that state or stops, matching isSendable rejecting single items then;
			// MULTI_ITEM_SENDING waits only while the buffer is NEAR_FULL.
			switch (statusCheckType) {
			case SINGLE_ITEM_SENDING:	// ページ単位で送信する場合、一時停止していなければ待つ
				needToWait = !printerStatus.getStopStatus();
				break;
			case MULTI_ITEM_SENDING:	// 複数ページ単位で送信する場合、バッファがnear fullなら待つ
				needToWait = (bufferStatus == PrinterBufferStatusType.NEAR_FULL);
				break;
			default:	// ここには来ない
				needToWait = false;
				break;
			}
			break;
		case ONLINE_IDLE:
			switch (statusCheckType) {
			case SINGLE_ITEM_SENDING:
			case MULTI_ITEM_SENDING:	// バッファがnear fullなら待つ
				needToWait = (bufferStatus == PrinterBufferStatusType.NEAR_FULL);
				break;
			default:	// ここには来ない
				needToWait = false;
				break;
			}
			break;
		default:	// ここには来ない
			needToWait = false;
			break;
		}
		return needToWait;
	}
	
	// 待ち時間を制御しながら待つ
    protected static boolean waitWithTimeout(long interval, long start, long timeoutMillis) {
        boolean timeoutExceeded = false;
        long timeoutNanos = timeoutMillis * 1000000L;
        // A timeout of zero or less disables the deadline: the full interval is slept and false is
        // returned.
        if (timeoutNanos > 0L) {
            long current = System.nanoTime();
            long elapsed = current - start;
            long remained = timeoutNanos - elapsed;
            if (elapsed >= 0L && remained > 0L) {
                // Shortens the last sleep to the time left. Example: timeout 10000 ms with 9900 ms
                // elapsed leaves 100 ms, so the 200 ms interval becomes 100.
                interval = Math.min(remained / 1000000L, interval);	// [msec]
            } else {	// elapsed < 0 や elapsed >= timeoutMillis のときはタイムアウト
                interval = 0L;
                timeoutExceeded = true;
            }
        }
        try {
            if (interval > 0) {
                Thread.sleep(interval);
            }
        } catch (InterruptedException ex) {}
        return timeoutExceeded;
    }
}
