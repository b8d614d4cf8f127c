/*
 * Handles an HTTP action that reports the input items of one or more registered formats, with
 * optional printer settings and tables. handleAction first reads the format IDs and the list of
 * extra response sections from the request parameters. It then resolves each ID against the index
 * from FormatHandler.getIndex and requires every format to agree on whether it is variable-size.
 * Parameter, version, I/O and XML failures become an NG result and message rather than exceptions,
 * so Response.output is always reached. Settings come from the first or last format, input fields
 * from all formats, and tables from the table fields, with duplicates removed.
 */
package jp.co.telrinia.android.smapri.driver.handler;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import jp.co.telrinia.android.smapri.driver.AppLog;
import jp.co.telrinia.android.smapri.driver.R;
import jp.co.telrinia.android.smapri.driver.utils.FileVersionException;
import jp.co.telrinia.android.smapri.driver.utils.HttpResponse;
import jp.co.telrinia.android.smapri.driver.utils.HttpResponseException;
import jp.co.telrinia.android.smapri.driver.utils.HttpServer;
import jp.co.telrinia.android.smapri.driver.utils.RegisteredFormat;
import jp.co.telrinia.smapri.DepthSettings;
import jp.co.telrinia.smapri.EjectionCutSettings;
import jp.co.telrinia.smapri.FieldEntry;
import jp.co.telrinia.smapri.Format;
import jp.co.telrinia.smapri.Index;
import jp.co.telrinia.smapri.InvalidXMLDocumentException;
import jp.co.telrinia.smapri.PositionCorrectionSettings;
import jp.co.telrinia.smapri.SheetCutSettings;
import jp.co.telrinia.smapri.SpeedSettings;
import jp.co.telrinia.smapri.Table;
import jp.co.telrinia.smapri.TableFieldEntry;

/**
 * Holds the context used for message lookup and the registered-format store handed to
 * FormatHandler.getIndex; both are set once by the constructor.
 */
public class FormatInputItemHandler implements HttpServer.ActionHandler {
	/**
	 * A plain key gives one ID; indexed keys such as __format_id_number[0] give several.
	 * getFormatIdNumbers rejects requests that use both forms or neither.
	 */
	public static final String PARAMETER_NAME_FORMAT_ID_NUMBER = "__format_id_number";
	/**
	 * Comma-separated, case-insensitive list of the extra response sections; any non-empty item
	 * other than the four values below makes getResponseEnabled throw.
	 */
	private static final String PARAMETER_NAME_RESPONSE_ADDITION_XML = "__response_addition_xml";
	/**
	 * One item enables five sections at once: speed, depth, position correction, sheet cut and
	 * ejection cut.
	 */
	private static final String RESPONSE_ADDITION_XML_OPERATION = "operation";
	private static final String RESPONSE_ADDITION_XML_PRINT = "print";
	private static final String RESPONSE_ADDITION_XML_TABLE = "table";
	private static final String RESPONSE_ADDITION_XML_GRAPHIC = "graphic";

	private Context mContext;
	private RegisteredFormat mRegisteredFormat;

	public FormatInputItemHandler(Context context, RegisteredFormat registeredFormat) {
		mContext = context;
		mRegisteredFormat = registeredFormat;
	}

