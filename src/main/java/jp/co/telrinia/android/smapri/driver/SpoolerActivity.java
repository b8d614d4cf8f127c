/*
 * Shows the print spooler's state and its queued jobs, and lets the user pause, resume and delete
 * them. The activity binds to PrintService in onStart and unbinds in onStop. All spooler access
 * goes through getSpooler, which returns null while unbound, so the screen then shows an empty
 * list and a blank status bar. While the activity is resumed, a one-second timer posts refresh to
 * the main thread; refresh recolours the status bar and brings the list adapter into line with the
 * spooler's job array. Deletions run on a separate thread behind a non-cancelable progress dialog,
 * and the timer stays stopped until that dialog is dismissed.
 */
package jp.co.telrinia.android.smapri.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.telrinia.android.printer.PrinterDetailStatusType;
import jp.co.telrinia.android.printer.PrinterStatus;
import jp.co.telrinia.android.smapri.driver.handler.PrinterStatusHandler;
import jp.co.telrinia.android.smapri.driver.spooler.PrintJob;
import jp.co.telrinia.android.smapri.driver.spooler.Spooler;
import jp.co.telrinia.android.smapri.driver.spooler.SpoolerStatus;

public class SpoolerActivity extends Activity
{
	/**
	 * Intent extra holding a fully qualified activity class name; onBackPressed starts that
	 * activity after this one finishes.
	 */
	public static final String	INTENT_EXTRA_NAME_BACK_DESTINATION_ACTIVITY_CLASS_NAME	= "back_destination_activity_class_name";
	
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog; only
	 * the single-job dialog depends on mDeletingPrintJob.
	 */
	private static final int	DIALOG_ID_JOB_DELETE_CONFIRMATION = 1;
	private static final int	DIALOG_ID_ALL_JOB_DELETE_CONFIRMATION = 2;
	
	/**
	 * Set in onServiceConnected and cleared on disconnect and in onStop; getSpooler turns null
	 * here into a null spooler.
	 */
	private PrintService			mPrintService = null;
	/**
	 * Non-null only while a refresh timer is scheduled; startUpdateTimer and stopUpdateTimer test
	 * it, so at most one timer exists at a time.
	 */
	private Timer					mUpdateTimer = null;
	/**
	 * True between onResume and onPause; the progress dialog's dismiss listener reads it to decide
	 * whether to restart the timer.
	 */
	private boolean					mIsResumed = false;
	
	private TextView				mTextViewStatus;

	/**
	 * Holds the displayed jobs in spooler order; refreshPrintJobs edits it in place instead of
	 * replacing it.
	 */
	PrintJobArrayAdapter			mPrintJobArrayAdapter;
	private ListView				mListViewPrintJobs;
	
	/**
	 * Created on the main thread in onCreate; timer tasks run on the Timer's own thread and post
	 * refresh through this handler, because views may only be touched on the UI thread.
	 */
	private Handler					mHandler = null;
	
	private ServiceConnection	printService_ServiceConnection	= new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The cast requires PrintService to return its HttpPrintBinder from onBind.
			mPrintService = ((PrintService.HttpPrintBinder)service).getService();
			refresh();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			mPrintService = null;
			refresh();
			
			if (!isFinishing())
			{
				// サービスが再接続されるようにする
				Intent intent = new Intent(SpoolerActivity.this, PrintService.class);
				// Flags of 0 omit BIND_AUTO_CREATE, so this call does not start PrintService
				// itself.
				bindService(intent, printService_ServiceConnection, 0);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spooler);
		
		mHandler = new Handler();
		
		mTextViewStatus = (TextView)findViewById(R.id.textViewStatus);
		
		mPrintJobArrayAdapter = new PrintJobArrayAdapter(this, R.layout.print_job_list_row);
		mListViewPrintJobs = (ListView)findViewById(R.id.listViewPrintJobs);
		mListViewPrintJobs.setAdapter(mPrintJobArrayAdapter);
		mListViewPrintJobs.setOnItemLongClickListener(listViewPrintJobs_ItemLongClick);
		
