/*
 * Keeps a queue of print jobs stored in a spool directory under the app's files directory, and
 * sends their commands to a printer from one background thread started by start(). createPrintJob
 * adds jobs only while that thread is alive. run() takes the head job, sends its commands one key
 * at a time, retries after a delay on connection or printer-status failures, and removes the job
 * once it has no commands and is no longer in progress. All shared state is guarded by the
 * instance monitor, and notifyAll wakes the worker on new jobs, pause, resume and stop. Status
 * changes reach a listener through a Handler, and the pause flag and next ID number are kept in
 * files.
 */
package jp.co.telrinia.android.smapri.driver.spooler;

import android.content.Context;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

import jp.co.telrinia.android.printer.PrinterOnlineStatusType;
import jp.co.telrinia.android.printer.PrinterStatus;
import jp.co.telrinia.android.smapri.driver.AppLog;
import jp.co.telrinia.android.smapri.driver.printer.CommandWriter;
import jp.co.telrinia.android.smapri.driver.printer.PrinterConnection;
import jp.co.telrinia.android.smapri.driver.printer.PrinterConnectionException;
import jp.co.telrinia.android.smapri.driver.printer.PrinterStatusException;

/**
 * スプーラクラス.
 */
public class Spooler implements Runnable {
	/** 印字ジョブの再送間隔 */
	public static final int RETRANSMISSION_INTERVAL = 1000;	//ms
	/** スプールディレクトリ名 */
	private static final String SPOOLER_DIRECTORY_NAME = "spool";
	/** 印字ジョブIDの保存ファイル名 */
	private static final String SPOOLER_FILE_NAME = "spooler.dat";
	/** スプールの一時停止状態を保存するファイル名 */
	private static final String PAUSE_FILE_NAME = "pause";

	/** コンテキスト */
	private Context mContext;
	/** プリンタ接続 */
	private PrinterConnection mPrinterConnection;
	/** 印字ジョブキュー */
	private LinkedList<PrintJob> mPrintJobs;

	/** 状態が変化した場合に実行されるリスナー */
	private OnStatusChangeListener mOnStatusChangeListener;
	/** 状態が変化した場合に発行されるリスナーのハンドラ */
	private Handler mOnStatusChangeHandler;
	/** スレッド */
	private Thread mThread;
	/** 一時停止にしているかどうかを示すフラグ */
	private boolean mIsPaused;
	/** 現在の状態 */
	private SpoolerStatus mStatus;

	/** 印字ジョブの次のシーケンス番号 */
	private int mNextIdNumber;

	/**
	 * コンストラクタ.
	 * @param	context				コンテキスト
	 * @param	printerConnection	通信設定
	 */
	protected Spooler(Context context, PrinterConnection printerConnection) {
		mContext = context;
		mPrinterConnection = printerConnection;
		mPrintJobs = new LinkedList<PrintJob>();

		mOnStatusChangeListener = null;
		mOnStatusChangeHandler = null;
		mThread = null;
		// The pause state is read back from the pause file, so a spooler paused before the process
		// ended starts paused.
		mIsPaused = isExistPauseFile();

		// Starts as STOP with no printer status; run() moves it to WAITING when the worker begins.
		mStatus = new SpoolerStatus(SpoolerStatus.StatusType.STOP, null);
		// This is only a placeholder: getInstance then calls loadIdNumber, which sets it to at
		// least 1.
		mNextIdNumber = 0;
	}

	/**
	 * インスタンスを取得する.
	 * @param	context				コンテキスト
	 * @param	printerConnection	通信設定
	 * @return	Spooler
	 */
	public static Spooler getInstance(Context context, PrinterConnection printerConnection) {
		Spooler spooler = new Spooler(context, printerConnection);

		// The directory is created here when missing, so that PrintJob.load and later job files
		// have a place.
		File spoolerDirectory = spooler.getSpoolerDirectory();
		if ( !spoolerDirectory.isDirectory() ) {
			spoolerDirectory.mkdir();
		}
		PrintJob[] printJobs = PrintJob.load(spoolerDirectory);
		for ( int n = 0; n < printJobs.length; n++ ) {
			spooler.mPrintJobs.add(printJobs[n]);
		}

		// This must follow the loop above, because loadIdNumber raises the next ID above the ID of
		// every job just loaded.
		spooler.loadIdNumber();

		return spooler;
	}