	/**
	 * Parameter and format errors are never thrown from here: each becomes an NG result with every
	 * section flag cleared. Only failures while writing the response propagate.
	 */
	@Override
	public void handleAction(String path, Map<String, String> params, Map<String, File> attachedFiles, HttpResponse httpResponse) throws HttpResponseException, IOException {
		// パラメータ解析処理
		Index index;
		Format[] formats;
		boolean isMultipleFormat;
		boolean response_speed;
		boolean response_depth;
		boolean response_position_correction;
		boolean response_number_of_sheets_cut;
		boolean response_ejection_cut;
		boolean response_print_item;
		boolean response_table_string;
		boolean response_table_graphic;
		Response.ResultTypes resultType;
		String resultMessage;
		try {
			// Runs before any flag is read, so an ID error is the one reported when both the IDs
			// and __response_addition_xml are bad.
			int[] formatIdNumbers = getFormatIdNumbers(mContext, params);
			// Reaching here means exactly one form was given, so the absence of the plain key
			// means the indexed form was used.
			if (!params.containsKey(PARAMETER_NAME_FORMAT_ID_NUMBER)) {
				isMultipleFormat = true;
			} else {
				isMultipleFormat = false;
			}
			response_speed = getResponseSpeedEnabled(mContext, params);
			response_depth = getResponseDepthEnabled(mContext, params);
			response_position_correction = getResponsePositionCorrectionEnabled(mContext, params);
			response_number_of_sheets_cut = getResponseNumberOfSheetsCutEnabled(mContext, params);
			response_ejection_cut = getResponseEjectionCutEnabled(mContext, params);
			response_print_item = getResponsePrintItemEnabled(mContext, params);
			response_table_string = getResponseTableStringEnabled(mContext, params);
			response_table_graphic = getResponseTableGraphicEnabled(mContext, params);

			// 索引を取得
			index = FormatHandler.getIndex(mContext, params, attachedFiles, mRegisteredFormat, false);
			// With no archive, formats stays null, so no settings or fields are output.
			if (index == null) {
				resultType = Response.ResultTypes.NG;
				resultMessage = mContext.getString(R.string.no_format_archive_registered);
				formats = null;
			} else {
				try {
					resultType = Response.ResultTypes.OK;
					resultMessage = "SUCCESSFUL";
					// フォーマットを取得
					formats = new Format[formatIdNumbers.length];
					// Stops at the first ID that is not found. For example, with IDs {3, 7} where
					// 7 is absent, the message is formatted with 7 and the array is then
					// discarded.
					for (int i = 0; i < formatIdNumbers.length && resultType == Response.ResultTypes.OK; i++) {
						formats[i] = index.getFormatByIdNumber(formatIdNumbers[i]);
						if (formats[i] == null) {
							resultType = Response.ResultTypes.NG;
							String message = mContext.getString(R.string.no_format);
							resultMessage = String.format(message, formatIdNumbers[i]);
						}
					}
					// フォーマットが可変長印字であるか固定長印字であるかを確認
					boolean variableSizeFormat = false;
					// The first format sets the reference flag and each later one must match it.
					// For flags [true, true, false], the result becomes NG at i = 2.
					for (int i = 0; i < formats.length && resultType == Response.ResultTypes.OK; i++) {
						if (i == 0) {
							variableSizeFormat = formats[i].isVariableSize();
						} else {
							boolean variableSize = formats[i].isVariableSize();
							if (variableSize != variableSizeFormat) {
								resultType = Response.ResultTypes.NG;
								resultMessage = mContext.getString(R.string.mixed_format_variable_type);
							}
						}
					}
					// Discarding a partly filled array means that later code only needs to test
					// formats for null on any NG result.
					if (resultType == Response.ResultTypes.NG) {
						formats = null;
					}
				} catch (InvalidXMLDocumentException e) {
					resultType = Response.ResultTypes.NG;
					resultMessage = mContext.getString(R.string.failed_to_load_format);
					String message = e.getMessage();
					if (message == null) {
						message = "";
					}
					// The detail is appended in parentheses only when the exception carries a
					// non-empty message.
					if (message.length() > 0) {
						resultMessage = resultMessage + " (" + message + ")";
					}
					formats = null;
				}
			}
		} catch (ParameterException e) {
			// Every variable is reset so that all are assigned. With all flags false, the response
			// carries no optional sections.
			index = null;
			formats = null;
			isMultipleFormat = false;
			response_speed = false;
			response_depth = false;
			response_position_correction = false;
			response_number_of_sheets_cut = false;
			response_ejection_cut = false;
			response_print_item = false;
			response_table_string = false;
			response_table_graphic = false;
			resultType = Response.ResultTypes.NG;
			resultMessage = Response.getExceptionMessage(mContext, e);
		} catch (FileVersionException e) {
			index = null;
			formats = null;
			isMultipleFormat = false;
			response_speed = false;
			response_depth = false;
			response_position_correction = false;
			response_number_of_sheets_cut = false;
			response_ejection_cut = false;
			response_print_item = false;
			response_table_string = false;
			response_table_graphic = false;
			resultType = Response.ResultTypes.NG;
			resultMessage = Response.getExceptionMessage(mContext, e);
		} catch (IOException e) {
			index = null;
			formats = null;
			isMultipleFormat = false;
			response_speed = false;
			response_depth = false;
			response_position_correction = false;
			response_number_of_sheets_cut = false;
			response_ejection_cut = false;
			response_print_item = false;
			response_table_string = false;
			response_table_graphic = false;
			resultType = Response.ResultTypes.NG;
			// Unlike the two catches above, the raw exception message is used here without going
			// through Response.getExceptionMessage.
			resultMessage = e.getMessage();
		}

		try {
			// 入力項目を取得
			ArrayList<FieldEntry> fieldTemperatures = new ArrayList<FieldEntry>();
			List<FieldEntry> inputFieldEntries;
			SpeedSettings speedSettings;
			DepthSettings depthSettings;
			PositionCorrectionSettings positionCorrectionSettings;
			SheetCutSettings sheetCutSettings;
			EjectionCutSettings ejectionCutSettings;
			if (formats == null) {
				speedSettings = null;
				depthSettings = null;
				positionCorrectionSettings = null;
				sheetCutSettings = null;
				ejectionCutSettings = null;
			} else {
				// Speed, depth and position correction come from the first format. Sheet cut and
				// ejection cut are taken from the last format below.
				if (response_speed) {
					speedSettings = formats[0].getSpeedSettings();
				} else {
					speedSettings = null;
				}
				if (response_depth) {
					depthSettings = formats[0].getDepthSettings();
				} else {
					depthSettings = null;
				}
				if (response_position_correction) {
					positionCorrectionSettings = formats[0].getPositionCorrectionSettings();
				} else {
					positionCorrectionSettings = null;
				}
				if (response_number_of_sheets_cut) {
					sheetCutSettings = formats[formats.length - 1].getSheetCutSettings();
				} else {
					sheetCutSettings = null;
				}
				if (response_ejection_cut) {
					ejectionCutSettings = formats[formats.length - 1].getEjectionCutSettings();
				} else {
					ejectionCutSettings = null;
				}
				for (Format format: formats) {
					inputFieldEntries = format.getInputFieldEntries();
					fieldTemperatures.addAll(inputFieldEntries);
				}
			}

			// テーブルデータを取得
			Table[] tables = null;
			// When formats is null the field list is empty, so this still yields an empty table
			// array.
			if (index != null && (response_table_string || response_table_graphic)) {
				// Keyed by table ID, so a table shared by several fields appears once and tables
				// come out in ascending ID order. A later table with the same ID replaces the
				// earlier one.
				TreeMap<Integer, Table> treeMapTables = new TreeMap<Integer, Table>();
				for (FieldEntry fieldTemplate: fieldTemperatures) {
					if (fieldTemplate instanceof TableFieldEntry) {
						TableFieldEntry tableFieldEntry = (TableFieldEntry)fieldTemplate;
						Table table = tableFieldEntry.getTable();
						if (table != null) {
							int idNumber = table.getIdNumber();
							treeMapTables.put(idNumber, table);
						}
					}
				}

				tables = treeMapTables.values().toArray(new Table[treeMapTables.size()]);
			} else {
				// An empty array rather than null is passed when tables are not requested or there
				// is no index.
				tables = new Table[0];
			}

			Response response = new Response(mContext, params, httpResponse);
			response.output(resultType, path, resultMessage, index, formats, isMultipleFormat, response_print_item, speedSettings, depthSettings, positionCorrectionSettings, sheetCutSettings, ejectionCutSettings, tables, response_table_string, response_table_graphic);
		} catch (IOException e) {
			// IOException and HttpResponseException pass through unchanged. Any other throwable is
			// logged and wrapped, so callers see only the declared exception types.
			throw e;
		} catch (HttpResponseException e) {
			throw e;
		} catch (Throwable t) {
			String className = getClass().getSimpleName();
			String message = "Failed to output http response. (" + className + ")";
			AppLog.e(message, t);
			throw new HttpResponseException(message, t);
		}
	}