		mDeletingPrintJob = null;
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		Intent intent = new Intent(SpoolerActivity.this, PrintService.class);
		// Without BIND_AUTO_CREATE the connection only arrives if PrintService is already running;
		// until then mPrintService stays null and the screen shows no jobs.
		bindService(intent, printService_ServiceConnection, 0);
	}

	@Override
	protected void onStop()
	{
		stopUpdateTimer();
		
		unbindService(printService_ServiceConnection);
		// unbindService does not call onServiceDisconnected, so the reference is cleared here;
		// otherwise getSpooler would keep returning the old service.
		mPrintService = null;
		
		super.onStop();
	}

	@Override
	protected void onResume()
	{
		// Refresh immediately, because the timer's first tick comes only after 1000 ms.
		refresh();
		super.onResume();

		mIsResumed = true;
		startUpdateTimer();
	}
	
	@Override
	protected void onPause()
	{
		mIsResumed = false;
		stopUpdateTimer();
		super.onPause();
	}
	
	@Override
	public void onBackPressed()
	{
		// super.onBackPressed finishes this activity first; the named destination is then started,
		// and an unknown class name is silently ignored.
		super.onBackPressed();
		
		Intent intent = getIntent();
		String destinationClassName = intent.getStringExtra(INTENT_EXTRA_NAME_BACK_DESTINATION_ACTIVITY_CLASS_NAME);
		if (destinationClassName != null)
		{
			try
			{
				Class<?> destinationClass = Class.forName(destinationClassName);
				Intent destinationIntent = new Intent(this, destinationClass);
				this.startActivity(destinationIntent);
			}
			catch (ClassNotFoundException e)
			{
				
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.spooler_options, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Returning false hides the menu while no spooler is bound; otherwise exactly one of Pause
		// and Resume is visible, chosen by isPaused.
		boolean showMenu;
		
		Spooler spooler = getSpooler();
		if (spooler == null)
		{
			showMenu = false;
		}
		else
		{
			boolean isPaused = spooler.isPaused();
			
			MenuItem itemSuspend = menu.findItem(R.id.itemPause);
			MenuItem itemResume = menu.findItem(R.id.itemResume);
			
			itemSuspend.setVisible(!isPaused);
			itemResume.setVisible(isPaused);
			
			showMenu = true;
		}
		
		return showMenu;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		
		Spooler spooler = getSpooler();
		
		// Pause and resume do nothing without a spooler but still report the item as handled;
		// delete-all always opens its confirmation dialog, even while unbound.
		switch (item.getItemId())
		{
			case R.id.itemPause:
				{
					if (spooler != null)
					{
						spooler.pause();
					}
					handled = true;
					break;
				}
			case R.id.itemResume:
			{
				if (spooler != null)
				{
					spooler.resume();
				}
				handled = true;
				break;
			}
			case R.id.itemDeleteAll:
			{
				showDialog(DIALOG_ID_ALL_JOB_DELETE_CONFIRMATION);
				handled = true;
				break;
			}
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		
		return handled;
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		// The Activity caches each dialog by id after its first creation, so text that must change
		// on every showing is set in onPrepareDialog.
		switch (id)
		{
			case DIALOG_ID_JOB_DELETE_CONFIRMATION:
			{
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setTitle(this.getTitle());
				alertDialogBuilder.setMessage(R.string.job_delete_confirmation_dialog_message);
				alertDialogBuilder.setPositiveButton(R.string.ok, dialogJobDeleteConfirmation_PositiveButton_Click);
				alertDialogBuilder.setNegativeButton(R.string.cancel, null);
				dialog = alertDialogBuilder.create();
				break;
			}
			
			case DIALOG_ID_ALL_JOB_DELETE_CONFIRMATION:
			{
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setTitle(this.getTitle());
				alertDialogBuilder.setMessage(R.string.all_job_delete_confirmation_dialog_message);
				alertDialogBuilder.setPositiveButton(R.string.ok, dialogAllJobDeleteConfirmation_PositiveButton_Click);
				alertDialogBuilder.setNegativeButton(R.string.cancel, null);
				dialog = alertDialogBuilder.create();
				break;
			}
			
			default:
				dialog = null;
				break;
		}
		
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch (id)
		{
			case DIALOG_ID_JOB_DELETE_CONFIRMATION:
			{
				// mDeletingPrintJob is set by the long-click handler; if it is null (the dialog was
				// restored after recreation) the message is left as it is. The message resource is
				// a format taking the name (null becomes empty), the local date-time and the
				// formatted size.
				if (mDeletingPrintJob == null)
				{
					break;
				}
				AlertDialog alertDialog = (AlertDialog)dialog;
				
				String jobName = mDeletingPrintJob.getName();
				if (jobName == null)
				{
					jobName = "";
				}
				
				// Uses the default locale's date-time style; getTime is passed to new Date, so it
				// is read as epoch milliseconds.
				DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();
				long time = mDeletingPrintJob.getTime();
				Date date = new Date(time);
				String dateTimeString = dateFormat.format(date);
				
				String sizeFormat = getString(R.string.print_job_size_format);
				int size = mDeletingPrintJob.getTotalSize();
				// The job's integer total size is inserted into the resource pattern
				// print_job_size_format.
				String sizeString = String.format(sizeFormat, size);
				
				String messageFormat = getString(R.string.job_delete_confirmation_dialog_message);
				String message = String.format(messageFormat, jobName, dateTimeString, sizeString);
				alertDialog.setMessage(message);
				break;
			}
		}
	}
	
	/**
	 * Returns null whenever the service is unbound, so every caller must check the result.
	 */
	private Spooler getSpooler()
	{
		Spooler spooler;
		
		if (mPrintService == null)
		{
			spooler = null;
		}
		else
		{
			spooler = mPrintService.getSpooler();
		}
		
		return spooler;
	}
	
	private void startUpdateTimer()
	{
		if (mUpdateTimer == null)
		{
			// A daemon Timer thread does not keep the process alive. The first run comes after
			// 1000 ms, then one every 1000 ms.
			mUpdateTimer = new Timer(true);
			TimerTask task = new TimerTask()
			{
				@Override
				public void run()
				{
					Runnable runnable = new Runnable()
					{
						public void run()
						{
							refresh();
						}
					};
					mHandler.post(runnable);
				}
			};
			mUpdateTimer.schedule(task, 1000, 1000);
		}
	}
	
	private void stopUpdateTimer()
	{
		if (mUpdateTimer != null)
		{
			// cancel drops future runs, but a refresh already posted to mHandler can still execute
			// once afterwards.
			mUpdateTimer.cancel();
			mUpdateTimer = null;
		}
	}
	
	private void refresh()
	{
		refreshSpoolerStatus();
		refreshPrintJobs();
	}
	
	/**
	 * Unbound shows blank white-on-black. STOP, the error types and any unlisted type show white
	 * on red. WAITING and PRINTING show white on blue. PAUSE, PRINTER_STOP and PRINTER_OFFLINE
	 * show black on yellow.
	 */
	private void refreshSpoolerStatus()
	{
		int textColor;
		int backgroundColor;
		String message;
		
		Spooler spooler = getSpooler();
		if (spooler == null)
		{
			message = "";
			textColor = Color.WHITE;
			backgroundColor = Color.BLACK; 
		}
		else
		{
			SpoolerStatus status = spooler.getStatus();
			
			message = getSpoolerStatusString(this, status);
			
			SpoolerStatus.StatusType statusType = status.getStatus();
			switch (statusType)
			{
				case STOP:
				{
					textColor = Color.WHITE;
					backgroundColor = Color.RED;
					break;
				}
				
				case WAITING:
				case PRINTING:
				{
					textColor = Color.WHITE;
					backgroundColor = Color.BLUE;
					break;
				}
				
				case PAUSE:
				case PRINTER_STOP:
				case PRINTER_OFFLINE:
				{
					textColor = Color.BLACK;
					backgroundColor = Color.YELLOW;
					break;
				}
				
				case CONNECTION_ERROR:
				case PRINTER_ERROR:
				default:
				{
					textColor = Color.WHITE;
					backgroundColor = Color.RED;
					break;
				}
			}
		}
		
		mTextViewStatus.setText(message);
		mTextViewStatus.setTextColor(textColor);
		mTextViewStatus.setBackgroundColor(backgroundColor);
	}
	
	private void refreshPrintJobs()
	{
		Spooler spooler = getSpooler();
		
		// 選択ジョブの設定
		int selectedItemPosition = mListViewPrintJobs.getSelectedItemPosition();
		PrintJob selectedPrintJob;
		if (selectedItemPosition < 0)
		{
			selectedPrintJob = null;
		}
		else
		{
			selectedPrintJob = mPrintJobArrayAdapter.getItem(selectedItemPosition);
		}
		mPrintJobArrayAdapter.setSelectedPrintJob(selectedPrintJob);
		
		
		PrintJob[] printJobs;
		if (spooler == null)
		{
			printJobs = new PrintJob[0];
		}
		else
		{
			printJobs = spooler.getAllPrintJobs();
		}
		
		if (printJobs.length <= 0)
		{
			mPrintJobArrayAdapter.clear();
		}
		else
		{
			// Merges the spooler's order into the adapter in place. For index i, if the job
			// already sits at position p ≥ i, the p−i items before it are removed so it lands at
			// i; if it is absent, it is inserted at i. Example: adapter [A,B,C], spooler [B,D]. At
			// i=0, B is at 1, so A is removed, giving [B,C]. At i=1, D is absent and inserted,
			// giving [B,D,C]. The trailing loop then drops C.
			for (int i = 0; i < printJobs.length; i ++)
			{
				PrintJob printJob = printJobs[i];
				int position = mPrintJobArrayAdapter.getPosition(printJob);
				if (position >= 0)
				{
					// Each pass removes the item at index i, moving the matched job down one place
					// until it reaches i.
					for (int j = 0; j < (position - i); j ++)
					{
						PrintJob deletingPrintJob = mPrintJobArrayAdapter.getItem(i);
						mPrintJobArrayAdapter.remove(deletingPrintJob);
					}
				}
				else
				{
					mPrintJobArrayAdapter.insert(printJob, i);
				}
			}
			// Anything past the spooler's job count is a job no longer queued, so items are
			// trimmed from the end.
			while (printJobs.length < mPrintJobArrayAdapter.getCount())
			{
				PrintJob deletingJob = mPrintJobArrayAdapter.getItem(printJobs.length);
				mPrintJobArrayAdapter.remove(deletingJob);
			}
		}
		
		mPrintJobArrayAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Static so other screens can build the same text from a Context. The printer-offline and
	 * printer-stop cases use the "with status" format only when PrinterStatusHandler gives a
	 * non-empty warning. PRINTER_ERROR with a printer status always formats in the detail-status
	 * message. Unlisted types fall back to the same text as STOP.
	 */
	public static String getSpoolerStatusString(Context context, SpoolerStatus status)
	{
		String message;
		
		PrinterStatus printerStatus = status.getPrinterStatus();
		
		SpoolerStatus.StatusType statusType = status.getStatus();
		switch (statusType)
		{
			case STOP:
			{
				message = context.getString(R.string.spooler_status_dead);
				break;
			}
			case WAITING:
			{
				message = context.getString(R.string.spooler_status_waiting);
				break;
			}
			case PRINTING:
			{
				message = context.getString(R.string.spooler_status_printing);
				break;
			}
			case PRINTER_OFFLINE:
			{
				// Example: offline with no printer status, or with a status whose warning is null
				// or empty, both yield the plain offline text.
				if (printerStatus == null)
				{
					message = context.getString(R.string.spooler_status_printer_offline);
				}
				else
				{
					String warningMessage = PrinterStatusHandler.getWarningMessage(context, printerStatus);
					if (warningMessage == null)
					{
						warningMessage = "";
					}
					if (warningMessage.length() > 0)
					{
						String printerOfflineFormat = context.getString(R.string.spooler_status_printer_offline_with_status); 
						message = String.format(printerOfflineFormat, warningMessage);
					}
					else
					{
						message = context.getString(R.string.spooler_status_printer_offline);
					}
				}
				break;
			}
			case PRINTER_STOP:
			{
				if (printerStatus == null)
				{
					message = context.getString(R.string.spooler_status_printer_stop);
				}
				else
				{
					String warningMessage = PrinterStatusHandler.getWarningMessage(context, printerStatus);
					if (warningMessage == null)
					{
						warningMessage = "";
					}
					if (warningMessage.length() > 0)
					{
						String printerOfflineFormat = context.getString(R.string.spooler_status_printer_stop_with_status); 
						message = String.format(printerOfflineFormat, warningMessage);
					}
					else
					{
						message = context.getString(R.string.spooler_status_printer_stop);
					}
				}
				break;
			}
			case PRINTER_ERROR:
			{
				if (printerStatus == null)
				{
					message = context.getString(R.string.spooler_status_printer_error);
				}
				else
				{
					String printerErrorFormat = context.getString(R.string.spooler_status_printer_error_with_status);
					PrinterDetailStatusType detailStatus = printerStatus.getDetailStatus();
					String printerStatusMessage = PrinterStatusHandler.getDetailStatusMessage(context, detailStatus);
					message = String.format(printerErrorFormat, printerStatusMessage);
				}
				break;
			}
			case CONNECTION_ERROR:
			{
				message = context.getString(R.string.spooler_status_connection_error);
				break;
			}
			
			case PAUSE:
			{
				message = context.getString(R.string.spooler_status_paused);
				break;
			}
			
			default:
				message = context.getString(R.string.spooler_status_dead);
				break;
		}
		
		return message;
	}
	
	private AdapterView.OnItemLongClickListener listViewPrintJobs_ItemLongClick = new AdapterView.OnItemLongClickListener()
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Only PrintJob items set mDeletingPrintJob and open the dialog; returning true
			// consumes the long-click in every case.
			Object longClickedObject = mListViewPrintJobs.getItemAtPosition(position);
			if (longClickedObject instanceof PrintJob)
			{
				mDeletingPrintJob = (PrintJob)longClickedObject;
			}
			else
			{
				mDeletingPrintJob = null;
			}
			
			if (mDeletingPrintJob != null)
			{
				showDialog(DIALOG_ID_JOB_DELETE_CONFIRMATION);
			}
			
			return true;
		}
	};
	
	/**
	 * The job chosen by the last long-click. onPrepareDialog reads it to fill the message, and the
	 * OK handler clears it once deletion has started.
	 */
	private PrintJob				mDeletingPrintJob;
	
	private DialogInterface.OnClickListener	dialogJobDeleteConfirmation_PositiveButton_Click = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// If the field is null, as after the activity is recreated with the dialog still open,
			// OK does nothing.
			if (mDeletingPrintJob != null)
			{
				ProgressDialog progressDialog = new ProgressDialog(SpoolerActivity.this);
				progressDialog.setTitle(getTitle());
				String message = getString(R.string.deleting_print_job);
				progressDialog.setMessage(message);
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setOnDismissListener(deletingPrintJobProgressDialog_Dismiss);
				progressDialog.show();
				
				// Periodic refresh is halted while deletion runs;
				// deletingPrintJobProgressDialog_Dismiss refreshes and restarts it.
				stopUpdateTimer();
				
				Spooler spooler = getSpooler();
				// A one-element array holding the chosen job; spooler may be null if the service
				// disconnected, and it is passed on unchanged.
				PrintJob[] deletingPrintJobs =
				{
					mDeletingPrintJob
				};
				Runnable runnable = new RunnableDeletePrintJob(spooler, deletingPrintJobs, progressDialog);
				Thread thread = new Thread(runnable);
				thread.start();
				
				mDeletingPrintJob = null;
			}
		}
	};
	
	private DialogInterface.OnClickListener	dialogAllJobDeleteConfirmation_PositiveButton_Click = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			ProgressDialog progressDialog = new ProgressDialog(SpoolerActivity.this);
			progressDialog.setTitle(getTitle());
			String message = getString(R.string.deleting_print_job);
			progressDialog.setMessage(message);
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setOnDismissListener(deletingPrintJobProgressDialog_Dismiss);
			progressDialog.show();
			
			stopUpdateTimer();
			
			Spooler spooler = getSpooler();
			// Passes null where the single-job handler passes a one-element array.
			Runnable runnable = new RunnableDeletePrintJob(spooler, null, progressDialog);
			Thread thread = new Thread(runnable);
			thread.start();
		}
	};
	
	private DialogInterface.OnDismissListener deletingPrintJobProgressDialog_Dismiss = new DialogInterface.OnDismissListener()
	{
		@Override
		public void onDismiss(DialogInterface dialog)
		{
			// Runs however the dialog was dismissed. The timer is restarted only while resumed,
			// because onPause may have run during the deletion, and onResume starts it again
			// otherwise.
			refresh();
			if (mIsResumed)
			{
				startUpdateTimer();
			}
		}
	};
}