	/**
	 * 状態が変化した場合に実行されるリスナーを設定する.
	 * @param	listener	リスナー
	 */
	public synchronized void setOnStatusChangeListener(OnStatusChangeListener listener) {
		mOnStatusChangeListener = listener;
		// The no-argument Handler binds to the calling thread's Looper, so listener callbacks run
		// on that thread, not on the spooler thread.
		mOnStatusChangeHandler = new Handler();
	}

	/**
	 * スレッドが動作中かどうかを取得する.
	 * @return	スレッドが動作中の場合は true、動作していない場合は false
	 */
	public synchronized boolean isAlive() {
		// After stop() or stopForce() clears mThread this returns false even while run() is still
		// finishing.
		return (mThread == null)? false : mThread.isAlive();
	}

	/**
	 * 呼び出したスレッドが現在のスプーラスレッドかどうかを取得する.
	 * @return	現在のスプーラスレッドの場合は true
	 */
	private synchronized boolean isCurrentSpoolerThread() {
		// The worker learns it was stopped by this identity check: stop() and stopForce() set
		// mThread to null, so the old thread no longer matches and the wait helpers throw
		// SpoolerNotAliveException.
		return mThread == Thread.currentThread();
	}

	/**
	 * スレッドを開始する.
	 */
	public synchronized void start() {
		// After stop() or stopForce() has cleared mThread, a fresh Thread is made here.
		if ( mThread == null ) {
			mThread = new Thread(this);
		}
		// This keeps a second start() call from starting a thread that is already running, which
		// Thread.start rejects.
		if ( !mThread.isAlive() ) {
			mThread.start();
		}
	}

	/**
	 * スレッドを停止する.
	 * <p>停止できない場合はPrintJobRemainingExceptionが発行されます。</p>
	 * @throws	PrintJobRemainingException	スプール内に印字ジョブが残っている場合
	 */
	public synchronized void stop() throws PrintJobRemainingException {
		if ( mThread != null ) {
			// Stopping is refused while any job is queued, including one the worker is still
			// sending.
			if ( !mPrintJobs.isEmpty() ) {
				throw new PrintJobRemainingException();
			}

			mThread = null;
		}
		// The pause is cleared even when no thread was running, so the next start() begins
		// unpaused.
		mIsPaused = false;
		deletePauseFile();
		// Wakes the spooler thread so it sees that it is no longer mThread and leaves run().
		notifyAll();
	}

	/**
	 * スレッドを強制停止する.
	 */
	public synchronized void stopForce() {
		//削除しながら走査するため、コピーした配列を使う
		for ( PrintJob printJob : mPrintJobs.toArray(new PrintJob[0]) ) {
			// Only jobs still marked in progress are dropped; any other job stays in the queue and
			// in the spool directory.
			if ( printJob.isInProgress() ) {
				//印字中だった場合は強制削除
				deletePrintJob(printJob);
			}
		}

		// Unlike stop(), remaining jobs do not block this, and the pause flag and pause file are
		// left as they are.
		mThread = null;
		notifyAll();
	}

	/**
	 * 一時停止状態にあるかどうかを取得する.
	 * @return	一時停止状態の場合はtrue、それ以外はfalse
	 */
	public synchronized boolean isPaused() {
		return mIsPaused;
	}

	/**
	 * スレッドを一時停止する.
	 */
	public synchronized void pause() {
		mIsPaused = true;
		// The pause file lets the paused state outlive the process; the constructor reads it back.
		createPauseFile();
		// This wakes the worker so it can report PAUSE at once from peekPrintJob or
		// waitDuringSuspend, or cut short a timed wait.
		notifyAll();
	}

