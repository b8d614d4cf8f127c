/*
 * Serves requests for the list of registered formats, and holds the archive-selection logic as
 * public static methods that need no handler instance. getIndex accepts at most one archive
 * source: an attached file, a URL, or neither, in which case it falls back to the archive already
 * held by the shared RegisteredFormat. It registers that source and returns its Index.
 * handleAction turns the Index into a result, a message and a Format array. Parameter, version,
 * XML and I/O problems become an NG result carrying a message rather than an exception. Only
 * failures while writing the response are thrown on to the server.
 */
package jp.co.telrinia.android.smapri.driver.handler;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import jp.co.telrinia.android.smapri.driver.AppLog;
import jp.co.telrinia.android.smapri.driver.R;
import jp.co.telrinia.android.smapri.driver.utils.FileVersionException;
import jp.co.telrinia.android.smapri.driver.utils.HttpResponse;
import jp.co.telrinia.android.smapri.driver.utils.HttpResponseException;
import jp.co.telrinia.android.smapri.driver.utils.HttpServer;
import jp.co.telrinia.android.smapri.driver.utils.RegisteredFormat;
import jp.co.telrinia.smapri.Format;
import jp.co.telrinia.smapri.Index;
import jp.co.telrinia.smapri.InvalidXMLDocumentException;

public class FormatHandler implements HttpServer.ActionHandler {
    /**
     * Looked up in the uploaded-file map, not the parameter map.
     */
    public static final String PARAMETER_NAME_FORMAT_ARCHIVE_ATTACH = "__format_archive_attach";
    public static final String PARAMETER_NAME_FORMAT_ARCHIVE_URL = "__format_archive_url";
    /**
     * Matched case-insensitively against the three values below; if it is missing or empty,
     * noUpdate is used.
     */
    public static final String PARAMETER_NAME_FORMAT_ARCHIVE_UPDATE = "__format_archive_update";
    
    private static final String DEFAULT_VALUE_FORMAT_ARCHIVE_UPDATE = "noUpdate";  // 省略値
    private static final String FORMAT_ARCHIVE_UPDATE_NO_UPDATE = "noUpdate";
    private static final String FORMAT_ARCHIVE_UPDATE_UPDATE = "update";
    private static final String FORMAT_ARCHIVE_UPDATE_UPDATE_WITHOUT_ERROR = "updateWithoutError";
    
    private Context mContext;
    /**
     * Registry that getIndex registers new archives into and reads the current archive from.
     */
    private RegisteredFormat mRegisteredFormat;

    public FormatHandler(Context context, RegisteredFormat registeredFormat) {
        this.mContext = context;
        this.mRegisteredFormat = registeredFormat;
    }
    