	/**
	 * For __format_id_number=5 the result is {5}. For [0]=5 and [1]=9 it is {5, 9}, in index
	 * order. Indexes must run from 0 to n-1 with no gaps: keys [0] and [2] give a count of 2,
	 * index 1 is then missing, and an invalid-index error is thrown.
	 */
	public static int[] getFormatIdNumbers(Context context, Map<String, String> params) throws ParameterException {
		int[] formatIdNumbers;

		String formatIdNumberSigle = params.get(PARAMETER_NAME_FORMAT_ID_NUMBER);
		TreeSet<Integer> indexSet = new TreeSet<Integer>();
		// The prefix is matched literally and must be followed by bracketed digits. Keys such as
		// [a] or [-1] do not match and are ignored.
		String regx = "\\Q" + PARAMETER_NAME_FORMAT_ID_NUMBER + "\\E\\[(\\d+)\\]";
		for (String key: params.keySet()) {
			if (key.matches(regx)) {
				String strIndex = key;
				strIndex = strIndex.replace(PARAMETER_NAME_FORMAT_ID_NUMBER, "");
				strIndex = strIndex.replace("[", "");
				strIndex = strIndex.replace("]", "");
				int index;
				try {
					// The regex allows only digits, so parsing fails only when the number is
					// beyond the int range.
					index = Integer.parseInt(strIndex);
				} catch (NumberFormatException e) {
					String message = context.getString(R.string.invalid_parameter_index);
					throw new ParameterException(PARAMETER_NAME_FORMAT_ID_NUMBER, message, e);
				}
				// Keys [01] and [1] both parse to 1, so they are rejected as duplicates.
				if (!indexSet.contains(index)) {
					indexSet.add(index);
				} else {
					String message = context.getString(R.string.invalid_parameter_index);
					throw new ParameterException(PARAMETER_NAME_FORMAT_ID_NUMBER, message);
				}
			}
		}
		String formatValueName = "__format_id_number[%d]";
		int indexCount = indexSet.size();

		if (formatIdNumberSigle == null) {
			if (indexCount > 0) {
				formatIdNumbers = new int[indexCount];
				for (int i = 0; i < formatIdNumbers.length; i++) {
					if (indexSet.contains(i)) {
						String valueName = String.format(formatValueName, i);
						// The value is looked up under the canonical name without leading zeros. A
						// key written as [01] therefore finds nothing here and is reported as not
						// specified.
						String value = params.get(valueName);
						if (value != null) {
							try {
								formatIdNumbers[i] = Integer.parseInt(value);
							} catch (NumberFormatException e) {
								String message = context.getString(R.string.invalid_number_parameter);
								ParameterException exception = new ParameterException(valueName, message, e);
								throw exception;
							}
						} else {
							throw new ParameterNotSpecifiedException(valueName);
						}
					} else {
						String message = context.getString(R.string.invalid_parameter_index);
						ParameterException exception = new ParameterException(PARAMETER_NAME_FORMAT_ID_NUMBER, message);
						throw exception;
					}
				}
			} else {
				ParameterException exception = new ParameterNotSpecifiedException(PARAMETER_NAME_FORMAT_ID_NUMBER);
				throw exception;
			}
		} else {
			if (indexCount <= 0) {
				try {
					formatIdNumbers = new int[]{Integer.parseInt(formatIdNumberSigle)};
				} catch (NumberFormatException e) {
					String message = context.getString(R.string.invalid_number_parameter);
					ParameterException exception = new ParameterException(PARAMETER_NAME_FORMAT_ID_NUMBER, message, e);
					throw exception;
				}
			} else {
				// TreeSet.first() gives the lowest index, which is named alongside the plain key
				// in the exclusivity error.
				int index = indexSet.first();
				String valueName = String.format(formatValueName, index);
				ParameterExclusiveException exception = new ParameterExclusiveException(PARAMETER_NAME_FORMAT_ID_NUMBER, valueName);
				throw exception;
			}
		}

		return formatIdNumbers;
	}

