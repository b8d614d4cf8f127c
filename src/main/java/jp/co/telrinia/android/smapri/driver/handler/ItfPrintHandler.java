package jp.co.telrinia.android.smapri.driver.handler;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;

import jp.co.telrinia.android.printer.Printer;
import jp.co.telrinia.android.printer.PrinterProtocolType;
import jp.co.telrinia.android.printer.PrinterStatus;
import jp.co.telrinia.android.smapri.driver.AppLog;
import jp.co.telrinia.android.smapri.driver.PrinterFactory;
import jp.co.telrinia.android.smapri.driver.R;
import jp.co.telrinia.android.smapri.driver.printer.CommandWriter;
import jp.co.telrinia.android.smapri.driver.printer.PrinterConnection;
import jp.co.telrinia.android.smapri.driver.printer.PrinterConnectionException;
import jp.co.telrinia.android.smapri.driver.printer.PrinterStatusException;
import jp.co.telrinia.android.smapri.driver.spooler.PrintJobAlreadyDeletedException;
import jp.co.telrinia.android.smapri.driver.spooler.Spooler;
import jp.co.telrinia.android.smapri.driver.utils.BomDescriminator;
import jp.co.telrinia.android.smapri.driver.utils.HttpResponse;
import jp.co.telrinia.android.smapri.driver.utils.HttpResponseException;
import jp.co.telrinia.android.smapri.driver.utils.HttpServer;
import jp.co.telrinia.android.smapri.driver.utils.UrlDownloader;
import jp.co.telrinia.charset.IBM00858Charset;

public class ItfPrintHandler implements HttpServer.ActionHandler {
	
	private static final String PARAMETER_NAME_ITF_ATTACH = "__itf_attach";
	private static final String PARAMETER_NAME_ITF_URL = "__itf_url";
	private static final String PARAMETER_NAME_CHARSET = "__charset";
	private static final String PARAMETER_NAME_PRINT_QUANTITY = "__quantity";
	
	private static final String DEFAULT_VALUE_CHARSET = "Shift_JIS";
	
	private Context mContext;
	private PrinterConnection mPrinterConnection;
	private Spooler mSpooler;
	
	public ItfPrintHandler(Context c, PrinterConnection conn, Spooler sp) {
		mContext = c;
		mPrinterConnection = conn;
		mSpooler = sp;
	}

	@Override
	public void handleAction(String path, Map<String, String> params, Map<String, File> attachs, HttpResponse response)
			throws HttpResponseException, IOException {
		
		Response.ResultTypes result;
		String message;
		
		Printer printer = null;
		int statusCode = 0;
		
		try {
			Thread downloadingThread = PrinterDownloadFirmwareHandler.getDownloadingThread();
			if (downloadingThread != null && downloadingThread.isAlive()) {
				throw new FirmwareDownloadInProgressException();
			}
			
			Charset charset = ItfPrintHandler.getCharset(mContext, params);
			byte[] itfImage = ItfPrintHandler.getItfData(mContext, params, attachs);
			
			byte[] printData = ItfPrintHandler.parseItf(itfImage, charset, mContext, params);
			
			ArrayList<byte[]> printCommands = new ArrayList<byte[]>();
			printCommands.add(printData);
			
			//プリンタの準備完了状態チェック
			CommandWriter.StatusCheckType statusCheckBefore = FormatPrintHandler.getCheckStatusBeforePrint(mContext, params,
					mPrinterConnection);
			//印字結果チェック
			CommandWriter.StatusCheckType statusCheckAfter = FormatPrintHandler.getCheckStatusAfterPrint(mContext, params,
					mPrinterConnection);
			//ダイレクトモードの指定
			boolean isDirectMode = PrinterSendCommandHandler.isDirectMode(params);
			Boolean isTcCharacter = PrinterSendCommandHandler.isTcCharacter(mContext, params, mPrinterConnection);
			
			CommandWriter cmdWriter = new CommandWriter(mPrinterConnection, mSpooler, 1);
			try {
				boolean isSuccess;
				
				if (isDirectMode) {
					//ダイレクト印字を行う
					isSuccess = cmdWriter.writePrintCommandToPrinter(printCommands, isTcCharacter, statusCheckBefore,
							false, statusCheckAfter);
				} else {
					//スプーラを経由した印字を行う
					String jobName = FormatPrintHandler.getSpoolerJobName(params);
					boolean canCancel = false;
					isSuccess = cmdWriter.writePrintCommand(jobName, printCommands, isTcCharacter, statusCheckBefore,
							canCancel, statusCheckAfter);
				}
				
				if (isSuccess) {
					result = Response.ResultTypes.OK;
					message = "SUCCESSFUL";
				} else {
					result = Response.ResultTypes.NG;
					//プリンタの現在の状態からメッセージを作成
					PrinterStatus status = cmdWriter.getLastPrinterStatus();
					message = PrinterStatusHandler.getStatusMessage(mContext, status);
				}
				
			} catch (PrinterConnectionException e) {
				result = Response.ResultTypes.NG;
				message = e.getMessage();
			} catch (PrinterStatusException e) {
				result = Response.ResultTypes.NG;
				PrinterStatus status = e.getPrinterStatus();
				message = PrinterStatusHandler.getStatusMessage(mContext, status);
			} catch (PrintJobAlreadyDeletedException e) {
				result = Response.ResultTypes.NG;
				message = mContext.getString(R.string.print_job_is_deleted);
			}
			
			printer = cmdWriter.getConnectedPrinter();
			PrinterStatus status = cmdWriter.getLastPrinterStatus();
			if(status == null) {
				statusCode = 0;
			}
			else {
				statusCode = status.getStatusCode();
			}
			
		} catch (ParameterException e) {
			result = Response.ResultTypes.NG;
			message = Response.getExceptionMessage(mContext, e);
		} catch (FirmwareDownloadInProgressException e) {
			result = Response.ResultTypes.NG;
			message = "IN PROGRESS";
		}
		
		if (printer == null) {
			printer = mPrinterConnection.getConnectedPrinter();
		}
		PrinterProtocolType protocol;
		if (printer == null) {
			PrinterFactory factory = new PrinterFactory(mContext);
			protocol = factory.getProtocol();
		} else {
			protocol = printer.getProtocol();
		}
		
		try {
			Response res = new Response(mContext, params, response);
			
			res.output(result, path, message, protocol, statusCode);
		} catch (IOException e) {
			throw e;
		} catch (HttpResponseException e) {
			throw e;
		} catch (Throwable e) {
			String className = this.getClass().getSimpleName();
			String errorMessage = "Failed to output http response. (" + className + ")";
			AppLog.e(errorMessage, e);
			throw new HttpResponseException(errorMessage, e);
		}
	}
	