    @Override
    public void handleAction(String uriPath,
                             Map<String, String> parameter,
                             Map<String, File> fileList,
                             HttpResponse httpResponse) throws HttpResponseException, IOException {
        // Every branch below assigns result and message before the response is built.
        Response.ResultTypes result;
        String message;
        Index index = null;
        // Stays empty on every NG path, so the response then gets a zero-length Format array.
        ArrayList<Format> formtsList = new ArrayList<Format>();
        
        // 帳票
        try {
            // Passes override = true, which only takes effect for archives registered from a URL.
            index = getIndex(mContext, parameter, fileList, mRegisteredFormat, true);
            // Null means no archive was supplied and none is registered.
            if (index == null) {
                result = Response.ResultTypes.NG;
                message = mContext.getString(R.string.no_format_archive_registered);
            } else {
                try {
                    result = Response.ResultTypes.OK;
                    message = "SUCCESSFUL";
                    // If getFormats throws, the OK values set above are overwritten and nothing is
                    // added, so the list stays empty.
                    formtsList.addAll(index.getFormats());
                } catch (InvalidXMLDocumentException e) {
                    result = Response.ResultTypes.NG;
                    message = mContext.getString(R.string.failed_to_load_format);
                    
                    // Only a non-empty detail is appended. For example, the detail "bad tag"
                    // produces "<failed_to_load_format text> (bad tag)".
                    String detailMsg = e.getMessage();
                    if (detailMsg == null) { detailMsg = ""; }
                    
                    if (detailMsg.length() > 0) {
                        message += " (" + detailMsg + ")";
                    }
                    
                }
            }
        } catch (ParameterException e) {
            result = Response.ResultTypes.NG;
            // Covers invalid or conflicting request parameters, including an unreadable archive
            // wrapped by getIndex.
            message = Response.getExceptionMessage(mContext, e);
        } catch (FileVersionException e) {
            result = Response.ResultTypes.NG;
            message = Response.getExceptionMessage(mContext, e);
        } catch (IOException e) {
            result = Response.ResultTypes.NG;
            // Download failures already carry a localized message built in getIndex, so that
            // message is used as it stands.
            message = e.getMessage();
        }

        // レスポンス生成
        try {
            Response response = new Response(mContext, parameter, httpResponse);
            Format[] formtsArray = formtsList.toArray(new Format[formtsList.size()]);
            // index is null here when no archive was found or when getIndex failed.
            response.output(result, uriPath, message, index, formtsArray);
        }
        catch (IOException e) { throw e; }
        catch (HttpResponseException e) { throw e; }
        catch (Throwable e) {
            String className = this.getClass().getSimpleName();
            String errorMsg = "Failed to output http response. (" + className + ")";
            AppLog.e(errorMsg, e);
            throw new HttpResponseException(errorMsg, e);
        }
    }
    
    /**
     * 書式アーカイブファイルを取得する
     * 
     * @param context
     * @param parameter
     * @param fileList
     * @param registeredFormat
     * @param override
     * @return アーカイブファイル(存在しない場合null)
     * @throws ParameterException
     * @throws FileVersionException
     * @throws IOException
     */
    public static Index getIndex(Context context,
                                 Map<String, String> parameter,
                                 Map<String, File> fileList,
                                 RegisteredFormat registeredFormat,
                                 boolean override) throws ParameterException, FileVersionException, IOException {
        // Remains null only when neither source is given and the registry itself returns null.
        Index index = null;
        
        // 添付されたアーカイブ
        File formatArchiveAttachFile = fileList.get(PARAMETER_NAME_FORMAT_ARCHIVE_ATTACH);
        if ( (formatArchiveAttachFile != null) &&
             (formatArchiveAttachFile.length() <= 0) ) {
            // A zero-length upload, such as an empty form field, is treated as if no file were
            // attached.
            formatArchiveAttachFile = null;
        }
        
        // URLアーカイブ
        String formatArchiveUrl = parameter.get(PARAMETER_NAME_FORMAT_ARCHIVE_URL);
        // Normalized to an empty string so the length checks below never dereference null.
        if (formatArchiveUrl == null) { formatArchiveUrl = ""; }
        
        if ( (formatArchiveAttachFile != null) &&
             (formatArchiveUrl.length() > 0) ) {
            // The attached file and the URL exclude each other; sending both is rejected before
            // anything is registered.
            throw new ParameterExclusiveException(PARAMETER_NAME_FORMAT_ARCHIVE_ATTACH, PARAMETER_NAME_FORMAT_ARCHIVE_URL);
        }

        // 帳票
        if (formatArchiveAttachFile != null) {
            try {
                index = registeredFormat.registerFormatArchive(formatArchiveAttachFile);
            } catch (FileVersionException e) {
                // Rethrown unwrapped so the caller can report a version mismatch with its own
                // message. Every other failure is wrapped under the attach parameter name.
                throw e;
            } catch (Exception e) {
                AppLog.e("Attached format archive file can not be registered.", e);
                throw new ParameterException(PARAMETER_NAME_FORMAT_ARCHIVE_ATTACH, e);
            }
        } else
        if (formatArchiveUrl.length() > 0) {
            try {
                // A malformed URL raises MalformedURLException, which is an IOException, so it is
                // reported through the download-failure message below.
                URL url = new URL(formatArchiveUrl);
                RegisteredFormat.FormatUpdateType updateType = getFormatUpdateType(context, parameter);
                index = registeredFormat.registerFormatArchive(url, override, updateType);
            } catch (ParameterException e) {
                // Rethrown unchanged so an invalid update value from getFormatUpdateType is not
                // caught and wrapped again by the generic Exception branch.
                throw e;
            } catch (FileVersionException e) {
                throw e;
            } catch (IOException e) {
                AppLog.e("Format archive file specified url can not be downloaded. (" + formatArchiveUrl + ")", e);
                // Chooses between two localized templates. Without a detail the message contains
                // only the URL; with one it contains both the URL and the detail.
                String detailMsg = e.getMessage();
                if (detailMsg == null) { detailMsg = ""; }
                if (detailMsg.length() <= 0) {
                    String downloadErrorMessage = context.getString(R.string.failed_to_download);
                    downloadErrorMessage = String.format(downloadErrorMessage, formatArchiveUrl);
                    throw new IOException(downloadErrorMessage);
                } else {
                    String downloadErrorMessage = context.getString(R.string.failed_to_download_with_detail_message);
                    downloadErrorMessage = String.format(downloadErrorMessage, formatArchiveUrl, detailMsg);
                    throw new IOException(downloadErrorMessage);
                }
            } catch (Exception e) {
                // Any other failure, not I/O, is treated as a bad URL parameter and wrapped under
                // that parameter name.
                AppLog.e("Format archive file specified url can not be registered. (" + formatArchiveUrl + ")", e);
                throw new ParameterException(PARAMETER_NAME_FORMAT_ARCHIVE_URL, e);
            }
        } else {
            // With no new source, the currently registered archive is returned, which may be null.
            index = registeredFormat.getIndex();
        }
        
        return index;
    }