	/**
	 * This getter and the next four all test the same operation item, so they always return the
	 * same value.
	 */
	protected static boolean getResponseSpeedEnabled(Context context, Map<String, String> params) throws ParameterException {
		boolean enabled = getResponseEnabled(context, params, RESPONSE_ADDITION_XML_OPERATION);
		return enabled;
	}

	protected static boolean getResponseDepthEnabled(Context context, Map<String, String> params) throws ParameterException {
		boolean enabled = getResponseEnabled(context, params, RESPONSE_ADDITION_XML_OPERATION);
		return enabled;
	}

	protected static boolean getResponsePositionCorrectionEnabled(Context context, Map<String, String> params) throws ParameterException {
		boolean enabled = getResponseEnabled(context, params, RESPONSE_ADDITION_XML_OPERATION);
		return enabled;
	}

	protected static boolean getResponseNumberOfSheetsCutEnabled(Context context, Map<String, String> params) throws ParameterException {
		boolean enabled = getResponseEnabled(context, params, RESPONSE_ADDITION_XML_OPERATION);
		return enabled;
	}

	protected static boolean getResponseEjectionCutEnabled(Context context, Map<String, String> params) throws ParameterException {
		boolean enabled = getResponseEnabled(context, params, RESPONSE_ADDITION_XML_OPERATION);
		return enabled;
	}