	public static byte[] parseItf(byte[] itf, Charset defCharset, Context context, Map<String, String> params)
			throws IOException, ParameterException {
		
		final String HEX_STX = "\u0002";
		final String HEX_ETX = "\u0003";
		final String HEX_ESC = "\u001b";
		
		//パラメータ the number of print qty
		String qtyText = params.get(PARAMETER_NAME_PRINT_QUANTITY);
		if (qtyText != null) {
			try {
				Integer.parseInt(qtyText);
			} catch (NumberFormatException e) {
				String message = context.getString(R.string.invalid_number_parameter);
				throw new ParameterException(PARAMETER_NAME_PRINT_QUANTITY, message, e);
			}
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			
			BomDescriminator bomDescriminator = BomDescriminator.descriminateBom(itf);
			Charset charset = bomDescriminator.getCharset();
			int bomLength =  bomDescriminator.getBomLength();
			
			if (charset == null) {
				//文字コードの指定がない場合、パラメータで指定されたもの、または既定の文字コード（shift_jis）を使用
				charset = defCharset;
			}
			
			ByteArrayInputStream bais = new ByteArrayInputStream(itf, bomLength, itf.length - bomLength);
			InputStreamReader isr = new InputStreamReader(bais, charset);
			BufferedReader br = new BufferedReader(isr);
			
			try {
				//ITFデータで使用可能なパラメータの取り出し
				Map<String, String> parameters = getInputParameters(params);
				
				String line = br.readLine();
				while (line != null) {
					//最初の2文字がコマンドなので除去する
					if (line.length() > 2 && line.startsWith("/*") == false) {
						line = line.substring(2);
						
						line = line.replace("{", HEX_STX);
						line = line.replace("}", HEX_ETX);
						line = line.replace("^", HEX_ESC);
						
						//パラメータの置換
						if (line.indexOf("&") >= 0) {
							for (String key : parameters.keySet()) {
								String v = parameters.get(key);
								//置換文字列中の$や\をそのまま出力する
								String replacement = (v == null) ? null : Matcher.quoteReplacement(v);
								
								//制御文字付き
								String keyForHex = "&\\Q" + key + "\\E\\((\\d+)\\)&";
								//制御文字無し
								String key2 = "&\\Q" + key + "\\E&";
								
								line = line.replaceAll(keyForHex, replacement);
								line = line.replaceAll(key2, replacement);
							}
						}
						
						//ESC Q(印字枚数) パラメータ
						if (qtyText != null && line.indexOf(HEX_ESC + "Q") >= 0) {
							String testRegex = "\\u001bQ(\\d+)";
							String testReplace = "\u001bQ" + qtyText;
							
							line = line.replaceAll(testRegex, testReplace);
						}
						
						//出力はパラメータで指定された文字コードで行う
						ByteBuffer buf = defCharset.encode(line);
						byte[] b = new byte[buf.limit()];
						buf.get(b, 0, b.length);
						
						baos.write(b);
					}
					
					line = br.readLine();
				}
				
			} finally {
				br.close();
			}
			
			byte[] data = baos.toByteArray();
			return PrinterSendCommandHandler.removeStxEtx(data);
			
		} finally {
			baos.close();
		}
	}
	