    private static RegisteredFormat.FormatUpdateType getFormatUpdateType(Context context,
                                                        Map<String, String> parameter) throws ParameterException {
        String updateString = parameter.get(PARAMETER_NAME_FORMAT_ARCHIVE_UPDATE);
        if (updateString == null) { updateString = ""; }
        // An absent or empty value falls back to noUpdate, so omitting the parameter never fails.
        if (updateString.length() <= 0) { updateString = DEFAULT_VALUE_FORMAT_ARCHIVE_UPDATE; }
        
        RegisteredFormat.FormatUpdateType updateType;
        // Comparisons ignore case; for example "UPDATE" selects FormatUpdateType.UPDATE.
        if (updateString.equalsIgnoreCase(FORMAT_ARCHIVE_UPDATE_NO_UPDATE)) {
            updateType = RegisteredFormat.FormatUpdateType.NO_UPDATE;
        } else
        if (updateString.equalsIgnoreCase(FORMAT_ARCHIVE_UPDATE_UPDATE)) {
            updateType = RegisteredFormat.FormatUpdateType.UPDATE;
        } else
        if (updateString.equalsIgnoreCase(FORMAT_ARCHIVE_UPDATE_UPDATE_WITHOUT_ERROR)) {
            updateType = RegisteredFormat.FormatUpdateType.UPDATE_WITHOUT_ERROR;
        } else {
            String message = context.getString(R.string.invalid_enum_parameter_3);
            // The error message lists all three accepted values so the client can correct the
            // request.
            message = String.format(message, FORMAT_ARCHIVE_UPDATE_NO_UPDATE, FORMAT_ARCHIVE_UPDATE_UPDATE, FORMAT_ARCHIVE_UPDATE_UPDATE_WITHOUT_ERROR);
            throw new ParameterException(PARAMETER_NAME_FORMAT_ARCHIVE_UPDATE, message);
        }
        
        return updateType;
    }

    
}
