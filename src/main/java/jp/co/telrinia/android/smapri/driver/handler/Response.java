/*
 * Builds the reply to an HTTP action and writes it to the HttpResponse. Each public output
 * overload first makes an ordered map whose keys are path-like strings under /response, such as
 * "/response/printer/@resolution". It then passes that map to the private output method, which
 * writes it in one of four forms. Every createResponse overload starts from the three-argument
 * one, which starts from the no-argument one, so the version, product and creation-time keys
 * always come first. Request parameters choose the form: a redirect with the map as a query
 * string, an HTML template with <%= %> placeholders filled in, an XSL transform of the XML, or
 * plain XML. The two static getExceptionMessage methods turn parameter and file-version exceptions
 * into localized text.
 */
package jp.co.telrinia.android.smapri.driver.handler;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import jp.co.telrinia.android.printer.BluetoothPrinter;
import jp.co.telrinia.android.printer.Printer;
import jp.co.telrinia.android.printer.PrinterProtocolType;
import jp.co.telrinia.android.printer.TcpPrinter;
import jp.co.telrinia.android.smapri.driver.AppLog;
import jp.co.telrinia.android.smapri.driver.R;
import jp.co.telrinia.android.smapri.driver.spooler.PrintJob;
import jp.co.telrinia.android.smapri.driver.spooler.SpoolerStatus;
import jp.co.telrinia.android.smapri.driver.utils.FileVersionException;
import jp.co.telrinia.android.smapri.driver.utils.HttpResponse;
import jp.co.telrinia.android.smapri.driver.utils.HttpResponseException;
import jp.co.telrinia.android.smapri.driver.utils.RegisteredFormat;
import jp.co.telrinia.smapri.BarcodeFieldEntry;
import jp.co.telrinia.smapri.DateTimeFieldEntry;
import jp.co.telrinia.smapri.Depth;
import jp.co.telrinia.smapri.DepthSettings;
import jp.co.telrinia.smapri.EjectionCutSettings;
import jp.co.telrinia.smapri.FieldEntry;
import jp.co.telrinia.smapri.FieldValueException;
import jp.co.telrinia.smapri.Format;
import jp.co.telrinia.smapri.GraphicFieldEntry;
import jp.co.telrinia.smapri.Index;
import jp.co.telrinia.smapri.PositionCorrectionSettings;
import jp.co.telrinia.smapri.PriceFieldEntry;
import jp.co.telrinia.smapri.PrintItem;
import jp.co.telrinia.smapri.PrintItemType;
import jp.co.telrinia.smapri.QuantityFieldEntry;
import jp.co.telrinia.smapri.SequenceFieldEntry;
import jp.co.telrinia.smapri.SheetCutSettings;
import jp.co.telrinia.smapri.Speed;
import jp.co.telrinia.smapri.SpeedSettings;
import jp.co.telrinia.smapri.StoredFontInfo;
import jp.co.telrinia.smapri.Table;
import jp.co.telrinia.smapri.TableFieldEntry;
import jp.co.telrinia.smapri.TableRow;
import jp.co.telrinia.smapri.TextFieldEntry;

import org.apache.commons.net.util.Base64;

/**
 * Outputs the return value of an action as an HTTP response.
 */
