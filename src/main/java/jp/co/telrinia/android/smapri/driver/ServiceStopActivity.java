/*
 * Stops the print service, but only after checking its spooler and any firmware download. onStart
 * binds to the service only when it is already started, and onServiceConnected then either stops
 * it at once (no queued jobs) or asks the user to confirm. stopPrintService waits either for the
 * firmware download thread or for the in-progress jobs, showing a progress dialog. A one-second
 * Timer posts checks to the UI thread through a Handler, and stopService is called when the wait
 * ends. Dismissing the dialog, whether on completion, by user cancel or from onStop, cancels the
 * timer and finishes the activity.
 */
package jp.co.telrinia.android.smapri.driver;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.telrinia.android.smapri.driver.handler.PrinterDownloadFirmwareHandler;
import jp.co.telrinia.android.smapri.driver.spooler.PrintJob;
import jp.co.telrinia.android.smapri.driver.spooler.Spooler;

public class ServiceStopActivity extends Activity {
	private static final int DIALOG_ID_SPOOLER_JOB_REMAINING_AT_SERVICE_STOP = 1;

	/**
	 * Holds what bindService returned, so onStop calls unbindService only for a binding that
	 * succeeded.
	 */
	private boolean mServiceBinding;
	private PrintService mPrintService;
	private Spooler mSpooler;
	/**
	 * Jobs seen in progress; they stay in the list after leaving the spooler so they can be
	 * counted as finished.
	 */
	private ArrayList<PrintJob> mProgressJobs;
	private ProgressDialog mProgressDialog;
	/**
	 * Set to null after each cancel so that the poll and the dismiss listener never cancel it
	 * twice.
	 */
	private Timer mProgressTimer;