	/**
	 * スレッドを再開する.
	 */
	public synchronized void resume() {
		mIsPaused = false;
		deletePauseFile();
		// This wakes a worker that is blocked in peekPrintJob or waitDuringSuspend.
		notifyAll();
	}

	/**
	 * 状態を取得する.
	 * @return	SpoolerStatus
	 */
	public synchronized SpoolerStatus getStatus() {
		return mStatus;
	}
	
	/**
	 * 状態を設定する.
	 * @param	status			ステータス
	 * @param	printerStatus	プリンタステータス
	 */
	private synchronized void setStatus(SpoolerStatus.StatusType status, PrinterStatus printerStatus) {
		boolean change = true;

		// A PRINTING report with no printer status is ignored while the state is PRINTING or an
		// error, offline or stop state. This keeps each new send attempt from replacing the error
		// shown to the listener. From WAITING, PAUSE or STOP it is applied.
		if ( mStatus != null && status == SpoolerStatus.StatusType.PRINTING && printerStatus == null ) {
			SpoolerStatus.StatusType oldStatus = mStatus.getStatus();
			switch ( oldStatus ) {
			case PRINTING:							//印字中からの変化
			case PRINTER_OFFLINE:
			case PRINTER_STOP:
			case CONNECTION_ERROR:
			case PRINTER_ERROR:
				change = false;
				break;
			}
		}

		if ( change ) {
			SpoolerStatus oldStatus = mStatus;
			mStatus = new SpoolerStatus(status, printerStatus);

			//前回のプリンタステータスと比較
			int oldPrinterStatusCode = (oldStatus == null)? -1 : oldStatus.getPrinterStatusCode();
			int newPrinterStatusCode = (mStatus == null)? -1 : mStatus.getPrinterStatusCode();
			boolean detailStatusChanged = false;
			// For printer-caused states, a change in the printer status code alone also counts as
			// a change, for example PRINTER_ERROR with one code followed by PRINTER_ERROR with
			// another.
			switch ( mStatus.getStatus() ) {
			case PRINTER_OFFLINE:				//プリンタ起因の状態ではプリンタステータスの変化も確認する
			case PRINTER_STOP:
			case PRINTER_ERROR:
				detailStatusChanged = ( oldPrinterStatusCode == newPrinterStatusCode )? false : true;
				break;
			case STOP:
			case WAITING:
			case PRINTING:
			case PAUSE:
			case CONNECTION_ERROR:
			default:
				break;
			}

			// The listener hears only of real changes: if both the state type and the printer
			// status code are equal, nothing is posted.
			if ( !oldStatus.equals(mStatus) || detailStatusChanged ) {
				//状態が変化した場合は、リスナーを呼び出す
				if ( mOnStatusChangeHandler != null ) {
					// The new status object is captured, so the listener gets this state even if
					// mStatus changes before the Handler runs.
					RunnableOnStatusChange onStatusChange =
						new RunnableOnStatusChange(mOnStatusChangeListener, mStatus);
					mOnStatusChangeHandler.post(onStatusChange);
				}
			}
		}
	}

	/**
	 * 印字ジョブを生成する.
	 * @param	jobName			ジョブ名
	 * @param	tcCharacter		Tc文字の指定
	 * @param	progressMax		進捗の最大値
	 * @return	PrintJob
	 * @throws	SpoolerNotAliveException	スレッドが終了している場合
	 * @throws	IOException					入出力エラーが発生した場合
	 */
	public synchronized PrintJob createPrintJob(String jobName, Boolean tcCharacter, int progressMax) throws SpoolerNotAliveException, IOException {
		// isAlive() reads mThread, so jobs are refused before start() and after stop() or
		// stopForce().
		if ( !isAlive() ) {
			//スレッドが開始されていない場合
			throw new SpoolerNotAliveException();
		}
		File spoolerDirectory = getSpoolerDirectory();
		// The job takes the current sequence number. updateIdNumber then increments it and saves
		// it, so the next job and a restarted spooler do not reuse it.
		PrintJob printJob = PrintJob.create(mNextIdNumber, spoolerDirectory, jobName, tcCharacter, progressMax);
		mPrintJobs.add(printJob);
		updateIdNumber();
		notifyAll();	//待っているスレッドを再開させる
		return printJob;
	}