	private static Charset getCharset(Context context, Map<String, String> params) throws ParameterException {
		String charset = params.get(PARAMETER_NAME_CHARSET);
		if (charset == null) {
			charset = DEFAULT_VALUE_CHARSET;
		}
		
		Charset cs = null;
		UnsupportedCharsetException ex = null;
		IllegalCharsetNameException ilEx = null;
		
		try {
			cs = Charset.forName(charset);
		} catch (UnsupportedCharsetException e) {
			ex = e;
		} catch (IllegalCharsetNameException e) {
			//不正な名前のときは、IBM00858をさがさない
			ilEx = e;
		}
		
		if (ex != null) {
			IBM00858Charset ibm00858 = new IBM00858Charset();
			
			String name = ibm00858.name();
			Set<String> aliases = ibm00858.aliases();
			
			//名前の指定の可能性あり
			if (name.equals(charset)) {
				cs = ibm00858;               
			} else if (aliases != null && aliases.contains(charset)) {
				//別名による指定の可能性あり
				cs = ibm00858;
			}
		}
		
		if (cs == null) {
			String format;
			String message;
			
			if (ex != null) {
				format = context.getString(R.string.charset_not_found);
				message = String.format(format, charset);
				throw new ParameterException(PARAMETER_NAME_CHARSET, message, ex);
			} else if (ilEx != null) {
				format = context.getString(R.string.charset_not_found);
				message = String.format(format, charset);
				throw new ParameterException(PARAMETER_NAME_CHARSET, message, ilEx);
			}
		}
		
		return cs;
	}
	
	private static byte[] getItfData(Context context, Map<String, String> paramMap, Map<String, File> attachFiles) 
			throws ParameterException {
		File itfAttach = attachFiles.get(PARAMETER_NAME_ITF_ATTACH);
		if (itfAttach != null && itfAttach.length() <= 0) {
			//サイズが0なら使わない
			itfAttach = null;
		}
		String urlStr = paramMap.get(PARAMETER_NAME_ITF_URL);
		if (urlStr == null) {
			urlStr = "";
		}
		if (itfAttach != null && urlStr.length() > 0) {
			throw new ParameterExclusiveException(PARAMETER_NAME_ITF_ATTACH, PARAMETER_NAME_ITF_URL);
		}
		
		byte[] data;
		try {
			if (itfAttach != null) {
				//添付ファイルがある場合
				data = new byte[(int) itfAttach.length()];
				FileInputStream fis = new FileInputStream(itfAttach);
				try {
					fis.read(data);
				} finally {
					fis.close();
				}
			} else if (urlStr.length() > 0) {
				//URLがある場合
				URL url = null;
				try {
					url = new URL(urlStr);
					data = UrlDownloader.downloadFile(url, context);
				} catch (MalformedURLException e) {
					AppLog.e("ITF data specified url can not be downloaded. (" + urlStr + ")", e);
					String message = context.getString(R.string.malformed_url);
					throw new ParameterException(PARAMETER_NAME_ITF_URL, message, e);
				} catch (IOException e) {
					AppLog.e("ITF data specified url can not be downloaded. (" + urlStr + ")", e);
					String format = context.getString(R.string.failed_to_download);
					String message = String.format(format, urlStr);
					throw new ParameterException(PARAMETER_NAME_ITF_URL, message, e);
				}
			} else {
				//データの指定が一切ない場合、エラーとする
				throw new ParameterNotSpecifiedOrException(PARAMETER_NAME_ITF_ATTACH, PARAMETER_NAME_ITF_URL);
			}
			
			return data;
		} catch (IOException e) {
			//添付ファイルの内容が読み取れなかったときに、例外が投げられる
			AppLog.e("Attached ITF data can not be read from the temporary file. (" + itfAttach.getPath() + ")", e);
			String message = context.getString(R.string.invalid_parameter);
			throw new ParameterException(PARAMETER_NAME_ITF_ATTACH, message, e);
		}
	}
	
	public static Map<String, String> getInputParameters(Map<String, String> params) {
		TreeMap<String, String> result = new TreeMap<String, String>();
		
		//予約済みパラメータを列挙
		ArrayList<String> reservedParams = new ArrayList<String>();
		reservedParams.add(PARAMETER_NAME_ITF_ATTACH);
		reservedParams.add(PARAMETER_NAME_ITF_URL);
		reservedParams.add(PARAMETER_NAME_CHARSET);
		reservedParams.add(PARAMETER_NAME_PRINT_QUANTITY);
		
		reservedParams.add("__check_ready_status");
		reservedParams.add("__status_check_timing");
		reservedParams.add("__setting_job_name");
		reservedParams.add("__success_redirect_url");
		reservedParams.add("__success_html_text");
		reservedParams.add("__success_xsl_text");
		reservedParams.add("__failure_redirect_url");
		reservedParams.add("__failure_html_text");
		reservedParams.add("__failure_xsl_text");
		
		for (Map.Entry<String, String> param : params.entrySet()) {
			final String key = param.getKey();
			final String value = param.getValue();
			if (reservedParams.contains(key) == false) {
				result.put(key, value);
			}
		}
		return result;
	}
	
}
