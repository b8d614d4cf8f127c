/*
 * Prints a multi-page format job in the background, one page at a time. run first works out the
 * status checks to run before and after each page from the parameter map and the writer's printer
 * connection. It then asks the builder for each page's commands, stamped with the print date, and
 * passes them to the command writer under the job name. A write that returns false, any of the
 * caught exceptions, or a deleted job is logged and ends the loop, so no later page is sent.
 */
package jp.co.telrinia.android.smapri.driver.printer;

import android.content.Context;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import jp.co.telrinia.android.smapri.driver.AppLog;
import jp.co.telrinia.android.smapri.driver.handler.FormatPrintHandler;
import jp.co.telrinia.android.smapri.driver.handler.ParameterException;
import jp.co.telrinia.android.smapri.driver.spooler.PrintJobAlreadyDeletedException;
import jp.co.telrinia.smapri.FieldValueException;
import jp.co.telrinia.smapri.FormatCommandBuilder;

public class RunnableFormatPrintForEachPage implements Runnable {

	/** Format command builder. */
	private FormatCommandBuilder mCommandBuilder;

	/** Print date and time. */
	private Calendar mPrintDateTime;

	/** Context. */
	private Context mContext;

	/** Parameter map. */
	private Map<String, String> mParamMap;

	/** Command writer. */
	private CommandWriter mCommandWriter;

	/** Job name. */
	private String mJobName;

	/**
	 * Constructor.
	 * 
	 * @param commandBuilder
	 *            Format command builder.
	 * @param printDateTime
	 *            Print date and time.
	 * @param context
	 *            Context.
	 * @param paramMap
	 *            Parameter map
	 * @param commandWriter
	 *            Command writer.
	 * @param jobName
	 *            Job name.
	 */
	public RunnableFormatPrintForEachPage(
			FormatCommandBuilder commandBuilder, Calendar printDateTime, Context context,
			Map<String, String> paramMap, CommandWriter commandWriter, String jobName) {

		mCommandBuilder = commandBuilder;
		mPrintDateTime = printDateTime;
		mContext = context;
		mParamMap = paramMap;
		mCommandWriter = commandWriter;
		mJobName = jobName;
	}

	/**
	 * Process format print for each page.
	 */
	@Override
	public void run() {

		CommandWriter.StatusCheckType beforePrint;
		CommandWriter.StatusCheckType afterPrint;

		try {
			PrinterConnection printerConnection = mCommandWriter.getPrinterConnection();

			beforePrint = FormatPrintHandler.getCheckStatusBeforePrint(
					mContext, mParamMap, printerConnection);

			afterPrint = FormatPrintHandler.getCheckStatusAfterPrint(
					mContext, mParamMap, printerConnection);

		} catch (ParameterException e) {

			// Invalid parameters do not stop the job: both checks fall back to NONE, and the pages
			// are still sent without status checks.
			beforePrint = CommandWriter.StatusCheckType.NONE;
			afterPrint = CommandWriter.StatusCheckType.NONE;
		}

		/**
		 * Print by page.
		 */
		try {
			int printCommandPageCount = mCommandBuilder.getPrintCommandPageCount();

			// Pages are numbered from 1 up to and including the count. A count of 3 prints pages
			// 1, 2 and 3; a count of 0 sends nothing.
			for (int pageNumber = 1; pageNumber <= printCommandPageCount; pageNumber++) {

				try {
					/**
					 * Generate print command.
					 */
					List<byte[]> sendCommandsList = mCommandBuilder.getPrintCommand(
							pageNumber, mPrintDateTime);

					/**
					 * Execute print.
					 */
					boolean result = mCommandWriter.writePrintCommand(
							mJobName, sendCommandsList, null, beforePrint, true, afterPrint);

					// A false result is logged without the page number, unlike the exception paths
					// below.
					if (result) {

					} else {

						/**
						 * Notification of error.
						 */
						String message = "Error occured in background printing at page.";
						AppLog.e(message);

						return;
					}

					/**
					 * Sleep
					 */
					try {
						// Short pause between pages. An interrupt is swallowed and the next page
						// still follows.
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}

				} catch (FieldValueException e) {

					String message = "Error occured in background printing at page %d.";
					message = String.format(message, pageNumber);

					AppLog.e(message, e);

					return;

				} catch (PrinterConnectionException e) {

					String message = "Error occured in background printing at page %d.";
					message = String.format(message, pageNumber);

					AppLog.e(message, e);

					return;

				} catch (PrinterStatusException e) {

					String message = "Error occured in background printing at page %d.";
					message = String.format(message, pageNumber);

					AppLog.e(message, e);

					return;

				} catch (IOException e) {

					String message = "Error occured in background printing at page %d.";
					message = String.format(message, pageNumber);

					AppLog.e(message, e);

					return;

				} catch (PrintJobAlreadyDeletedException e) {

					// A deleted job is logged as a warning rather than an error, and the remaining
					// pages are skipped.
					String message = "Print job is deleted in background printing at page %d.";
					message = String.format(message, pageNumber);

					AppLog.w(message);

					return;
				}
			}

		} catch (FieldValueException e) {

			// Reached only when getPrintCommandPageCount throws. Field errors raised while
			// building a single page are caught inside the loop instead.
			AppLog.e("Error occured in background printing at page.", e);

			return;
		}
	}
}