	/**
	 * スプールに保存されている印字ジョブの個数を取得する.
	 * @return	印字ジョブ数
	 */
	public synchronized int getPrintJobCount() {
		int nSpoolData = mPrintJobs.size();
		return nSpoolData;
	}

	/**
	 * スプールに保存されている印字ジョブをすべて取得する.
	 * @return	PrintJob[]
	 */
	public synchronized PrintJob[] getAllPrintJobs() {
		PrintJob[] result = mPrintJobs.toArray(new PrintJob[0]);
		return result;
	}

	/**
	 * 指定した印字ジョブを削除する.
	 * @param	printJob				印字ジョブ
	 */
	public synchronized void deletePrintJob(PrintJob printJob) {
		if ( printJob != null ) {
			// A null job is ignored; the job's stored data is removed through PrintJob.delete
			// before it is dropped from the queue.
			printJob.delete();
			mPrintJobs.remove(printJob);
		}
	}

	/**
	 * スプールに保存されているすべての印字ジョブを削除する.
	 */
	public synchronized void deleteAllPrintJobs() {
		// Every job's data is deleted first and the queue is emptied in one step afterwards, so
		// the list is not changed while it is being iterated.
		for ( PrintJob printJob : mPrintJobs ) {
			printJob.delete();
		}
		mPrintJobs.clear();
	}

