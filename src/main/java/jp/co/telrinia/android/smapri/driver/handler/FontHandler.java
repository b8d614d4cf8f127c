/*
 * Answers an HTTP action with the list of stored fonts. It reads the default StoredFontIndex,
 * copies its fonts into an array, and passes a fixed OK result with the message "SUCCESSFUL" and
 * that array to Response.output. An IOException or HttpResponseException from building or writing
 * the response passes through unchanged; any other Throwable is logged and wrapped in an
 * HttpResponseException.
 */
package jp.co.telrinia.android.smapri.driver.handler;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import jp.co.telrinia.android.smapri.driver.AppLog;
import jp.co.telrinia.android.smapri.driver.utils.HttpResponse;
import jp.co.telrinia.android.smapri.driver.utils.HttpResponseException;
import jp.co.telrinia.android.smapri.driver.utils.HttpServer;
import jp.co.telrinia.smapri.StoredFontIndex;
import jp.co.telrinia.smapri.StoredFontInfo;

public class FontHandler implements HttpServer.ActionHandler {
    private Context mContext;

    public FontHandler(Context context) {
        this.mContext = context;
    }
    
    @Override
    public void handleAction(String uriPath,
                             Map<String, String> parameter,
                             Map<String, File> fileList,
                             HttpResponse httpResponse) throws HttpResponseException, IOException {
        Response.ResultTypes result = Response.ResultTypes.OK;
        String message = "SUCCESSFUL";
        StoredFontInfo[] fonts;

        // フォント
        StoredFontIndex fontIndex = StoredFontIndex.getDefault();
        // With no default index an empty array is sent rather than null, so the response still
        // reports OK with zero fonts.
        if (fontIndex == null) {
            fonts = new StoredFontInfo[0];
        } else {
            List<StoredFontInfo> fontList = fontIndex.getFonts();
            fonts = new StoredFontInfo[fontList.size()];
            // toArray fills the pre-sized array when it is large enough, and the array it returns
            // is the one used.
            fonts = fontList.toArray(fonts);
        }
        
        // レスポンス生成
        try {
            Response response = new Response(mContext, parameter, httpResponse);
            response.output(result, uriPath, message, fonts);
        }
        catch (IOException e) { throw e; }
        catch (HttpResponseException e) { throw e; }
        catch (Throwable e) {
            String className = this.getClass().getSimpleName();
            // The simple class name tags the message, so the log shows which handler failed to
            // write its response.
            String errorMsg = "Failed to output http response. (" + className + ")";
            AppLog.e(errorMsg, e);
            throw new HttpResponseException(errorMsg, e);
        }
    }
    
}
