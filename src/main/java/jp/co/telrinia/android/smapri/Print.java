/*
 * Prints a Format on a Printer and allows only one print per instance at a time. The blocking
 * printFormat takes a flag under a lock, builds the commands, connects if needed and checks status
 * before sending and, when needed, afterwards. It closes the connection on I/O, timeout or printer
 * errors, or when keepAlive is false. The listener overload runs the blocking call on a new
 * thread.
 */
package jp.co.telrinia.android.smapri;

import java.io.IOException;
import java.util.List;

import jp.co.telrinia.android.printer.Printer;
import jp.co.telrinia.android.printer.PrinterErrorException;
import jp.co.telrinia.android.printer.PrinterStatus;
import jp.co.telrinia.android.printer.ReadTimeoutException;
import jp.co.telrinia.smapri.FieldValueException;
import jp.co.telrinia.smapri.Format;
import jp.co.telrinia.smapri.FormatCommandBuilder;

/**
 * 印刷用のクラス。
 */
public class Print {
	/** プリンタ */
	private Printer mPrinter;
	/** 印刷中判定、
	 * <br>
	 * このフラグがtrueの間は印刷コマンドを受け付けない。*/
	private Boolean mIsPrinting;
	/** 印刷中判定の排他用ロック */
	private final Object mPrintingLock = new Object();
	
	/**
	 * コンストラクタ。
	 * @param printer 設定済みのプリンタ
	 */
	public Print(Printer printer) {
		mPrinter = printer;
		mIsPrinting = false;
	}
	
	/**
	 * フォーマットを印字します。
	 * @param format フォーマット
	 * @param keepAlive プリンタとの接続を維持する場合はtrue, 維持しない場合はfalse
	 * @throws PrintInProgressException 印刷中
	 * @throws FieldValueException 項目値セット失敗
	 * @throws IOException 通信失敗
	 * @throws ReadTimeoutException 応答がなかった場合
	 * @throws PrinterErrorException プリンタの何らかのエラーを受信または印字コマンドを送信できないステータス（印字・NG）
	 */
	public void printFormat(Format format, boolean keepAlive)
			throws PrintInProgressException, FieldValueException, IOException, ReadTimeoutException, PrinterErrorException {
		// 印刷中をチェックします。
		synchronized (mPrintingLock) {
			// The check and the set happen under one lock. The throw comes before the try, so a
			// rejected call never reaches the finally and cannot clear the flag held by the
			// running print.
			if (mIsPrinting) throw new PrintInProgressException();
			mIsPrinting = true;
		}
		try {
			// 印刷コマンドを作成します。
			FormatCommandBuilder commandBuilder = new FormatCommandBuilder(format);
			// The commands are built before connecting, so a FieldValueException leaves the
			// connection untouched.
			List<byte[]> commands = commandBuilder.getPrintCommand();
			// プリンタに接続します。
			if (mPrinter.isConnected() == false) mPrinter.connect();
			try {
				// プリンタのステータスを取得します。
				PrinterStatus status = mPrinter.getStatus();
				// ステータスにより、印刷不可の場合に例外を出します。
				if (status.isSendable() == false) throw new PrinterErrorException();
				// 印刷コマンドを送信します。
				boolean nakReceived = false;
				// A PrinterErrorException on one command is only recorded, and the remaining
				// commands are still sent. Afterwards the status is read again, and only an
				// unrecoverable error throws.
				for (byte[] command : commands) {
					try {
						mPrinter.writePrintCommand(command);
					}
					catch (PrinterErrorException e) {
						// 例外が返ったことを覚えます。
						nakReceived = true;
					}
				}
				// 印刷コマンドに応答がない場合、またはエラーを受信した場合は、
				// ステータスを取得して状態をチェックします。
				if (mPrinter.isResponseForPrintCommand() == false || nakReceived) {
					// ステータスを取得します。
					PrinterStatus status2 = mPrinter.getStatus();
					// ステータスにより、印刷不可の場合に例外を出します。
					if (status2.isUnrecoverableError()) throw new PrinterErrorException();
				}
				// Keep aliveをチェックします。
				if (keepAlive == false) mPrinter.close();
			} catch (IOException e) {
				e.printStackTrace();
				// The connection is closed before rethrowing so that the next print reconnects.
				mPrinter.close();
				throw e;
			} catch (ReadTimeoutException e) {
				e.printStackTrace();
				mPrinter.close();
				throw e;
			} catch (PrinterErrorException e) {
				e.printStackTrace();
				mPrinter.close();
				throw e;
			}
		}
		finally {
			// 印刷中フラグを下げます。
			synchronized (mPrintingLock) {
				mIsPrinting = false;
			}
		}
	}
	
	/**
	 * 別スレッドでフォーマットを印字します。
	 * @param format フォーマット
	 * @param keepAlive プリンタとの接続を維持する場合はtrue, 維持しない場合はfalse
	 * @param listener イベントリスナ
	 */
	public void printFormat(Format format, boolean keepAlive, OnPrintListener listener) {
		// Each call starts a new thread. A print that overlaps another reports
		// PrintInProgressException through the listener's onException.
		RunnablePrintFormat runnablePrintFormat = new RunnablePrintFormat(this, format, keepAlive, listener);
		Thread thread = new Thread(runnablePrintFormat);
		thread.start();
	}

	/**
	 * 印刷中か判定します。
	 * @return 印刷中時は、true、印刷中でない場合はfalse。
	 */
	public boolean isPrinting() {
		synchronized (mPrintingLock) {
			return mIsPrinting;
		}
	}
}