	@Override
	public void run() {
		AppLog.i("Spooler is started.");
		// WAITING is reported before the first peek; peekPrintJob keeps it or switches to PAUSE.
		setStatus(SpoolerStatus.StatusType.WAITING, null);
		try {
			while ( true ) {
				// This blocks until a job exists and the spooler is not paused. It throws
				// SpoolerNotAliveException once this thread is no longer mThread, which is how the
				// outer loop normally ends.
				PrintJob printJob = peekPrintJob();

				Boolean isTcCharacter = printJob.isTcCharacter();

				// One writer is made per job and reused for each of its commands.
				CommandWriter commandWriter = new CommandWriter(mPrinterConnection, null, 0);
				Integer commandKey = printJob.getFirstCommandKey();
				boolean isInProgress = printJob.isInProgress();
				// A job stays current while it has commands or PrintJob still reports it in
				// progress, so the worker keeps polling a job that may receive more commands.
				while ( commandKey != null || isInProgress ) {
					boolean complete = false;
					// This retries the same command key until it is sent, or is found empty or
					// unreadable.
					while ( !complete && commandKey != null ) {
						//一時停止状態の場合は続行可能まで待機
						waitDuringSuspend();

						byte[] command = null;
						try {
							command = printJob.getCommand(commandKey);
						} catch ( IOException e ) {
							AppLog.e("Spooler could not retrieve commands from a print job.", e);
						}
						// An unreadable or empty command is treated as done, so one bad entry does
						// not stall the queue; it is deleted below like a sent one.
						if ( command == null ) {
							complete = true;
						} else if ( command.length <= 0 ) {
							complete = true;
						} else {
							try {
								setStatus(SpoolerStatus.StatusType.PRINTING, null);
									//プリンタにコマンドを送信する
									CommandWriter.StatusCheckType type;
									if ( mPrinterConnection.isMultiItemSending() ) {
										type = CommandWriter.StatusCheckType.MULTI_ITEM_SENDING;
									} else {
										type = CommandWriter.StatusCheckType.SINGLE_ITEM_SENDING;
									}
									ArrayList<byte[]> list=new ArrayList<byte[]>();
									list.add(command);
									commandWriter.writePrintCommandToPrinter(
											list,
											isTcCharacter, type, true, CommandWriter.StatusCheckType.NONE
										);
									// complete becomes true only after the write returns without
									// an exception. Any exception leaves it false, so the same
									// command is retried after the delay below.
									complete = true;
								PrinterStatus printerStatus = commandWriter.getLastPrinterStatus();
								// This second PRINTING report carries a printer status, so
								// setStatus accepts it even while an error state is shown, which
								// clears that error.
								setStatus(SpoolerStatus.StatusType.PRINTING, printerStatus);
							} catch ( PrinterConnectionException e ) {
								setStatus(SpoolerStatus.StatusType.CONNECTION_ERROR, null);
								// After a connection failure the worker waits up to 10 seconds
								// here, then up to one more retransmission interval below, before
								// it retries. A notifyAll can end either wait early.
								long startTime = System.nanoTime();
								waitUntilTimeout(startTime, 10 * 1000);
							} catch ( PrinterStatusException e ) {
								PrinterStatus printerStatus = e.getPrinterStatus();
								PrinterOnlineStatusType onlineStatus = printerStatus.getOnlineStatus();
								boolean stopStatus = printerStatus.getStopStatus();
								// ERROR is checked before OFFLINE, and OFFLINE before the stop
								// flag. A status with none of these is reported as PRINTING, but
								// the command stays unsent and is retried.
								if ( onlineStatus == PrinterOnlineStatusType.ERROR ) {
									setStatus(SpoolerStatus.StatusType.PRINTER_ERROR, printerStatus);
								} else if ( onlineStatus == PrinterOnlineStatusType.OFFLINE ) {
									setStatus(SpoolerStatus.StatusType.PRINTER_OFFLINE, printerStatus);
								} else if ( stopStatus ) {
									setStatus(SpoolerStatus.StatusType.PRINTER_STOP, printerStatus);
								} else {
									setStatus(SpoolerStatus.StatusType.PRINTING, printerStatus);
								}
							}
						}

						if ( !complete ) {
							long startTime = System.nanoTime();
							waitUntilTimeout(startTime, RETRANSMISSION_INTERVAL);
						}
					}

					// A null key here means the job is still in progress with no commands left, so
					// the worker polls again after the interval; a new job or a pause can wake it
					// sooner.
					if ( commandKey == null ) {
						//新しいコマンドが追加されるまで待機
						long startTime = System.nanoTime();
						waitUntilTimeout(startTime, RETRANSMISSION_INTERVAL);
					} else {
						// A command is removed only after it has been sent or skipped, so a failed
						// command is still first at the next getFirstCommandKey.
						printJob.deleteCommand(commandKey);
					}

					commandKey = printJob.getFirstCommandKey();
					isInProgress = printJob.isInProgress();
				}

				// The job has no commands and is not in progress: its data and queue entry are
				// removed, and the outer loop takes the next head.
				deletePrintJob(printJob);
			}
		} catch ( SpoolerNotAliveException e ) {
		}

		// This is reached after stop() or stopForce(), and listeners then see STOP.
		setStatus(SpoolerStatus.StatusType.STOP, null);
		AppLog.i("Spooler is stopped.");
	}

	/**
	 * スプール内の最初の印字ジョブを取得する.
	 * <p>スプール内にデータがない場合は、スレッドは待機状態になります。</p>
	 * @return	PrintJob
	 * @throws	SpoolerNotAliveException	待機中にスレッドが終了した場合
	 */
	private synchronized PrintJob peekPrintJob() throws SpoolerNotAliveException {
		// This is checked before waiting, so a thread that has already been replaced never blocks
		// here.
		if ( !isCurrentSpoolerThread() ) {
			throw new SpoolerNotAliveException();
		}

		PrintJob printJob = mPrintJobs.peek();
		// A pause holds back even an available job. The head is read again after each wake,
		// because notifyAll is also sent for events that leave the queue empty.
		while ( printJob == null || mIsPaused ) {
			try {
				if ( mIsPaused ) {
					setStatus(SpoolerStatus.StatusType.PAUSE, null);
				} else {
					setStatus(SpoolerStatus.StatusType.WAITING, null);
				}

				//スレッドの停止、一時停止状態の解除、印字ジョブの追加、のいずれかが発生するまで待機
				wait();
				if ( !isCurrentSpoolerThread() ) {
					throw new SpoolerNotAliveException();
				}
				printJob = mPrintJobs.peek();
			} catch ( InterruptedException e ) {
			}
		}
		return printJob;
	}