public class Response
{
/** The version of the response field structure. */
	private final String RESPONSE_FORMAT_VERSION = "1.0";
/** The root element path of the response field structure. */
	private final String RESPONSE_ROOT_ELEMENT_PATH = "/response";
/** The XML date/time format. */
	private final String XML_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
/** The name of the HTTP parameter (redirect URL at a success). */
	public static final String PARAMETER_NAME_SUCCESS_REDIRECT_URL = "__success_redirect_url";
/** The name of the HTTP parameter (HTML text at a success). */
	public static final String PARAMETER_NAME_SUCCESS_HTML_TEXT = "__success_html_text";
/** The name of the HTTP parameter (XSL text at a success). */
	public static final String PARAMETER_NAME_SUCCESS_XSL_TEXT = "__success_xsl_text";
/** The name of the HTTP parameter (redirect URL at a failure). */
	public static final String PARAMETER_NAME_FAILURE_REDIRECT_URL = "__failure_redirect_url";
/** The name of the HTTP parameter (HTML text at a failure). */
	public static final String PARAMETER_NAME_FAILURE_HTML_TEXT = "__failure_html_text";
/** The name of the HTTP parameter (XSL text at a failure). */
	public static final String PARAMETER_NAME_FAILURE_XSL_TEXT = "__failure_xsl_text";
	/**
	 * Result of an action. Its toString value ("OK" or "NG") becomes /response/result, and output
	 * uses it to choose between the success and failure parameter names.
	 */
	protected enum ResultTypes
	{
		OK,
		NG,
	}
/** The context of application. */
	private Context mContext;
/** The information of an HTTP response. */
	private HttpResponse mHttpResponse;
/** The map information of an HTTP parameter. */
	Map<String,String> mParamMap;
/**
 * Constructor.
 */
	public Response(Context context,Map<String,String> paramMap, HttpResponse httpResponse)
	{
		// The parameter map is read only by the private output method, to look up the redirect
		// URL, HTML text or XSL text entries. The context supplies resources and package data, and
		// the HttpResponse receives the status, headers and body.
		mContext = context;
		mHttpResponse = httpResponse;
		mParamMap = paramMap;
	}
/**
 * Output a return value.
 */
	public void output(ResultTypes resultCode, String function, String errorMessage,Index index,Format[] formats) throws HttpResponseException,IOException
	{
		// Each public overload works the same way: the matching createResponse builds the
		// key/value map, and output(resultCode, param) writes it. This one adds index details, the
		// archive file size and a list of format ids and names.
		Map<String, String> param = createResponse(resultCode, function, errorMessage,index,formats);
		output(resultCode, param);
	}
/**
 * Output a return value.
 */
	public void output(ResultTypes resultCode, String function, String errorMessage,Index index,Format[] formats,boolean outputMultipleFormat, boolean outputPrintItem, SpeedSettings speedSettings, DepthSettings depthSettings,PositionCorrectionSettings verticalPositionCorrectionSettings,SheetCutSettings numberOfSheetsCutSettings,EjectionCutSettings ejectionSheetCutSettings,Table[] tables,boolean outputTableString,boolean outputTableGraphic) throws HttpResponseException,IOException
	{
		// Used for the detailed format listing. The two booleans choose indexed per-format output
		// and print-item output, the settings objects add optional range elements, and the two
		// table flags decide which tables and record values appear.
		Map<String, String> param = createResponse(resultCode, function, errorMessage,index,formats,outputMultipleFormat,outputPrintItem,speedSettings,depthSettings,verticalPositionCorrectionSettings,numberOfSheetsCutSettings,ejectionSheetCutSettings,tables,outputTableString,outputTableGraphic);
		output(resultCode, param);
	}
/**
 * Output a return value.
 */
	public void output(ResultTypes resultCode, String function, String errorMessage,Index index, PrinterProtocolType protocol,int statusCode) throws HttpResponseException,IOException
	{
		// Printer details from the index, plus a status code written as two or more hex digits.
		Map<String, String> param = createResponse(resultCode, function, errorMessage,index,protocol,statusCode);
		output(resultCode, param);
	}
/**
 * Output a return value.
 */
	public void output(ResultTypes resultCode, String function, String errorMessage,PrinterProtocolType protocol,int statusCode) throws HttpResponseException,IOException
	{
		// Status code only, with no index details.
		Map<String, String> param = createResponse(resultCode, function, errorMessage,protocol,statusCode);
		output(resultCode, param);
	}
/**
 * Output a return value
 */
	public void output(ResultTypes resultCode, String function, String errorMessage, String encoding, String receiveData) throws HttpResponseException,IOException
	{
		// Received data, with its encoding as an attribute. Either key is left out when its
		// argument is null.
		Map<String, String> param = createResponse(resultCode, function, errorMessage, encoding, receiveData);
		output(resultCode, param);
	}
/**
 * Output a return value.
 */
	public void output(ResultTypes resultCode, String function, String errorMessage, SpoolerStatus res, PrintJob[] jobs) throws HttpResponseException,IOException
	{
		// Spooler state and the list of queued jobs.
		Map<String, String> param = createResponse(resultCode, function, errorMessage, res, jobs);
		output(resultCode, param);
	}
/**
 * Output a return value.
 */
	public void output(ResultTypes resultCode, String function, String errorMessage, Printer printer, BluetoothDevice[] bonded) throws HttpResponseException,IOException
	{
		// The current connection and the bonded Bluetooth devices.
		Map<String, String> param = createResponse(resultCode, function, errorMessage, printer, bonded);
		output(resultCode, param);
	}
/**
 * Output a return value.
 */
	public void output(ResultTypes resultCode, String function, String errorMessage, BluetoothDevice[] devices) throws HttpResponseException,IOException
	{
		// Bluetooth devices found by a scan, with their bonded state.
		Map<String, String> param = createResponse(resultCode, function, errorMessage, devices);
		output(resultCode, param);
	}
/**
 * Output a return value.
 */
	public void output(ResultTypes resultCode, String function, String errorMessage, StoredFontInfo[] filesInfo) throws HttpResponseException,IOException
	{
		// Stored fonts and their file sizes.
		Map<String, String> param = createResponse(resultCode, function, errorMessage, filesInfo);
		output(resultCode, param);
	}
/**
 * Output a return value.
 */
	public void output(ResultTypes resultCode, String function, String errorMessage) throws HttpResponseException,IOException
	{
		// Only the common result, function and message keys.
		Map<String, String> param = createResponse(resultCode, function, errorMessage);
		output(resultCode, param);
	}

/**
 * Get an exception message.(ParameterException)
 */
	public static String getExceptionMessage(Context context, ParameterException e)
	{
		String exceptionMessage;
		String exceptionDetailMessage;
		String message;

		// A null detail message is treated as empty, so the branch below depends only on whether
		// any detail text exists.
		exceptionMessage = e.getDetailMessage();
		exceptionDetailMessage = (exceptionMessage != null) ? exceptionMessage : "";

		message = null;
		if(exceptionDetailMessage.length() > 0)
		{
			// The instanceof tests run in this order, so an exception that passes more than one
			// test gets the text of the first matching branch.
			if(e instanceof ParameterExclusiveException)
			{
				ParameterExclusiveException pe = (ParameterExclusiveException)e;
				message = String.format(context.getString(R.string.invalid_exclusive_parameter_with_detail_message), pe.getParameterName(), pe.getParameterName2(), exceptionDetailMessage);
			}
			else if(e instanceof ParameterNotSpecifiedOrException)
			{
				ParameterNotSpecifiedOrException pe = (ParameterNotSpecifiedOrException)e;
				message = String.format(context.getString(R.string.parameter_not_specified_or_with_detail_message), pe.getParameterName(), pe.getParameterName2(), exceptionDetailMessage);
			}
			else if(e instanceof ParameterNotSpecifiedException)
			{
				message = String.format(context.getString(R.string.parameter_not_specified_with_detail_message), e.getParameterName(), exceptionDetailMessage);
			}
			else
			{
				message = String.format(context.getString(R.string.invalid_parameter_with_detail_message), e.getParameterName(), exceptionDetailMessage);
			}
		}
		else
		{
			if(e instanceof ParameterExclusiveException)
			{
				ParameterExclusiveException pe = (ParameterExclusiveException)e;
				// The empty detail string is still passed here. String.format ignores arguments
				// that the resource pattern does not use.
				message = String.format(context.getString(R.string.invalid_exclusive_parameter), pe.getParameterName(), pe.getParameterName2(), exceptionDetailMessage);
			}
			else if(e instanceof ParameterNotSpecifiedOrException)
			{
				ParameterNotSpecifiedOrException pe = (ParameterNotSpecifiedOrException)e;
				message = String.format(context.getString(R.string.parameter_not_specified_or), pe.getParameterName(), pe.getParameterName2(), exceptionDetailMessage);
			}
			else if(e instanceof ParameterNotSpecifiedException)
			{
				// The plain not-specified and invalid messages format only the parameter name.
				message = String.format(context.getString(R.string.parameter_not_specified), e.getParameterName());
			}
			else
			{
				message = String.format(context.getString(R.string.invalid_parameter), e.getParameterName());
			}
		}

		return message;
	}
/**
 * Get an exception message.(FileVersionException)
 */
	public static String getExceptionMessage(Context context, FileVersionException e)
	{
		String exceptionMessage;
		String exceptionDetailMessage;
		String message;

		// Unlike the parameter case, this uses getMessage. The file version is always formatted;
		// the detail text is added only when it is non-empty.
		exceptionMessage = e.getMessage();
		exceptionDetailMessage = (exceptionMessage != null) ? exceptionMessage : "";

		message = null;
		if(exceptionDetailMessage.length() > 0)
		{
			message = String.format(context.getString(R.string.invalid_index_version_with_detail_message), e.getFileVersion(), exceptionDetailMessage);
		}
		else
		{
			message = String.format(context.getString(R.string.invalid_index_version), e.getFileVersion());
		}
		return message;
	}
/**
 * Create return value XML structure.
 */
 	private Map<String, String> createResponse(ResultTypes resultCode, String function, String errorMessage,Index index,Format[] formats)
	{
		String projectName;
		String lastModified;
		String fileSize;
		String printerName;
		String resolution;
		String sbplVersion;

		Map<String, String> message = createResponse(resultCode, function, errorMessage);
/* プロジェクト名 */
		projectName = (index == null) ? null : index.getProjectName();
		if(projectName != null)
		{
			message.put(RESPONSE_ROOT_ELEMENT_PATH+"/projectName",projectName);
		}
/* 最終更新日時 */
		lastModified = null;
		if(index != null)
		{
			// The creation time is formatted with the XML date/time pattern and Locale.US. The Z
			// pattern gives the zone offset without a colon, such as +0900.
			Date date = index.getCreationTime().getTime();
			SimpleDateFormat timeFormat = new SimpleDateFormat(XML_DATE_TIME_FORMAT, Locale.US);
			lastModified = timeFormat.format(date);
		}
		if(lastModified != null)
		{
			message.put(RESPONSE_ROOT_ELEMENT_PATH+"/lastModified",lastModified);
		}
/* ファイルサイズ */
		File formatArchiveFile = new RegisteredFormat(mContext).getRegisteredFormatArchive();
		fileSize = null;
		if(formatArchiveFile.isFile())
		{
			fileSize = Long.toString(formatArchiveFile.length());
		}
		if(fileSize != null)
		{
			message.put(RESPONSE_ROOT_ELEMENT_PATH + "/fileSize", fileSize);
		}

/* プリンター */
		printerName = (index == null) ? null : index.getPrinterType();
		// Unlike projectName, printer is always put, even when null. Later steps write a null
		// value as an empty string.
		message.put(RESPONSE_ROOT_ELEMENT_PATH + "/printer", printerName);

/* Resolution */
		int r = (index == null) ? 0 : index.getResolution();
		// A resolution of zero or below becomes null. For example, a null index gives r = 0, so
		// resolution is written as an empty value.
		resolution = (r <= 0) ? null : Integer.toString(r);
		message.put(RESPONSE_ROOT_ELEMENT_PATH + "/printer" + "/@resolution", resolution);

/* SBPL Version */
		sbplVersion = (index == null) ? null : index.getSBPLVersion();
		message.put(RESPONSE_ROOT_ELEMENT_PATH + "/SBPLVersion", sbplVersion);

/*フォーマット*/

		for (int i = 0; i < formats.length; i++)
		{
			Format format = formats[i];

			// The bracket index keeps each format's keys distinct in the map. Without it, each
			// format would overwrite the one before, e.g. formats[2] maps to
			// "/format[2]/@idNumber".
			String nodeIndex = String.format(Locale.US, "/format[%d]", i);
			String idNumber  = Integer.toString(format.getIdNumber());
			String name = format.getName();

			message.put(RESPONSE_ROOT_ELEMENT_PATH + nodeIndex + "/@idNumber",idNumber);
			message.put(RESPONSE_ROOT_ELEMENT_PATH + nodeIndex + "/@name",name);
		}
		
		return message;
	}
/**
 * Create return value XML structure.
 */
	private Map<String, String> createResponse(ResultTypes resultCode, String function, String errorMessage,Index index,Format[] formats, boolean outputMultipleFormat, boolean outputPrintItem,SpeedSettings speedSettings, DepthSettings depthSettings,PositionCorrectionSettings verticalPositionCorrectionSettings,SheetCutSettings numberOfSheetsCutSettings,EjectionCutSettings ejectionSheetCutSettings,Table[] tables,boolean outputTableString,boolean outputTableGraphic)
	{
		String printerName;
		String resolution;
		String sbplVersion;

		// The common keys go in first, so the LinkedHashMap lists result, function and message
		// before anything this method adds.
		Map<String, String> message = createResponse(resultCode, function, errorMessage);
/* プリンター */
		printerName = (index == null) ? null : index.getPrinterType();
		message.put(RESPONSE_ROOT_ELEMENT_PATH + "/printer" , printerName);

/* Resolution */
		int r = (index == null) ? 0 : index.getResolution();
		resolution = (r <= 0) ? null : Integer.toString(r);
		message.put(RESPONSE_ROOT_ELEMENT_PATH + "/printer" + "/@resolution", resolution);

/* SBPL Version */
		sbplVersion = (index == null) ? null : index.getSBPLVersion();
		message.put(RESPONSE_ROOT_ELEMENT_PATH + "/SBPLVersion", sbplVersion);

/* フォーマット情報を出力する。 */
		if(formats != null)
		{
			for (int i = 0; i < formats.length; i++)
			{
				Format format = formats[i];

				int formatNum = format.getIdNumber();
				String idNumber  = Integer.toString(formatNum);
				String name = format.getName();

				// In multiple-format mode each format gets indexed keys and its own input and
				// print elements. Otherwise every format writes the same two keys, so with several
				// formats the last one's id and name are kept.
				if(outputMultipleFormat)
				{
					String strIndex = String.format(Locale.US, "/format[%d]", i);

					message.put(RESPONSE_ROOT_ELEMENT_PATH + strIndex + "/@idNumber",idNumber);
					message.put(RESPONSE_ROOT_ELEMENT_PATH + strIndex + "/@name",name);
/* 入力フィールド情報要素を出力する。 */
					List<FieldEntry> inputFieldEntries = format.getInputFieldEntries();
/* 任意長であるかどうかを取得する。 */
					boolean isVariableSize = format.isVariableSize();
/* 数量入力フィールドを出力しないかどうか判定する。 */
					boolean outputQuantity = !(isVariableSize && (i < (formats.length - 1)));
					addInputFieldEntryElements(RESPONSE_ROOT_ELEMENT_PATH+ strIndex, inputFieldEntries, !outputQuantity, message);
/* 印字項目要素を出力する。 */
					if(outputPrintItem)
					{
						List<PrintItem> printItems = format.getPrintItems();
						addPrintItemElements(RESPONSE_ROOT_ELEMENT_PATH+ strIndex, printItems, message);
					}
				}
				else
				{
					message.put(RESPONSE_ROOT_ELEMENT_PATH + "/format/@idNumber",idNumber);
					message.put(RESPONSE_ROOT_ELEMENT_PATH + "/format/@name",name);
				}
			}
		}
/*速度設定が存在する場合のみ、速度情報を出力する。*/
		if(speedSettings != null)
		{
			// The default speed is found by comparing setting values as strings. If the default
			// value is null, equals returns false, so every entry gets default="false".
			String defaultValue = speedSettings.getDefaultValue();
			List<Speed> speedList = speedSettings.getSpeeds();
			int cnt = speedList.size();
			for(int i = 0 ; i < cnt ; i++ )
			{
				Speed speed = speedList.get(i);
				String strIndex = String.format(Locale.US, "/speed[%d]", i);

				String settingValue = speed.getSettingValue();
				BigDecimal bigSpeedValue = speed.getValue();
				// BigDecimal.toString keeps the scale, so a value stored as 4.0 is written as
				// "4.0".
				String speedValue = bigSpeedValue.toString();
				String isDefault  = settingValue.equals(defaultValue)?Boolean.toString(true):Boolean.toString(false);

				message.put(RESPONSE_ROOT_ELEMENT_PATH + strIndex + "/@settingValue",settingValue);
				message.put(RESPONSE_ROOT_ELEMENT_PATH + strIndex + "/@speedValue",speedValue);
				message.put(RESPONSE_ROOT_ELEMENT_PATH + strIndex + "/@default",isDefault);
			}
		}
/*濃度設定が存在するデータの場合のみ、濃度情報を出力する。*/
		if(depthSettings != null)
		{
			String defaultValue = depthSettings.getDefaultValue();
			List<Depth> depthList = depthSettings.getDepths();
			int cnt = depthList.size();
			for(int i = 0 ; i < cnt ; i++ )
			{
				Depth depth = depthList.get(i);
				String strIndex = String.format(Locale.US, "/depth[%d]", i);

				String settingValue = depth.getSettingValue();
				String isDefault  = settingValue.equals(defaultValue)?Boolean.toString(true):Boolean.toString(false);

				message.put(RESPONSE_ROOT_ELEMENT_PATH + strIndex + "/@settingValue",settingValue);
				message.put(RESPONSE_ROOT_ELEMENT_PATH + strIndex + "/@default",isDefault);
			}
		}
/* 印字位置補正の範囲を出力する。 */
		if(verticalPositionCorrectionSettings != null)
		{
			// Both the vertical and horizontal ranges are read from this one settings object and
			// written as two separate elements.
			int verticalMinValue = verticalPositionCorrectionSettings.getVerticalMinValue();
			String verticalMinValue_str = Integer.toString(verticalMinValue);

			int verticalMaxValue = verticalPositionCorrectionSettings.getVerticalMaxValue();
			String verticalMaxValue_str = Integer.toString(verticalMaxValue);

			int horizontalMinValue = verticalPositionCorrectionSettings.getHorizontalMinValue();
			String horizontalMinValue_str = Integer.toString(horizontalMinValue);

			int horizontalMaxValue = verticalPositionCorrectionSettings.getHorizontalMaxValue();
			String horizontalMaxValue_str = Integer.toString(horizontalMaxValue);

			message.put(RESPONSE_ROOT_ELEMENT_PATH+ "/verticalPositionCorrection"+ "/@minValue",verticalMinValue_str);
			message.put(RESPONSE_ROOT_ELEMENT_PATH+ "/verticalPositionCorrection"+ "/@maxValue",verticalMaxValue_str);
			message.put(RESPONSE_ROOT_ELEMENT_PATH+ "/horizontalPositionCorrection"+ "/@minValue",horizontalMinValue_str);
			message.put(RESPONSE_ROOT_ELEMENT_PATH+ "/horizontalPositionCorrection"+ "/@maxValue",horizontalMaxValue_str);
		}
/* 枚数カット設定を出力する。 */
		if(numberOfSheetsCutSettings != null)
		{
			// Writes the sheet-count cut limit and its default as decimal text.
			int maxValue = numberOfSheetsCutSettings.getMaxValue();
			String maxValue_str = Integer.toString(maxValue);
			int defaultValue = numberOfSheetsCutSettings.getDefaultValue();
			String defaultValue_str = Integer.toString(defaultValue);

			message.put(RESPONSE_ROOT_ELEMENT_PATH+ "/numberOfSheetsCut"+ "/@maxValue",maxValue_str);
			message.put(RESPONSE_ROOT_ELEMENT_PATH+ "/numberOfSheetsCut"+ "/@defaultValue",defaultValue_str);
		}
/* 排出カット設定を出力する。 */
		if(ejectionSheetCutSettings != null)
		{
			boolean defaultValue = ejectionSheetCutSettings.getDefaultValue();
			String defaultValue_str = Boolean.toString(defaultValue);

			message.put(RESPONSE_ROOT_ELEMENT_PATH+ "/ejectionSheetCut"+ "/@defaultValue",defaultValue_str);
		}

/*フォーマットが１つの場合のみ、入力フィールド情報を出力する。*/
		if(!outputMultipleFormat)
		{
			// In single-format mode, the input and print elements of the first format go straight
			// under /response rather than under /format, and quantity inputs are never removed.
			if((formats != null) && (formats.length > 0))
			{
				// 入力フィールド情報を追加する。
				List<FieldEntry> inputFieldEntries = formats[0].getInputFieldEntries();
				addInputFieldEntryElements(RESPONSE_ROOT_ELEMENT_PATH, inputFieldEntries, false, message);

				// 印字項目を出力する。
				if(outputPrintItem)
				{
					List<PrintItem> printItems = formats[0].getPrintItems();
					addPrintItemElements(RESPONSE_ROOT_ELEMENT_PATH, printItems, message);
				}
			}
		}


/* 対象レコード数分ループする */

		for (int i = 0; i < tables.length; i++)
		{
/* テーブルエントリの取り出し */
			Table table = tables[i];
/* テーブルのレコード一覧の取り出し */
			List<TableRow> rows = table.getRows();
/* レコードにグラフィックファイルが存在しているかどうかの判定 */
			boolean isExistGraphic = false;
			// Stops at the first row with a non-empty graphic file name. Only that yes/no answer
			// is needed for the check below.
			for(TableRow row: rows)
			{
				String graphicFileName = row.getGraphicFileName();
				if((graphicFileName != null) && (graphicFileName.length() > 0))
				{
					isExistGraphic = true;
					break;
				}
			}
/* テーブル情報を出力する為の判定 */
			if((outputTableString) || ((isExistGraphic) && (outputTableGraphic)))
			{
				String strTableIndex = String.format(Locale.US, "/table[%d]", i);
				int idNumber = table.getIdNumber();
				String idNumber_str = Integer.toString(idNumber);
				String name = table.getName();
				message.put(RESPONSE_ROOT_ELEMENT_PATH + strTableIndex + "/@idNumber",idNumber_str);
				message.put(RESPONSE_ROOT_ELEMENT_PATH + strTableIndex + "/@name",name);

/* 対象レコード数分ループ */
				for(int j = 0; j < rows.size(); j++ )
				{
					TableRow row = rows.get(j);
					String strRecordIndex = String.format(Locale.US, "/record[%d]", j);
					int RegistrationNumber = row.getRegistrationNumber();
					String RegistrationNumber_str = Integer.toString(RegistrationNumber);
					message.put(RESPONSE_ROOT_ELEMENT_PATH + strTableIndex + strRecordIndex + "/@registrationNumber",RegistrationNumber_str);
					String StringValue = row.getStringValue();
					// stringValue is put even when the row returns null, which later becomes an
					// empty value.
					message.put(RESPONSE_ROOT_ELEMENT_PATH + strTableIndex + strRecordIndex + "/stringValue",StringValue);
					if(outputTableGraphic)
					{
/* グラフィックファイル情報が存在しているかを判定する */
						String graphicFileName = row.getGraphicFileName();
						// Rows without a graphic file name get no graphicValue key at all. Rows
						// with one get a key even when reading the file fails.
						graphicFileName = (graphicFileName == null) ? "" : graphicFileName;
						String graphic_fileData;
						if(graphicFileName.length() > 0)
						{
/* グラフィックファイルを読み込む */
							File graphicFile = new File(graphicFileName);
							// The buffer is sized from File.length, which is 0 for a missing file.
							// The int cast limits this to files whose length fits in an int.
							byte[] fileData = new byte[(int)graphicFile.length()];
							try
							{
								InputStream is = new FileInputStream( graphicFile );
								try
								{
									is.read( fileData );
								}
								catch( IOException e )
								{
									// A read failure or a missing file leaves fileData null.
									// Below, that gives a null value, an empty buffer gives "",
									// and anything else gives Base64 text.
									fileData = null;
								}
								finally
								{
									// Closing happens in finally so the stream is released even
									// after a read error. Errors from close are ignored.
									try { is.close(); } catch( IOException ex ) {}
								}
							}
							catch( FileNotFoundException e )
							{
								fileData = null;
							}

							if(fileData == null)
							{
								graphic_fileData = null;
							}
							else if(fileData.length <= 0)
							{
								graphic_fileData = "";
							}
							else
							{
/* Base64にエンコードする */
								String base64Encorded = Base64.encodeBase64String(fileData);
/* CRLFを除去する。 */
								graphic_fileData = base64Encorded.replaceAll("\r\n","");
							}
							message.put(RESPONSE_ROOT_ELEMENT_PATH + strTableIndex + strRecordIndex + "/graphicValue",graphic_fileData);
						}
					}
				}
			}
		}
		return message;
	}
/**
 * Add the element of an input field.
 */
	private void addInputFieldEntryElements(String parentElementExpression, List<FieldEntry> inputFieldEntries, boolean removeQuantity, Map<String, String> message)
	{
		// Writes one /input[n] group per field entry under the given parent path. It is used both
		// for indexed formats and for the root in single-format mode.
		FieldEntry entry;
		String type;
		String fieldName;
		int defaultLength;
		String defaultValue;

		int offs;
		int cnt = inputFieldEntries.size();

		for(int i = 0 ; i < cnt ; i++ )
		{
			entry = inputFieldEntries.get(i);
			// The index follows the source list, not the output count. So a removed quantity entry
			// leaves a gap: with text, quantity and barcode entries and removeQuantity true, the
			// keys are input[0] and input[2].
			offs = i;

			String strOffs = Integer.toString(offs);
			String strIndex = "/input[" + strOffs + "]";

			type = "";
			// The type name comes from the entry's class. An entry matching none of these still
			// gets written, with an empty type.
			if(entry instanceof TextFieldEntry)
			{
				type = "text";
			}
			else if(entry instanceof BarcodeFieldEntry)
			{
				type = "barcode";
			}
			else if(entry instanceof PriceFieldEntry)
			{
				type = "price";
			}
			else if(entry instanceof DateTimeFieldEntry)
			{
				type = "dateTime";
			}
			else if(entry instanceof SequenceFieldEntry)
			{
				type = "sequence";
			}
			else if(entry instanceof TableFieldEntry)
			{
				type = "table";
			}
			else if(entry instanceof GraphicFieldEntry)
			{
				type = "graphic";
			}
			else if(entry instanceof QuantityFieldEntry)
			{
				type = "quantity";
			}
			else
			{
				type = "";
			}

/* 数量入力フィールドをレスポンスに出力しない場合 */
			if((removeQuantity) && (type.equals("quantity")))
			{
				continue;
			}

			fieldName = entry.getFieldName();
			defaultLength = entry.getLength();
			String strLength = Integer.toString(defaultLength);

			defaultValue = null;
			try
			{
				// Graphic entries give Base64 of their default bitmap, and a null or empty bitmap
				// gives null. Other entries use getDefaultValue. A FieldValueException from either
				// path also leaves the default null.
				if(entry instanceof GraphicFieldEntry)
				{
					GraphicFieldEntry graphicFieldEntry = (GraphicFieldEntry)entry;
					byte[] bitmapData = graphicFieldEntry.getDefaultGraphic();
					if(bitmapData == null)
					{
						defaultValue = null;
					}
					else if(bitmapData.length <= 0)
					{
						defaultValue = null;
					}
					else
					{
/* Base64にエンコードする */
						String base64Encorded = Base64.encodeBase64String(bitmapData);
/* CRLFを除去する。 */
						defaultValue = base64Encorded.replaceAll("\r\n","");
					}
				}
				else
				{
					defaultValue = entry.getDefaultValue();
				}
			}
			catch (FieldValueException e)
			{
				defaultValue = null;
			}

			message.put(parentElementExpression + strIndex + "/@type",type);
			message.put(parentElementExpression + strIndex + "/@name",fieldName);
			// tableIdNumber is added only for table entries. It is put between name and length,
			// which sets its place in the map's order.
			if(entry instanceof TableFieldEntry)
			{
				TableFieldEntry tableFieldEntry = (TableFieldEntry)entry;
				int tableIdNumber = tableFieldEntry.getTableIdNumber();
				String tableIdNumber_str = Integer.toString(tableIdNumber);
				message.put(parentElementExpression + strIndex + "/@tableIdNumber",tableIdNumber_str);
			}
			message.put(parentElementExpression + strIndex + "/@length",strLength);
			message.put(parentElementExpression + strIndex + "/@defaultValue",defaultValue);
		}
	}
/**
 * Add the element of the print item.
 */
	private void addPrintItemElements(String parentElementExpression, List<PrintItem> printItems, Map<String, String> message)
	{
		int offs;
/* Extract only a unique entry. */
		ArrayList<String> names = new ArrayList<String>();
		// The names list keeps the order in which each name is first seen. The map holds the
		// chosen type for each name.
		HashMap<String, PrintItemType> map = new HashMap<String, PrintItemType>();
		String name;
		PrintItemType curType;
		PrintItemType newType;

		for(PrintItem printItem : printItems)
		{
			name = printItem.getPrintItemName();
			name = (name == null) ? "" : name;
			// Print items with a null or empty name are skipped completely.
			if(name.length() > 0)
			{
				newType = printItem.getPrintItemType();

				if(names.contains(name))
				{
					curType = map.get(name);
/* 同じ項目名かつ種別が"不明"であれば、種別を再設定する。 */
					if(curType == PrintItemType.UNKNOWN)
					{
						map.put(name, newType);
					}
				}
				else
				{
					names.add(name);
					map.put(name, newType);
				}
			}
		}

		int cnt2 = names.size();
		for(int i = 0 ; i < cnt2 ; i++ )
		{
			offs = i;
			String strOffs = Integer.toString(offs);
			String strIndex = "/print[" + strOffs + "]";

			name = names.get(i);
			curType = map.get(name);
			String type;
			// Each print item type maps to its attribute text. UNKNOWN, and any type not listed,
			// become null here and then an empty string.
			switch(curType)
			{
			case TEXT:
				type = "text";
				break;
			case BARCODE:
				type = "barcode";
				break;
			case PRICE:
				type = "price";
				break;
			case DATE_TIME:
				type = "dateTime";
				break;
			case SEQUENCE:
				type = "sequence";
				break;
			case GRAPHIC:
				type = "graphic";
				break;
			case LINE:
				type = "line";
				break;
			case FRAME:
				type = "frame";
				break;
			case TABLE:
				type = "table";
				break;
			case COMMAND:
				type = "command";
				break;
			case UNKNOWN:
			default:
				type = null;
				break;
			}
			type = (type == null) ? "" : type;

			// A print element whose type stayed empty gets only its name attribute, with no type
			// key.
			if(type.length() > 0)
			{
				message.put(parentElementExpression + strIndex + "/@type",type);
			}
			message.put(parentElementExpression + strIndex + "/@name",name);
		}
	}

/**
 * Create return value XML structure.
 */
	private Map<String, String> createResponse(ResultTypes resultCode, String function, String errorMessage,Index index,PrinterProtocolType protocol,int statusCode)
	{
		String printerName;
		String resolution;
		String sbplVersion;
		String statusCodeType;
		String statusCode_str;

		Map<String, String> message = createResponse(resultCode, function, errorMessage);
/* プリンター */
		printerName = (index == null) ? null : index.getPrinterType();
		message.put(RESPONSE_ROOT_ELEMENT_PATH + "/printer",printerName);

/* Resolution */
		int r = (index == null) ? 0 : index.getResolution();
		resolution = (r <= 0) ? null : Integer.toString(r);
		message.put(RESPONSE_ROOT_ELEMENT_PATH + "/printer" + "/@resolution", resolution);

/* SBPL Version */
		sbplVersion = (index == null) ? null : index.getSBPLVersion();
		message.put(RESPONSE_ROOT_ELEMENT_PATH + "/SBPLVersion", sbplVersion);

		// The type attribute is written only for a non-zero status code. Zero still produces the
		// statusCode element, with no type.
		if(statusCode != 0)
		{
			statusCodeType = getProtocolTypeString(protocol);
			message.put(RESPONSE_ROOT_ELEMENT_PATH + "/statusCode/@type",statusCodeType);
		}
		// The code is written in upper-case hex, at least two digits: 0 gives "00", 5 gives "05",
		// 0x4A gives "4A".
		statusCode_str = String.format("%02X", statusCode);
		message.put(RESPONSE_ROOT_ELEMENT_PATH + "/statusCode",statusCode_str);

		return message;
	}

/**
 * Create return value XML structure.
 */
	private Map<String, String> createResponse(ResultTypes resultCode, String function, String errorMessage,PrinterProtocolType protocol,int statusCode)
	{
		String statusCodeType;
		String statusCode_str;

		Map<String, String> message = createResponse(resultCode, function, errorMessage);

		if(statusCode != 0)
		{
			statusCodeType = getProtocolTypeString(protocol);
			message.put(RESPONSE_ROOT_ELEMENT_PATH + "/statusCode/@type",statusCodeType);
		}
		statusCode_str = String.format("%02X", statusCode);
		message.put(RESPONSE_ROOT_ELEMENT_PATH + "/statusCode",statusCode_str);

		return message;
	}
/**
 * Create return value XML structure.
 */
	private Map<String, String> createResponse(ResultTypes resultCode, String function, String errorMessage, String encoding, String receiveData)
	{
		Map<String, String> message = createResponse(resultCode, function, errorMessage);

		// Each of the two keys is added only when its argument is non-null.
		if(encoding != null)
		{
			message.put(RESPONSE_ROOT_ELEMENT_PATH + "/receiveData/@encoding",encoding);
		}
		if(receiveData != null)
		{
			message.put(RESPONSE_ROOT_ELEMENT_PATH + "/receiveData",receiveData);
		}

		return message;
	}
/**
 * Create return value XML structure.
 */
	private Map<String, String> createResponse(ResultTypes resultCode, String function, String errorMessage, SpoolerStatus res, PrintJob[] jobs)
	{
		String strStatus;

		Map<String, String> message = createResponse(resultCode, function, errorMessage);

		if(res != null)
		{
			SpoolerStatus.StatusType status = res.getStatus();
			// Spooler states map to camel-case names. Any state not listed becomes an empty status
			// string.
			switch(status)
			{
			case STOP:
				strStatus = "stop";
				break;
			case WAITING:
				strStatus = "waiting";
				break;
			case PRINTING:
				strStatus = "printing";
				break;
			case PRINTER_OFFLINE:
				strStatus = "printerOffline";
				break;
			case PRINTER_STOP:
				strStatus = "printerStop";
				break;
			case PAUSE:
				strStatus = "pause";
				break;
			case CONNECTION_ERROR:
				strStatus = "connectionError";
				break;
			case PRINTER_ERROR:
				strStatus = "printerError";
				break;
			default:
				strStatus = "";
				break;
			}
			message.put(RESPONSE_ROOT_ELEMENT_PATH + "/status",strStatus);
		}
		if(jobs != null)
		{
			// The count is written even when it is zero. Each job then gets name, creationTime and
			// size attributes under jobs/job[i].
			String jobsCount = Integer.toString(jobs.length);
			message.put(RESPONSE_ROOT_ELEMENT_PATH + "/jobs/@count",jobsCount);
			for (int i = 0; i < jobs.length; i++)
			{
				PrintJob job = jobs[i];

				int offs = i;
				String strOffs = Integer.toString(offs);
				String strIndex = "/jobs/job[" + strOffs + "]";

				String name = job.getName();
				long millis = job.getTime();
				Date date = new Date(millis);
				// Job times use the XML date/time pattern in the default time zone, with the
				// offset shown.
				SimpleDateFormat timeFormat = new SimpleDateFormat(XML_DATE_TIME_FORMAT, Locale.US);
				String time = timeFormat.format(date);

				int filesize = job.getTotalSize();
				String strSize = Integer.toString(filesize);

				message.put(RESPONSE_ROOT_ELEMENT_PATH + strIndex + "/@name",name);
				message.put(RESPONSE_ROOT_ELEMENT_PATH + strIndex + "/@creationTime",time);
				message.put(RESPONSE_ROOT_ELEMENT_PATH + strIndex + "/@size",strSize);
			}
		}

		return message;
	}
/**
 * Create return value XML structure.
 */
	private Map<String, String> createResponse(ResultTypes resultCode, String function, String errorMessage, Printer printer, BluetoothDevice[] bonded)
	{
		String deviceType;
		String address;
		String protocol;
		String crc;
		String connected;

		Map<String, String> message = createResponse(resultCode, function, errorMessage);

// Get information of the connection device.
		if(printer == null)
		{
// Not connected.
			deviceType = "";
			address = "";
			protocol = "";
			crc = "";
			connected = "";
		}
		else
		{
			if(printer instanceof BluetoothPrinter)
			{
				BluetoothPrinter bluetoothPrinter = (BluetoothPrinter)printer;
				deviceType = "bluetooth";
				address = bluetoothPrinter.getAddress();
			}
			else if(printer instanceof TcpPrinter)
			{
				TcpPrinter tcpPrinter = (TcpPrinter)printer;
				deviceType = "tcpip";

				String hostName = tcpPrinter.getHostName();
				int port = tcpPrinter.getPort();
				String strPort = Integer.toString(port);

				// TCP printers report host and port together, e.g. host "printer" and port 9100
				// give "printer:9100".
				address = hostName + ":" + strPort;
			}
			else
			{
				deviceType = "";
				address = "";
			}
			PrinterProtocolType protocolNumber = printer.getProtocol();
			// Protocol names for the connection report. These differ from getProtocolTypeString,
			// which gives "lapin" or "standard".
			switch(protocolNumber)
			{
			case STATUS_3_LAPIN:
				protocol = "status3_lapin";
				break;
			case STATUS_3:
				protocol = "status3";
				break;
			case STATUS_4:
				protocol = "status4";
				break;
			default:
				protocol = "";
				break;
			}
			boolean crcFlag = printer.isCrcEnabled();
			crc = Boolean.toString(crcFlag);
			boolean flag = printer.isConnected();
			connected = Boolean.toString(flag);
		}

		message.put(RESPONSE_ROOT_ELEMENT_PATH + "/deviceType",deviceType);
		message.put(RESPONSE_ROOT_ELEMENT_PATH + "/address",address);
		message.put(RESPONSE_ROOT_ELEMENT_PATH + "/protocol",protocol);
		message.put(RESPONSE_ROOT_ELEMENT_PATH + "/crc",crc);
		message.put(RESPONSE_ROOT_ELEMENT_PATH + "/connected",connected);

// Output information of the bonded devices.
		int bondedCount = bonded.length;
		String bondedSize_str = Integer.toString(bondedCount);
		message.put(RESPONSE_ROOT_ELEMENT_PATH + "/bondedBluetoothDevices/@count",bondedSize_str);
		for(int i = 0; i < bondedCount; i++ )
		{
			BluetoothDevice devices = bonded[i];

			int offs = i;
			String strOffs = Integer.toString(offs);
			String strIndex = "/bondedBluetoothDevices/device[" + strOffs + "]";

			String name = devices.getName();
			String addr = devices.getAddress();

			message.put(RESPONSE_ROOT_ELEMENT_PATH + strIndex + "/@name",name);
			message.put(RESPONSE_ROOT_ELEMENT_PATH + strIndex,addr);
		}

		return message;
	}
/**
 * Create return value XML structure.
 */
	private Map<String, String> createResponse(ResultTypes resultCode, String function, String errorMessage, BluetoothDevice[] devices)
	{
		String devicesSize;
		String deviceName;
		String deviceAddress;
		boolean devicePaired;

		Map<String, String> message = createResponse(resultCode, function, errorMessage);

		devicesSize = Integer.toString(devices.length);
		message.put(RESPONSE_ROOT_ELEMENT_PATH + "/bluetoothDevices/@count",devicesSize);

		for (int i = 0; i < devices.length; i++)
		{
			BluetoothDevice device = devices[i];

			int offs = i;
			String strOffs = Integer.toString(offs);
			String strIndex = "/bluetoothDevices/device[" + strOffs + "]";

			deviceName = device.getName();
			message.put(RESPONSE_ROOT_ELEMENT_PATH + strIndex + "/@name",deviceName);

			// A device counts as bonded only when its bond state is BOND_BONDED, so bonding in
			// progress gives "false".
			devicePaired = (device.getBondState() == BluetoothDevice.BOND_BONDED);
			message.put(RESPONSE_ROOT_ELEMENT_PATH + strIndex + "/@bonded",Boolean.toString(devicePaired));

			deviceAddress = device.getAddress();
			message.put(RESPONSE_ROOT_ELEMENT_PATH + strIndex,deviceAddress);
		}

		return message;
	}

/**
 * Create return value XML structure.
 */
	private Map<String, String> createResponse(ResultTypes resultCode, String function, String errorMessage, StoredFontInfo[] filesInfo)
	{
		String filesCount;
		String family;
		String style;
		File file;
		String length;

		Map<String, String> message = createResponse(resultCode, function, errorMessage);

		filesCount = Integer.toString(filesInfo.length);
		message.put(RESPONSE_ROOT_ELEMENT_PATH + "/fonts/@count",filesCount);

		for (int i = 0; i < filesInfo.length; i++)
		{
			StoredFontInfo fontInfo = filesInfo[i];
			String strIndex = String.format(Locale.US, "/fonts/font[%d]", i);

			family = fontInfo.getFamily();
			message.put(RESPONSE_ROOT_ELEMENT_PATH + strIndex + "/@family",family);
			style = fontInfo.getSelectionString();
			message.put(RESPONSE_ROOT_ELEMENT_PATH + strIndex + "/@style",style);
			file = fontInfo.getFile();
			// A font file that is not a regular file is reported with size 0.
			long filesize = file.isFile() ? file.length() : 0;
			length = Long.toString(filesize);
			message.put(RESPONSE_ROOT_ELEMENT_PATH + strIndex + "/@size",length);
		}

		return message;
	}
/**
 * Create return value XML structure.
 */
	private Map<String, String> createResponse(ResultTypes resultCode, String function, String errorMessage)
	{
		String message;

		Map<String, String> response = createResponse();
		response.put(RESPONSE_ROOT_ELEMENT_PATH + "/result",resultCode.toString());

		response.put(RESPONSE_ROOT_ELEMENT_PATH + "/function",function);

		// Control characters are replaced with "?" only in the message element. The log line below
		// uses the raw message.
		message = replaceControlCode(errorMessage, "?");
		response.put(RESPONSE_ROOT_ELEMENT_PATH +"/message",message);

		message = "Action response: ";
		message += "result=" + resultCode.toString();
		message += ", ";
		message += "function=" + function;
		message += ", ";
		message += "message=" + errorMessage;
		// OK results are logged at info level and NG results at warning level.
		if(resultCode == ResultTypes.OK)
		{
			AppLog.i(message);
		}
		else
		{
			AppLog.w(message);
		}

		return response;
	}

/**
 * Create fixed information of the return value XML structure.
 */
	private Map<String, String> createResponse()
	{
		// A LinkedHashMap keeps insertion order. That order decides the order of redirect query
		// parameters and of the entries passed to XmlElement.
		Map<String, String> fixedData = new LinkedHashMap<String, String>();
		fixedData.put(RESPONSE_ROOT_ELEMENT_PATH + "/@version",RESPONSE_FORMAT_VERSION);

		PackageManager packageManager = mContext.getPackageManager();
		ApplicationInfo applicationInfo = mContext.getApplicationInfo();

		int labelId = applicationInfo.labelRes;
		// labelRes is 0 when the app label is not a string resource. In that case productName is
		// written as an empty string.
		String productName = (labelId == 0) ? null : mContext.getString(labelId);
		productName = (productName != null) ? productName : "";
		fixedData.put(RESPONSE_ROOT_ELEMENT_PATH + "/@productName",productName);

		String productVersion = null;
		try
		{
			// If the package cannot be found, productVersion falls back to an empty string.
			PackageInfo packageInfo = packageManager.getPackageInfo(applicationInfo.packageName, 0);
			productVersion = packageInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		productVersion = (productVersion != null) ? productVersion : "";
		fixedData.put(RESPONSE_ROOT_ELEMENT_PATH + "/@productVersion",productVersion);

		String xmlFormatedTime;
		SimpleDateFormat timeFormat = new SimpleDateFormat(XML_DATE_TIME_FORMAT, Locale.US);
		// creationTime is the time the response was built, in the same XML pattern as other
		// timestamps.
		xmlFormatedTime = timeFormat.format(new Date());
		fixedData.put(RESPONSE_ROOT_ELEMENT_PATH + "/@creationTime",xmlFormatedTime);

		return fixedData;
	}

/**
 * Get the information of the protocol type.
 */
	private static String getProtocolTypeString(PrinterProtocolType protocolType)
	{
		String protocolString;

		// Only STATUS_3_LAPIN gives "lapin"; every other protocol is reported as "standard".
		switch(protocolType)
		{
		case STATUS_3_LAPIN:
			protocolString = "lapin";
			break;
		default:
			protocolString = "standard";
			break;
		}

		return protocolString;
	}

/**
 * Output a return value.
 */
	private void output(ResultTypes resultCode, Map<String, String> param) throws HttpResponseException, IOException
	{
		String redirectUrl;
		String htmlText;
		String xslText;

		redirectUrl = null;
		htmlText = null;
		xslText = null;

		// Success and failure each have their own three parameter names. Only the set for this
		// result is read.
		switch(resultCode)
		{
		case OK:
			redirectUrl = mParamMap.get(PARAMETER_NAME_SUCCESS_REDIRECT_URL);
			htmlText = mParamMap.get(PARAMETER_NAME_SUCCESS_HTML_TEXT);
			xslText = mParamMap.get(PARAMETER_NAME_SUCCESS_XSL_TEXT);
			break;
		case NG:
			redirectUrl = mParamMap.get(PARAMETER_NAME_FAILURE_REDIRECT_URL);
			htmlText = mParamMap.get(PARAMETER_NAME_FAILURE_HTML_TEXT);
			xslText = mParamMap.get(PARAMETER_NAME_FAILURE_XSL_TEXT);
			break;
		}

// Output a return value of the corresponding state.
		if(redirectUrl != null)
		{
			try
			{
				BigDecimal version;
				try
				{
					// The request HTTP version is parsed as a decimal. Unparseable text counts as
					// 0.0, so "1.0" or bad text gives 302, and "1.1" or higher gives 303.
					version = new BigDecimal(mHttpResponse.getRequestHttpVersion());
				}
				catch(NumberFormatException e)
				{
					version = new BigDecimal("0.0");
				}
				int redirectCode = (version.compareTo(new BigDecimal("1.1")) < 0) ? 302 : 303;
				String newUrl = createRedirectUrl(param, redirectUrl);

				mHttpResponse.setStatusCode(redirectCode);
				mHttpResponse.setLocation(newUrl);
				// A redirect carries its data in the Location URL, so the body is cleared.
				mHttpResponse.clearContents();
			}
			catch(UnsupportedEncodingException e)
			{
				String message = "Failed to output http redirect response.";
				AppLog.e(message, e);
				throw new HttpResponseException(message, e);
			}
		}
		else if(htmlText != null)
		{
			try
			{
				String newHttpContents = replaceHtml(param, htmlText);

				mHttpResponse.setStatusCode(200);
				mHttpResponse.setContentType("text/html");
				mHttpResponse.clearContents();
				mHttpResponse.addContents(newHttpContents, "UTF-8");
			}
			catch(Exception e)
			{
				String message = "Failed to output http response with html.";
				AppLog.e(message, e);
				throw new HttpResponseException(message, e);
			}
		}
		else if(xslText != null)
		{
			try
			{
				// The XSL path first builds the same XML as the plain path and then transforms it.
				// The result is sent as text/html.
				String newHttpContents = transformXsl(param, xslText);

				mHttpResponse.setStatusCode(200);
				mHttpResponse.setContentType("text/html");
				mHttpResponse.clearContents();
				mHttpResponse.addContents(newHttpContents, "UTF-8");
			}
			catch(Exception e)
			{
				String message = "Failed to output http response with xsl transformed html.";
				AppLog.e(message, e);
				throw new HttpResponseException(message, e);
			}
		}
		else
		{
			try
			{
				String newHttpContents;

				newHttpContents = createXml(param);

				mHttpResponse.setStatusCode(200);
				// Only the plain XML reply sets Access-Control-Allow-Origin to "*".
				mHttpResponse.setAccessControlAllowOrigin("*");
				mHttpResponse.setContentType("text/xml");
				mHttpResponse.clearContents();
				mHttpResponse.addContents(newHttpContents, "UTF-8");
			}
			catch(Exception e)
			{
				String message = "Failed to output http response with xml.";
				AppLog.e(message, e);
				throw new HttpResponseException(message, e);
			}
		}
	}
/**
 * Convert a return value to the URL at a redirect.
 */
	private String createRedirectUrl(Map<String, String> param, String redirectUrl) throws UnsupportedEncodingException
	{
		StringBuilder parameter = new StringBuilder();

		// prefixLength is the length of "/response/", which is 10, so keys lose the root. For
		// example, "/response/printer/@resolution" becomes "printer.@resolution".
		int prefixLength = RESPONSE_ROOT_ELEMENT_PATH.length() + 1;
		for(Map.Entry<String, String> e : param.entrySet())
		{
			String key = e.getKey();
			key = key.substring(prefixLength).replace('/', '.');
			String value = e.getValue();
			value = (value != null) ? value : "";
			// Root attributes start with "@" after the prefix is removed, so version, productName
			// and creationTime are dropped. productVersion is renamed first, so it is kept.
			if(key.equals("@productVersion"))
			{
				key = "productVersion";
			}
			if(key.startsWith("@"))
			{
				continue;
			}

			// The first parameter gets "?" or "&", or nothing, depending on the URL. Each later
			// parameter is joined with "&".
			if(parameter.length() <= 0)
			{
// Add a delimiter to the URL.
				String delimiter = getUrlSeparatorToRedirectUrl(redirectUrl);
				if(delimiter != null)
				{
					parameter.append(delimiter);
				}
			}
			else
			{
				parameter.append("&");
			}

			String encodedKey = URLEncoder.encode(key, "UTF-8");
			String encodedValue = URLEncoder.encode(value, "UTF-8");
			// URLEncoder uses form encoding, which turns spaces into "+". Those are changed to
			// %20; a literal "+" was already encoded as %2B.
			encodedKey = encodedKey.replace("+", "%20");
			encodedValue = encodedValue.replace("+", "%20");
			parameter.append(encodedKey + "=" + encodedValue);
		}

		String newUrl = redirectUrl + parameter.toString();

		return newUrl;
	}
/**
 * Replace a return value in HTML.
 */
	private String replaceHtml(Map<String, String> param, String htmlText)
	{
		final String PARAMETER_BEGIN = "<%=";
		final String PARAMETER_END = "%>";
		int offs;
		int offs1;
		int offs2;
		int offs3;
		String parameterName;
		String value;
		int delimPos;
		String firstName;
		String newParameterName;

		// The first pass collects each distinct placeholder, keyed by its full text including the
		// delimiters. The second pass replaces every occurrence of each one.
		TreeMap<String, String> replaceParameters = new TreeMap<String, String>();
		offs = 0;
		while(offs >= 0)
		{
			offs1 = htmlText.indexOf(PARAMETER_BEGIN, offs);
			// The end marker is searched from the start marker. A start marker with no later end
			// stops the scan, and that text is left in the HTML unchanged.
			offs2 = (offs1 < 0) ? -1 : htmlText.indexOf(PARAMETER_END, offs1);
			offs3 = (offs2 < 0) ? -1 : offs2 + PARAMETER_END.length();

			if((offs1 < 0) || (offs3 < 0))
			{
// All parameters have been generated.
				offs = -1;
				break;
			}

			parameterName = htmlText.substring(offs1, offs3);
			// Placeholder names use dots and include the root. For example, "<%=
			// response.printer.resolution %>" becomes "/response/printer/resolution".
			newParameterName = parameterName.substring(PARAMETER_BEGIN.length(), parameterName.length() - PARAMETER_END.length());
			newParameterName = newParameterName.trim();
			newParameterName = newParameterName.replace('.', '/');
			newParameterName = "/" + newParameterName;
			value = param.get(newParameterName);
			if(value == null)
			{
// Look the name up as an attribute of its parent element.
				delimPos = newParameterName.lastIndexOf('/');
				if(delimPos > 0)
				{
					firstName = newParameterName.substring(0, delimPos + 1);
					firstName += "@";
					newParameterName = firstName + newParameterName.substring(delimPos + 1);
					value = param.get(newParameterName);
				}
			}

			if(!replaceParameters.containsKey(parameterName))
			{
				replaceParameters.put(parameterName, value);
			}

			offs = offs3;
		}

		String newHtmlText = htmlText;
		for(Map.Entry<String, String> e : replaceParameters.entrySet())
		{
			String oldParameterName = e.getKey();
			value = e.getValue();
			// Values are HTML-encoded before replacement. Placeholders that match no key are
			// replaced with an empty string.
			String replaceString = (value != null) ? TextUtils.htmlEncode(value) : "";
			newHtmlText = newHtmlText.replace(oldParameterName, replaceString);
		}
		return newHtmlText;
	}
/**
 * Transform a return value with the XSLT.
 */
	@TargetApi(8)
	private String transformXsl(Map<String, String> param, String xslText) throws TransformerException
	{
		String xmlText = createXml(param);

		// The stylesheet is trimmed because an XML declaration must come first in the document, so
		// leading whitespace would make it fail to parse.
		StringReader xslReader = new StringReader(xslText.trim());
		StreamSource xslSource = new StreamSource(xslReader);

		StringReader xmlReader = new StringReader(xmlText);
		StreamSource xmlSource = new StreamSource(xmlReader);

		StringWriter stringWriter = new StringWriter();
		StreamResult streamResult = new StreamResult(stringWriter);

		TransformerFactory transformerFactory;
		Transformer transformer;
		transformerFactory = TransformerFactory.newInstance();
		try
		{
			// Secure processing is requested when the factory supports it. If it does not, the
			// transform still runs without it.
			transformerFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		}
		catch(TransformerConfigurationException e)
		{
// Secure processing is not supported by this implementation.
		}
		transformer = transformerFactory.newTransformer(xslSource);
		// The transformer is compiled from this request's stylesheet and used once. Parse or
		// transform errors are thrown as TransformerException.
		transformer.transform(xmlSource, streamResult);

		StringBuffer transformedXmlBuffer = stringWriter.getBuffer();
		String transformedXmlText = transformedXmlBuffer.toString();

		return transformedXmlText;
	}
/**
 * Create XML structure of a return value.
 */
	private String createXml(Map<String, String> param)
	{
		// Every map entry is added by its full path key. Null values become empty strings before
		// XmlElement builds the tree.
		XmlElement response = new XmlElement(RESPONSE_ROOT_ELEMENT_PATH);
		for(Map.Entry<String, String> e : param.entrySet())
		{
			String key = e.getKey();
			String value = e.getValue();
			value = (value != null) ? value : "";

			response.add(key, value);
		}

		StringBuilder xmlText = new StringBuilder();
		// The declaration says UTF-8, which matches the charset output uses when adding the
		// contents.
		xmlText.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		response.write(xmlText, "");

		String xmlString = xmlText.toString();

		return xmlString;
	}

/**
 * Get a delimiter to append to the redirect URL.
 */
	private static String getUrlSeparatorToRedirectUrl(String url)
	{
		String separator;

		// A URL already ending in "?" or "&" needs no separator. Otherwise "page.html" gets "?"
		// and "page.html?a=1" gets "&".
		if(url.endsWith("?") || url.endsWith("&"))
		{
			separator = null;
		}
		else
		{
			int offs = url.indexOf((int)'?');
			if(offs < 0)
			{
				separator = "?";
			}
			else
			{
				separator = "&";
			}
		}

		return separator;
	}
/**
 * Replace control characters.
 */
	private static String replaceControlCode(String source, String newString)
	{
		StringBuilder sb;
		char[] sourceChars;
		int offs;
		boolean isSurrogatePair;
		int cnt1;
		boolean needReplace;
		int cnt2;

		sb = new StringBuilder();
		// The source must not be null, because toCharArray is called on it directly.
		sourceChars = source.toCharArray();
		offs = 0;	// Surrogate pairs are kept together while walking from the start.
		while(offs < sourceChars.length)
		{
			// A pair is checked only when a next char exists. A lone surrogate is not a pair and
			// is above 0x1F, so it is copied unchanged.
			isSurrogatePair = (((offs + 1) < sourceChars.length) ? Character.isSurrogatePair(sourceChars[offs], sourceChars[offs + 1]) : false);
			cnt1 = ((isSurrogatePair) ? 2 : 1);
			needReplace = false;
			if(isSurrogatePair)
			{
			}
			else if((sourceChars[offs] >= 0x00) && (sourceChars[offs] <= 0x1F))
			{
				needReplace = (sourceChars[offs] != 0x09) && (sourceChars[offs] != 0x0A) && (sourceChars[offs] != 0x0D);
			}
			if(needReplace)
			{
				sb.append(newString);
			}
			else
			{
				for(cnt2 = 0 ; cnt2 < cnt1 ; cnt2++ )
				{
					sb.append(sourceChars[offs + cnt2]);
				}
			}
			offs += cnt1;
		}

		return sb.toString();
	}

}
