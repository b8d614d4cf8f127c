/*
 * Screen that lists recent application log entries and lets the user refresh them, copy them to
 * the clipboard or save them to a file. The log file path arrives in the starting intent and is
 * passed to AppLog.exportLogs when saving. Saving runs through managed dialogs: a file-name dialog
 * first, then an overwrite confirmation if the file exists. The chosen name is kept in
 * mExportLogFileName between the two dialogs. Errors are shown in dialogs whose IDs come from each
 * message's position in mErrorDialogMessages, so onCreateDialog can rebuild any of them from its
 * ID alone.
 */
package jp.co.telrinia.android.smapri.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LogListActivity extends Activity
{
  /**
   * Only the newest 256 entries are listed and copied.
   */
  private final int MAX_DISPLAY_LOG_COUNT = 256;

  private final int DIALOG_ID_SAVE_LOG = 1;
  private final int DIALOG_ID_LOG_FILE_OVERRIDE_CONFIRM = 2;
  /**
   * Error dialog IDs start here: message index 0 maps to ID 3, index 1 to ID 4, and so on.
   */
  private static final int DIALOG_ID_ERROR_START = 3;

  /**
   * Distinct error messages in the order first shown. A message's index fixes its dialog ID, so
   * entries are only ever appended.
   */
  private ArrayList<String> mErrorDialogMessages;
  private String mLogFileName;
  private List<String> mLogs;
  /**
   * Name chosen in the save dialog. It is read again by the overwrite confirmation dialog and by
   * its Yes handler.
   */
  private String mExportLogFileName;

  /**
   * Shows the path prefix label only while the SD card destination is selected. That visibility
   * also decides whether the prefix is prepended when saving.
   */
  private RadioGroup.OnCheckedChangeListener radioGroupDestinationType_CheckedChanged = new RadioGroup.OnCheckedChangeListener()
  {
    @Override
    public void onCheckedChanged(
      RadioGroup group,
      int checkedId
      )
    {
      // @formatter:off
      TextView textViewPrefix = (TextView)group.
        getRootView().
        findViewById(R.id.textViewPrefix);
      // @formatter:on
      if (group.getCheckedRadioButtonId() == R.id.radioButtonSDCard)
      {
        textViewPrefix.setVisibility(View.VISIBLE);
      }
      else
      {
        textViewPrefix.setVisibility(View.GONE);
      }
    }
  };

  /**
   * Builds the export path from the prefix, used only if it is shown, followed by the typed name.
   * An empty name shows an error, an existing file asks for overwrite confirmation, and otherwise
   * the logs are exported at once. Nothing happens when the intent carried no log file name. Any
   * exception is logged as a warning and shown in an error dialog.
   */
  private DialogInterface.OnClickListener dialogLogSave_PositiveButton_Click = new DialogInterface.OnClickListener()
  {
    @Override
    public void onClick(
      DialogInterface dialog,
      int which
      )
    {
      try
      {
        if (
          dialog instanceof Dialog &&
            mLogFileName != null
          )
        {
          Dialog dialogObject = (Dialog)dialog;

          // @formatter:off
          TextView textViewPrefix = (TextView)dialogObject.
            findViewById(R.id.textViewPrefix);
          // @formatter:on
          EditText editTextFileName = (EditText)dialogObject.
            findViewById(R.id.editTextFileName);

          // @formatter:off
          String inputFileName = editTextFileName.
            getText().
            toString();
          // @formatter:on

          if (inputFileName == null)
            mExportLogFileName = "";
          else if (inputFileName.length() <= 0)
            mExportLogFileName = "";
          else
          {
            // The prefix and typed name are joined with no separator added between them.
            if (textViewPrefix.isShown())
            {
              mExportLogFileName = textViewPrefix.
                getText().
                toString();
            }
            else
            {
              mExportLogFileName = "";
            }

            mExportLogFileName = mExportLogFileName + inputFileName;
          }

          // An empty typed name leaves the path empty even when a prefix is visible, so the prefix
          // alone never becomes the target.
          if (mExportLogFileName.length() <= 0)
          {
            String message = LogListActivity.this.getString(R.string.file_name_not_entered);
            LogListActivity.this.showErrorDialog(message);
          }
          else
          {
            File exportedFile = new File(mExportLogFileName);
            if (exportedFile.isFile())
            {
              // The export waits for the confirmation dialog's Yes button, which reuses
              // mExportLogFileName.
              LogListActivity.this.showDialog(DIALOG_ID_LOG_FILE_OVERRIDE_CONFIRM);
            }
            else
            {
              AppLog.exportLogs(
                mLogFileName,
                mExportLogFileName
                );
            }
          }
        }
      }
      catch (Exception e)
      {
        String message = LogListActivity.this.getString(R.string.log_file_export_error);
        AppLog.w(
          message,
          e
          );
        LogListActivity.this.showErrorDialog(message);
      }
    }
  };

  /**
   * Runs only after the user agrees to overwrite. It exports with the stored name and reports
   * failures the same way as the save handler.
   */
  private DialogInterface.OnClickListener dialogLogFileOverrideConfirmation_buttonOK_Click = new DialogInterface.OnClickListener()
  {
    @Override
    public void onClick(
      DialogInterface dialog,
      int which
      )
    {
      try
      {
        AppLog.exportLogs(
          mLogFileName,
          mExportLogFileName
          );
      }
      catch (Exception e)
      {
        String message = LogListActivity.this.getString(R.string.log_file_export_error);
        AppLog.w(
          message,
          e
          );
        LogListActivity.this.showErrorDialog(message);
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // @formatter:off
    Intent intent = getIntent();
    // The extra's key comes from a string resource. A missing extra leaves mLogFileName null,
    // which makes the save button do nothing.
    String intentDataNameLogFileName = getString(R.string.intent_data_name_log_file_name);
    mLogFileName = intent.getStringExtra(intentDataNameLogFileName
);
    // @formatter:on

    mLogs = null;
    mErrorDialogMessages = null;
    mExportLogFileName = null;

    setContentView(R.layout.log_list);
    // Fills the list straight away. The mLogs set here is what copy() uses until the next refresh.
    refresh();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // @formatter:off
    this.
      getMenuInflater().
      inflate(
        R.menu.log_options, // resource id
        menu                // destination menu
        );
    // @formatter:on

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result;
    switch (item.getItemId())
    {
      case R.id.itemRefresh:
        refresh();
        result = true;
        break;

      case R.id.itemCopy:
        copy();
        result = true;
        break;

      case R.id.itemSave:
        showDialog(DIALOG_ID_SAVE_LOG);
        result = true;
        break;

      default:
        result = super.onOptionsItemSelected(item);
        break;
    }

    return result;
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
      // The activity builds a managed dialog once per ID and reuses it. Setup needed on every
      // showing is done in onPrepareDialog.
      case DIALOG_ID_SAVE_LOG:
        AlertDialog.Builder alertDialogBuilderSaveLog = new AlertDialog.Builder(this);

        // @formatter:off
        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(
          Context.LAYOUT_INFLATER_SERVICE    // name of requested service
          );

        View view = layoutInflater.inflate(
          R.layout.file_name_input,  // resource id
          null                       // root view
          );
        // @formatter:on

        // @formatter:off
        RadioGroup radioGroupDestinationType = (RadioGroup)view.
          findViewById(R.id.radioGroupDestinationType);
        // @formatter:on
        radioGroupDestinationType.setOnCheckedChangeListener(radioGroupDestinationType_CheckedChanged);

        alertDialogBuilderSaveLog.setView(view);
        alertDialogBuilderSaveLog.setTitle(R.string.log_save_title);
        alertDialogBuilderSaveLog.setPositiveButton(
          R.string.ok,                              // resource id of button text
          dialogLogSave_PositiveButton_Click        // onclick event handler
          );
        alertDialogBuilderSaveLog.setNegativeButton(
          R.string.cancel,    // resource id of button text
          null                // onclick event handler
          );
        dialog = alertDialogBuilderSaveLog.create();
        break;

      // The message formatted here only covers the first creation. onPrepareDialog formats it
      // again on each showing, because the file name can differ.
      case DIALOG_ID_LOG_FILE_OVERRIDE_CONFIRM:
        AlertDialog.Builder alertDialogBuilderLogFileOverrideConfirm = new AlertDialog.Builder(this);
        alertDialogBuilderLogFileOverrideConfirm.setTitle(R.string.log_save_title);
        // @formatter:off
        String logFileOverrideConfirmMessageFormat = getString(R.string.file_override_confirmation);
        // @formatter:on
        String message = String.format(
          logFileOverrideConfirmMessageFormat,
          mExportLogFileName
          );
        alertDialogBuilderLogFileOverrideConfirm.setMessage(message);
        alertDialogBuilderLogFileOverrideConfirm.setPositiveButton(
          R.string.yes,                                             // resource id of button text
          dialogLogFileOverrideConfirmation_buttonOK_Click          // onclick event handler
          );
        alertDialogBuilderLogFileOverrideConfirm.setNegativeButton(
          R.string.no,    // resource id of button text
          null            // onclick event handler
          );
        dialog = alertDialogBuilderLogFileOverrideConfirm.create();
        break;

      default:
        dialog = null;
        break;
    }

    // IDs not matched above are treated as error dialogs. An ID whose index falls outside the
    // message list yields null.
    if (
      dialog == null &&
        mErrorDialogMessages != null
      )
    {
      // For example, ID 4 gives index 1, the second recorded message.
      int messageIndex = id - DIALOG_ID_ERROR_START;
      if (
        messageIndex >= 0 &&
          messageIndex < mErrorDialogMessages.size()
        )
      {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // @formatter:off
        String titleFormat = getString(R.string.error_title);
        // @formatter:on
        String title = String.format(
          titleFormat,
          getTitle()
          );
        alertDialogBuilder.setTitle(title);

        String message = mErrorDialogMessages.get(messageIndex);
        alertDialogBuilder.setMessage(message);

        alertDialogBuilder.setPositiveButton(
          R.string.ok,    // resource id of button text
          null            // onclick event handler
          );
        dialog = alertDialogBuilder.create();
      }
    }

    return dialog;
  }

  @Override
  protected void onPrepareDialog(
    int id,
    Dialog dialog,
    Bundle args
    )
  {
    // Runs before every showing of a managed dialog, including reuse of one already created.
    switch (id)
    {
      // Resets the destination to SD card and pre-fills the name from the current date and time,
      // using the pattern from resources.
      case DIALOG_ID_SAVE_LOG:
        // @formatter:off
        RadioGroup radioGroupDestinationType = (RadioGroup)dialog.
          findViewById(R.id.radioGroupDestinationType);
        // @formatter:on
        radioGroupDestinationType.check(R.id.radioButtonSDCard);

        // @formatter:off
        String defaultFileNameFormat = getString(R.string.default_log_file_name_format);
        // @formatter:on
        try
        {
          // An invalid pattern makes SimpleDateFormat throw. The exception is swallowed and the
          // field keeps its previous text.
          SimpleDateFormat dateFormat = new SimpleDateFormat(defaultFileNameFormat);
          // @formatter:off
          String defaultFileName = dateFormat.
            format(new Date());
          // @formatter:on

          EditText editTextFileName = (EditText)dialog.
            findViewById(R.id.editTextFileName);
          editTextFileName.setText(defaultFileName);
        }
        catch (Exception e)
        {
          // do nothing
        }
        break;

      case DIALOG_ID_LOG_FILE_OVERRIDE_CONFIRM:
        // 再表示時にも現在のファイル名をメッセージに反映する
        if (dialog instanceof AlertDialog)
        {
          String logFileOverrideConfirmMessageFormat = getString(R.string.file_override_confirmation);
          ((AlertDialog)dialog).setMessage(String.format(
            logFileOverrideConfirmMessageFormat,
            mExportLogFileName
            ));
        }
        break;
    }
  }

  /**
   * Rebuilds the adapter from a fresh AppLog.getLogs() list and shows only the last
   * MAX_DISPLAY_LOG_COUNT entries. With 300 logs the start index is 44, so entries 44 to 299 are
   * listed.
   */
  private void refresh()
  {
    ListView listViewLog = (ListView)findViewById(R.id.listViewLog);
    TextView textViewNoLogData = (TextView)findViewById(R.id.textViewNoLogData);

    // @formatter:off
    LogArrayAdapter logArrayAdapter = new LogArrayAdapter(
      this,               // context
      R.layout.log_list_row
      );
    // @formatter:on

    mLogs = AppLog.getLogs();
    int logCount = mLogs.size();

    int logStartIndex;
    if (logCount <= MAX_DISPLAY_LOG_COUNT)
    {
      logStartIndex = 0;
    }
    else
    {
      logStartIndex = logCount - MAX_DISPLAY_LOG_COUNT;
    }

    String log;
    for (int i = logStartIndex ; i < logCount ; i++)
    {
      log = mLogs.get(i);
      logArrayAdapter.add(log);
    }
    listViewLog.setAdapter(logArrayAdapter);

    // When no rows were added, the list is hidden and the no-data label is shown instead.
    if (logArrayAdapter.getCount() <= 0)
    {
      listViewLog.setVisibility(ListView.GONE);
      textViewNoLogData.setVisibility(TextView.VISIBLE);
    }
    else
    {
      listViewLog.setVisibility(ListView.VISIBLE);
      textViewNoLogData.setVisibility(TextView.GONE);

      //----------------------------------------------------------------------
      // 最新のログを表示するために、選択位置を最後に合わせる。
      //
      listViewLog.setSelection(listViewLog.getCount() - 1);
    }
  }

  /**
   * Copies the same window of entries as the list shows, taken from the list saved at the last
   * refresh rather than read again. Null and empty entries are skipped, and the rest are joined
   * with a blank line between them: "a" and "b" become a, empty line, b. Nothing is copied when
   * the list is empty.
   */
  private void copy()
  {
    if (mLogs != null)
    {
      int logCount = mLogs.size();
      if (logCount > 0)
      {
        StringBuilder logString = new StringBuilder();

        int logStartIndex;
        if (logCount <= MAX_DISPLAY_LOG_COUNT)
        {
          logStartIndex = 0;
        }
        else
        {
          logStartIndex = logCount - MAX_DISPLAY_LOG_COUNT;
        }

        for (int i = logStartIndex ; i < logCount ; i++)
        {
          String log = mLogs.get(i);
          if (log == null)
            log = "";
          if (log.length() > 0)
          {
            if (logString.length() > 0)
            {
              logString.append("\n\n");
            }
            logString.append(log);
          }
        }

        // The older text-only ClipboardManager is used, hence the deprecation suppression.
        @SuppressWarnings(
          "deprecation"
          )
        ClipboardManager clipboardManager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setText(logString);
      }
    }
  }

  /**
   * A message identical to an earlier one reuses that message's dialog ID, so the same managed
   * dialog is shown again. A new message is appended and gets the next ID: messages X, Y, X show
   * IDs 3, 4, 3. A null message is stored as an empty string.
   */
  protected void showErrorDialog(String message)
  {
    if (mErrorDialogMessages == null)
      mErrorDialogMessages = new ArrayList<String>();
    if (message == null)
      message = "";

    int count = -1;
    int messageCount = mErrorDialogMessages.size();
    String currentMessage;
    for (int i = 0 ; i < messageCount ; i++)
    {
      currentMessage = mErrorDialogMessages.get(i);
      if (message.equals(currentMessage))
      {
        count = i;
        break;
      }
    }

    if (count >= 0)
    {
      this.showDialog(count + DIALOG_ID_ERROR_START);
    }
    else
    {
      mErrorDialogMessages.add(message);
      // size - 1 is the new message's index, so this equals that index plus DIALOG_ID_ERROR_START.
      this.showDialog(mErrorDialogMessages.size() + DIALOG_ID_ERROR_START - 1);
    }
  }
}