	/**
	 * スレッドが一時停止中の場合は解除されるまで待機する.
	 * @throws	SpoolerNotAliveException	待機中にスレッドが終了した場合
	 */
	private synchronized void waitDuringSuspend() throws SpoolerNotAliveException {
		// Same check as in peekPrintJob; a stopped worker leaves run() from here even when not
		// paused.
		if ( !isCurrentSpoolerThread() ) {
			throw new SpoolerNotAliveException();
		}

		while ( mIsPaused ) {
			try {
				setStatus(SpoolerStatus.StatusType.PAUSE, null);

				//スレッドの停止、一時停止状態の解除、のいずれかが発生するまで待機
				wait();
				if ( !isCurrentSpoolerThread() ) {
					throw new SpoolerNotAliveException();
				}
			} catch ( InterruptedException e ) {
			}
		}
	}

	/**
	 * タイムアウトします.
	 * タイムアウト後はこのメソッドを実行したスレッドが再開します。
	 * タイムアウトに設定した時間は目安としてください。
	 * @param	startTime			開始時刻(ns)
	 * @param	timeoutMillis		タイムアウト時間(ms)
	 * @throws	SpoolerNotAliveException	待機中にスレッドが終了した場合
	 */
	private synchronized void waitUntilTimeout(long startTime, long timeoutMillis) throws SpoolerNotAliveException {
		long currentTime = System.nanoTime();
		// The limit is converted to nanoseconds to compare with System.nanoTime differences; for
		// example, 1000 ms with 300 ms already elapsed gives a wait of 700 ms.
		long nanos = timeoutMillis * 1000000;

		long waitTime;
		long elapsed = currentTime - startTime;
		long rest = nanos - elapsed;
		// A negative elapsed time or a used-up budget gives no wait, and then the alive checks are
		// skipped too.
		if ( nanos > 0 && elapsed >= 0 && rest > 0 ) {
			waitTime = rest / 1000000;
		} else {
			waitTime = 0;
		}

		if ( waitTime > 0 ) {
			if ( !isCurrentSpoolerThread() ) {
				throw new SpoolerNotAliveException();
			}
	
			try {
				// wait releases the monitor so other calls can proceed, and any notifyAll ends the
				// delay early.
				this.wait( waitTime );
			} catch ( InterruptedException e ) {
			}

			// This is checked again after waking, so a stop during the delay ends run().
			if ( !isCurrentSpoolerThread() ) {
				throw new SpoolerNotAliveException();
			}
		}
	}

	/**
	 * タイムアウトします.
	 * タイムアウトに設定した時間は目安です。
	 * @param	waitTime	待機時間(ms)
	 * @param	startTime	開始時刻(ns)
	 * @param	timeoutMillis		タイムアウト時間(ms)
	 * @return	タイムアウトの場合は true を、waitTime のみ待った場合は false を返します
	 */
	protected static boolean waitWithTimeout( long waitTime, long startTime, long timeoutMillis) {
		// Without any lock, this sleeps for the smaller of waitTime and the time left before the
		// timeout. Example: waitTime 500 ms with 200 ms of a 1000 ms timeout left sleeps 200 ms
		// and returns false; true comes only from a call made after the timeout has passed.
		long nanos = timeoutMillis * 1000000;

		boolean isTimeout = false;
		// A zero or negative timeout turns off the timeout check and simply sleeps for waitTime.
		if ( nanos > 0 ) {
			long elapsed = System.nanoTime() - startTime;
			long rest = nanos - elapsed;
			if ( elapsed >= 0 && rest > 0 ) {
				long timeToTimeout = rest / 1000000;
				waitTime = Math.min( timeToTimeout, waitTime);
			} else {
				waitTime = 0;
				isTimeout = true;	//タイムアウトした！
			}
		}

		if ( waitTime > 0 ) {
			try {
				Thread.sleep( waitTime );
			} catch ( InterruptedException e ) {
			}
		}
		return isTimeout;
	}