	/**
	 * Enabled by the print item, which handleAction passes on as response_print_item.
	 */
	protected static boolean getResponsePrintItemEnabled(Context context, Map<String, String> params) throws ParameterException {
		boolean enabled = getResponseEnabled(context, params, RESPONSE_ADDITION_XML_PRINT);
		return enabled;
	}

	protected static boolean getResponseTableStringEnabled(Context context, Map<String, String> params) throws ParameterException {
		boolean enabled = getResponseEnabled(context, params, RESPONSE_ADDITION_XML_TABLE);
		return enabled;
	}

	protected static boolean getResponseTableGraphicEnabled(Context context, Map<String, String> params) throws ParameterException {
		boolean enabled = getResponseEnabled(context, params, RESPONSE_ADDITION_XML_GRAPHIC);
		return enabled;
	}

	/**
	 * Splits the value on commas, skips empty items, and returns true at the first item equal to
	 * the requested type. Items are only checked up to that match. For type table and value
	 * "table,bogus" it returns true, but for type print the same value throws. As handleAction
	 * queries all four types, an unknown item escapes only if all four known items come before it.
	 */
	private static boolean getResponseEnabled(Context context, Map<String, String> params, String type) throws ParameterException {
		String value = params.get(PARAMETER_NAME_RESPONSE_ADDITION_XML);
		if (value == null) {
			value = "";
		}
		// An absent parameter becomes the single empty item, which is skipped, so the result is
		// false.
		String[] items = value.split(",");
		for (String item: items) {
			if (item.length() > 0) {
				if (item.equalsIgnoreCase(RESPONSE_ADDITION_XML_OPERATION)) {
					if (type.equalsIgnoreCase(RESPONSE_ADDITION_XML_OPERATION)) {
						return true;
					}
				} else if (item.equalsIgnoreCase(RESPONSE_ADDITION_XML_PRINT)) {
					if (type.equalsIgnoreCase(RESPONSE_ADDITION_XML_PRINT)) {
						return true;
					}
				} else if (item.equalsIgnoreCase(RESPONSE_ADDITION_XML_TABLE)) {
					if (type.equalsIgnoreCase(RESPONSE_ADDITION_XML_TABLE)) {
						return true;
					}
				} else if (item.equalsIgnoreCase(RESPONSE_ADDITION_XML_GRAPHIC)) {
					if (type.equalsIgnoreCase(RESPONSE_ADDITION_XML_GRAPHIC)) {
						return true;
					}
				} else {
					String format = context.getString(R.string.invalid_enum_parameter_4);
					String message = String.format(format, RESPONSE_ADDITION_XML_OPERATION, RESPONSE_ADDITION_XML_PRINT, RESPONSE_ADDITION_XML_TABLE, RESPONSE_ADDITION_XML_GRAPHIC);
					throw new ParameterException(PARAMETER_NAME_RESPONSE_ADDITION_XML, message);
				}
			}
		}
		// No item matched the requested type. This includes the case where the parameter is absent
		// or empty.
		return false;
	}
}
