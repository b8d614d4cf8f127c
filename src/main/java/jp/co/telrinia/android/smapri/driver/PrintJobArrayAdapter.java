/*
 * Renders each print job as a list row showing its name, time, total size and a progress bar.
 * getView inflates the row layout given to the constructor only when no recycled view is passed
 * in, then fills every field from the job. A job marked with setSelectedPrintJob, matched by
 * reference, makes the list move its selection to that job's row whenever the row is bound.
 */
package jp.co.telrinia.android.smapri.driver;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.telrinia.android.smapri.driver.spooler.PrintJob;

public class PrintJobArrayAdapter extends ArrayAdapter<PrintJob>
{
  private int mViewResourceId;
  private LayoutInflater mLayoutInflater;
  private PrintJob mSelectedPrintJob;

  public PrintJobArrayAdapter(
    Context context,
    int viewResourceId
    )
  {
    // Resource 0 is passed because getView inflates rows itself and does not use the base class's
    // default view.
    super(
      context,
      0          // resource id (views are created in getView)
      );

    mViewResourceId = viewResourceId;
    mLayoutInflater = (LayoutInflater)context.
      getSystemService(
        Context.LAYOUT_INFLATER_SERVICE    // name of requested service
        );

    mSelectedPrintJob = null;
  }

  @Override
  public View getView(
    int position,
    View convertView,
    ViewGroup parent
    )
  {
    // Recycled rows are refilled field by field below, so every view is set on each call,
    // including hiding the progress bar.
    if (convertView == null)
    {
      convertView = mLayoutInflater.inflate(
        mViewResourceId,    // resource id
        null                // root view
        );
    }

    PrintJob printJob = this.getItem(position);

    // @formatter:off
    TextView textViewJobName = (TextView)convertView.
      findViewById(R.id.textViewJobName);
    // @formatter:on
    {
      String jobName = printJob.getName();
      // A null name is shown as empty text, so a recycled row never keeps the previous job's name.
      if (jobName == null)
      {
        jobName = "";
      }

      textViewJobName.setText(jobName);
    }

    // @formatter:off
    TextView textViewDateTime = (TextView)convertView.
      findViewById(R.id.textViewDateTime);
    // @formatter:on
    {
      // @formatter:off
      DateFormat dateFormat = SimpleDateFormat.
        getDateTimeInstance();
      // @formatter:on

      long time = printJob.getTime();
      // getTime is treated as epoch milliseconds and formatted in the default locale's date-time
      // style.
      Date date = new Date(time);

      // @formatter:off
      String dateTimeString = dateFormat.
        format(date);
      // @formatter:on

      textViewDateTime.setText(dateTimeString);
    }

    // @formatter:off
    TextView textViewSize = (TextView)convertView.
      findViewById(R.id.textViewSize);
    // @formatter:on
    {
      // @formatter:off
      Context context = convertView.
        getContext();
      // @formatter:on

      // @formatter:off
      String sizeFormat = context.
        getString(R.string.print_job_size_format);
      // @formatter:on

      int size = printJob.getTotalSize();
      String sizeString = String.format(
        sizeFormat,
        size
        );

      textViewSize.setText(sizeString);
    }

    // @formatter:off
    ProgressBar progressBar = (ProgressBar)convertView.
      findViewById(R.id.progressBar);
    // @formatter:on
    {
      int progress = printJob.getProgress();
      int progressMax = printJob.getProgressMax();
      // The bar appears only for unfinished jobs with more than one step: 3 of 10 shows it, while
      // 10 of 10 or a maximum of 1 hides it.
      if (
        1 < progressMax &&
          progress < progressMax
        )
      {
        progressBar.setMax(progressMax);
        progressBar.setProgress(progress);
        progressBar.setVisibility(View.VISIBLE);
      }
      else
      {
        progressBar.setVisibility(View.GONE);
      }
    }

    //======================================================================
    // 対象の印刷ジョブが選択されている場合はリストの選択位置を合わせる
    //
    if (printJob == mSelectedPrintJob)
    {
      // The check is by identity, so an equal but distinct PrintJob object does not match, and the
      // selection moves only when that row is bound.
      if (parent instanceof ListView)
      {
        ((ListView)parent).setSelection(position);
      }
    }

    return convertView;
  }

  /**
   * Setting this does not redraw anything by itself; the list moves on the next getView for the
   * matching row.
   */
  public void setSelectedPrintJob(PrintJob value)
  {
    mSelectedPrintJob = value;
  }
}