	/**
	 * 印字ジョブのシーケンス番号を読み込む.
	 */
	private void loadIdNumber() {
		// The default is 1 when spooler.dat is missing, empty or not a number; an empty file makes
		// readLine return null, which parseInt rejects.
		mNextIdNumber = 1;
		File spoolerDirectory = getSpoolerDirectory();
		File spoolerFile = new File(spoolerDirectory, SPOOLER_FILE_NAME);
		try {
			FileReader fr = new FileReader(spoolerFile);
			BufferedReader br = new BufferedReader(fr);
			try {
				String line = br.readLine();
				mNextIdNumber = Integer.parseInt(line);
			} finally {
				br.close();
			}
		} catch ( NumberFormatException e ) {
		} catch ( IOException e ) {
		}
		// A stored value above 1000000000 restarts the sequence at 1; the loop below still lifts
		// it past any job left in the queue.
		if ( mNextIdNumber > 1000000000 ) {
			mNextIdNumber = 1;
		}

		// The queue must already be filled: the next ID ends up greater than every stored job's
		// ID, for example a file value of 5 with a stored job 9 gives 10.
		for ( PrintJob printJob : mPrintJobs ) {
			int idNumber = printJob.getIdNumber();
			mNextIdNumber = Math.max(mNextIdNumber, idNumber + 1);
		}
	}

	/**
	 * 印字ジョブのシーケンス番号を更新する.
	 */
	private void updateIdNumber() {
		// This is called after the job that used the old number exists. A failed write is ignored,
		// and the next load still raises the counter above the IDs of jobs left in the spool.
		mNextIdNumber++;
		File spoolerDirectory = getSpoolerDirectory();
		File spoolerFile = new File(spoolerDirectory, SPOOLER_FILE_NAME);
		try {
			FileWriter fw = new FileWriter(spoolerFile);
			BufferedWriter bw = new BufferedWriter(fw);
			try {
				String line = Integer.toString(mNextIdNumber);
				bw.write(line);
				bw.newLine();
			} finally {
				bw.close();
			}
		} catch ( IOException e ) {
		}
	}

	/**
	 * 一時停止状態にするためのファイルを作成する.
	 */
	private void createPauseFile() {
		File spoolerDirectory = getSpoolerDirectory();
		File pauseFile = new File(spoolerDirectory, PAUSE_FILE_NAME);
		try {
			// createNewFile returns false when the file already exists, so pausing twice logs a
			// warning although the spooler stays paused.
			boolean result = pauseFile.createNewFile();
			if ( !result ) {
				AppLog.w("The pause file can not be created.");
			}
		} catch (IOException e) {
			AppLog.w("The pause file can not be created.", e);
		}
	}

	/**
	 * 一時停止状態にするためのファイルを削除する.
	 */
	private void deletePauseFile() {
		File spoolerDirectory = getSpoolerDirectory();
		File pauseFile = new File(spoolerDirectory, PAUSE_FILE_NAME);
		pauseFile.delete();
	}

	/**
	 * 一時停止状態にするためのファイルがあるかどうかを確認する.
	 * @return ファイルが存在する場合は true を、存在しない場合は false を返す
	 */
	private boolean isExistPauseFile() {
		File spoolerDirectory = getSpoolerDirectory();
		File pauseFile = new File(spoolerDirectory, PAUSE_FILE_NAME);
		// isFile is used, so a directory with that name does not count as paused.
		return pauseFile.isFile();
	}

	private File getSpoolerDirectory() {
		// The path is resolved on each call from the context's files directory; all spool files
		// live in its spool subdirectory.
		File fileDir = mContext.getFilesDir();
		File spoolDir = new File(fileDir.getPath(), SPOOLER_DIRECTORY_NAME);
		return spoolDir;
	}

	/**
	 * ステータスが変化した際に発行されるリスナー.
	 */
	public interface OnStatusChangeListener {
		/**
		 * ステータスが変化した際に発行される.
		 * @param	status				変化したスプーラステータス
		 */
		void onStatusChange(SpoolerStatus status);
	}
}