	private ServiceConnection printService_ServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// PrintServiceへの接続が確立された。
			mPrintService = ((PrintService.HttpPrintBinder)service).getService();
			// A null service leaves the spooler null, which counts as zero jobs, so the service is
			// stopped straight away.
			if (mPrintService == null) {
				mSpooler = null;
			}
			else {
				mSpooler = mPrintService.getSpooler();
			}
			int printJobCount = (mSpooler == null) ? 0 : mSpooler.getPrintJobCount();
			if (printJobCount <= 0) {
				stopPrintService();
			}
			else {
				// OK goes on to stopPrintService; Cancel or the back key only finishes the
				// activity and leaves the service running.
				showDialog(DIALOG_ID_SPOOLER_JOB_REMAINING_AT_SERVICE_STOP);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// PrintServiceへの接続が解除された。
			mPrintService = null;
			mSpooler = null;
			ServiceStopActivity.this.finish();
		}
	};

	private DialogInterface.OnClickListener dialogSpoolerJobRemainingAtServiceStop_PositiveButton_Click =
	new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			stopPrintService();
		}
	};

	private DialogInterface.OnClickListener dialogSpoolerJobRemainingAtServiceStop_NegativeButton_Click =
	new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			ServiceStopActivity.this.finish();
		}
	};

	private DialogInterface.OnCancelListener dialogSpoolerJobRemainingAtServiceStop_Cancel =
	new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			ServiceStopActivity.this.finish();
		}
	};

	private DialogInterface.OnDismissListener progressDialog_dismiss =
	new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			// Runs for every dismissal, including a user cancel, which finishes the activity
			// without calling stopService.
			if (mProgressTimer != null) {
				mProgressTimer.cancel();
				mProgressTimer = null;
			}
			mProgressDialog = null;
			ServiceStopActivity.this.finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mServiceBinding = false;
		mPrintService = null;
		mSpooler = null;
		mProgressJobs = new ArrayList<PrintJob>();
		mProgressDialog = null;
		mProgressTimer = null;
	}

	@Override
	public void onStart() {
		super.onStart();

		ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		boolean isServiceRunning = ServiceStartActivity.isServiceRunning(activityManager, PrintService.class);
		if (isServiceRunning) {
			Intent intent = new Intent(this, PrintService.class);
			// Flags 0 mean no BIND_AUTO_CREATE, so binding cannot create the service if it stops
			// in the meantime.
			mServiceBinding = bindService(intent, printService_ServiceConnection, 0);
		}
		else {
			mServiceBinding = false;
			finish();
		}
	}

	@Override
	public void onStop() {
		if (mServiceBinding) {
			unbindService(printService_ServiceConnection);
			mPrintService = null;
			mSpooler = null;
		}

		// Dismissing here runs progressDialog_dismiss, which stops the polling timer before the
		// activity leaves view.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}

		super.onStop();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		switch (id) {
		// Only this id builds a dialog; any other id returns null.
		case DIALOG_ID_SPOOLER_JOB_REMAINING_AT_SERVICE_STOP:
			alertDialogBuilder.setTitle(getTitle());
			alertDialogBuilder.setMessage(R.string.spooler_job_remaining_at_service_stop_dialog_message);
			alertDialogBuilder.setPositiveButton(R.string.ok, dialogSpoolerJobRemainingAtServiceStop_PositiveButton_Click);
			alertDialogBuilder.setNegativeButton(R.string.cancel, dialogSpoolerJobRemainingAtServiceStop_NegativeButton_Click);
			alertDialogBuilder.setOnCancelListener(dialogSpoolerJobRemainingAtServiceStop_Cancel);
			dialog = alertDialogBuilder.create();
			break;
		}

		return dialog;
	}

	private void stopPrintService() {
		Thread thread = PrinterDownloadFirmwareHandler.getDownloadingThread();
		boolean isFimwareDownloading = (thread == null) ? false : thread.isAlive();

		// The in-progress snapshot is taken before branching but is only used by the spooler
		// branch.
		mProgressJobs.clear();
		if (mSpooler != null) {
			PrintJob[] allPrintJobs = mSpooler.getAllPrintJobs();
			for (PrintJob printJob : allPrintJobs) {
				if (printJob.isInProgress()) {
					mProgressJobs.add(printJob);
				}
			}
		}

		// The download wait comes first even when jobs are in progress; once the thread dies the
		// service is stopped without waiting for jobs.
		if (isFimwareDownloading) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setTitle(getTitle());
			mProgressDialog.setMessage(getString(R.string.waiting_for_completion_of_downloading_firmware));
			mProgressDialog.setCancelable(true);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setOnDismissListener(progressDialog_dismiss);
			mProgressDialog.show();
			TimerTask task = new TimerTask() {
				// Built while stopPrintService runs on the UI thread, so the posted runnable runs
				// there and may touch the dialog and fields.
				private Handler mHandler = new Handler();
				@Override
				public void run() {
					Runnable runnable = new Runnable() {
						public void run() {
							// Guards ticks that were already posted when the dialog was dismissed
							// and the field cleared.
							if (mProgressDialog != null) {
								Thread thread = PrinterDownloadFirmwareHandler.getDownloadingThread();
								boolean isFimwareDownloading = (thread == null) ? false : thread.isAlive();
								if (!isFimwareDownloading) {
									if (mProgressTimer != null) {
										mProgressTimer.cancel();
										mProgressTimer = null;
									}
									mProgressDialog.dismiss();

									Intent intent = new Intent(ServiceStopActivity.this, PrintService.class);
									stopService(intent);
								}
							}
						}
					};
					mHandler.post(runnable);
				}
			};

			mProgressTimer = new Timer();
			// Delay 0 with period 1000 ms, so the first check runs at once and then every second.
			mProgressTimer.schedule(task, 0, 1000);
		}
		else {
			if (mProgressJobs.size() > 0) {
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setTitle(getTitle());
				mProgressDialog.setMessage(getString(R.string.waiting_for_completion_of_spooler_operation));
				mProgressDialog.setCancelable(true);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setOnDismissListener(progressDialog_dismiss);
				mProgressDialog.show();
				TimerTask task = new TimerTask() {
					private Handler mHandler = new Handler();
					@Override
					public void run() {
						Runnable runnable = new Runnable() {
							public void run() {
								if (mProgressDialog != null) {
									// With the spooler gone (onStop clears it), the dialog is
									// dismissed without stopping the service.
									if (mSpooler == null) {
										mProgressDialog.dismiss();
									}
									else {
										PrintJob[] allPrintJobs = mSpooler.getAllPrintJobs();
										for (PrintJob printJob : allPrintJobs) {
											if (printJob.isInProgress()) {
												// Jobs that start later are added, so the total can
												// grow while waiting.
												if (!mProgressJobs.contains(printJob)) {
													mProgressJobs.add(printJob);
												}
											}
										}

										// スプーラーから消えたジョブは完了済みとして進捗を集計。
										int currentProgressMax = 0;
										int currentProgress = 0;
										for (PrintJob printJob : mProgressJobs) {
											boolean isPrintJobInSpooler = false;
											for (PrintJob printJobInSpooler : allPrintJobs) {
												// Identity comparison: a job counts as still queued
												// only if the very same object is in the spooler.
												if (printJob == printJobInSpooler) {
													isPrintJobInSpooler = true;
													break;
												}
											}
											// Example: job A (max 10, progress 4) still in the
											// spooler and job B (max 5) already removed give max
											// 15 and progress 4+5=9.
											currentProgressMax += printJob.getProgressMax();
											if (isPrintJobInSpooler) {
												currentProgress += printJob.getProgress();
											}
											else {
												currentProgress += printJob.getProgressMax();
											}
										}

										if (currentProgress < currentProgressMax) {
											mProgressDialog.setMax(currentProgressMax);
											// Shows one step ahead, so the example above shows 10
											// of 15.
											mProgressDialog.setProgress(currentProgress + 1);
										}
										else {
											// Reached when every tracked job is done, including
											// when all maxima are 0, because 0 < 0 is false.
											if (mProgressTimer != null) {
												mProgressTimer.cancel();
												mProgressTimer = null;
											}
											mProgressDialog.dismiss();

											Intent intent = new Intent(ServiceStopActivity.this, PrintService.class);
											stopService(intent);
										}
									}
								}
							}
						};
						mHandler.post(runnable);
					}
				};

				mProgressTimer = new Timer();
				mProgressTimer.schedule(task, 0, 1000);
			}
			else {
				// No download and no in-progress jobs, so the service is stopped without showing a
				// dialog.
				Intent intent = new Intent(this, PrintService.class);
				stopService(intent);
			}
		}
	}

}
