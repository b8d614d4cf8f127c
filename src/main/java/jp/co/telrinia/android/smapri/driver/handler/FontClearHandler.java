/*
 * Clears the default StoredFontIndex, persists the emptied index, and replies through Response
 * with result OK and message SUCCESSFUL. Save failures are only logged as warnings and do not
 * change the reply. Output errors are rethrown or wrapped in HttpResponseException.
 */
package jp.co.telrinia.android.smapri.driver.handler;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import jp.co.telrinia.android.smapri.driver.AppLog;
import jp.co.telrinia.android.smapri.driver.utils.HttpResponse;
import jp.co.telrinia.android.smapri.driver.utils.HttpResponseException;
import jp.co.telrinia.android.smapri.driver.utils.HttpServer;
import jp.co.telrinia.smapri.StoredFontIndex;

/**
 *  フォント一括削除要求のURLを処理するアクションハンドラを定義します.
 *  保存済みフォントの索引を消去して保存し、正常終了を応答します。
 *  索引の保存に失敗しても正常終了を応答します。
 */
public class FontClearHandler implements HttpServer.ActionHandler {
	private Context mContext;

	public FontClearHandler(Context context) {
		super();
		mContext = context;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * jp.co.telrinia.android.smapri.driver.utils.HttpServer.ActionHandler#handleAction
	 * (java.lang.String, java.util.Map, java.util.Map,
	 * jp.co.telrinia.android.smapri.driver.utils.HttpResponse)
	 */
	@Override
	public void handleAction(String uri,
			Map<String, String> parameters,
			Map<String, File> attachedFiles,
			HttpResponse response) throws IOException, HttpResponseException {
		Response.ResultTypes result = Response.ResultTypes.OK;
		String message = "SUCCESSFUL";

		StoredFontIndex storedFontIndex = StoredFontIndex.getDefault();
		// With no default index nothing is cleared or saved, yet the reply is still OK.
		if (storedFontIndex != null) {
			storedFontIndex.clear();
			try {
				// Saving after clear persists the empty index; without it only the in-memory copy
				// would be emptied.
				storedFontIndex.save();
			} catch (IOException e) {
				AppLog.w("Failed to save font index file.", e);
			} catch (ParserConfigurationException e) {
				AppLog.w("Failed to save font index file.", e);
			}
		}

		try {
			// 処理結果で応答を生成
			Response lib_response = new Response(mContext, parameters, response);
			lib_response.output(result, uri, message);
		} catch (IOException e) {
			// IOException and HttpResponseException pass through unchanged; any other throwable is
			// logged and wrapped so the caller sees one response error type.
			throw e;
		} catch (HttpResponseException e) {
			throw e;
		} catch (Throwable e) {
			final String msg = "Failed to output http response. (" + getClass().getSimpleName() + ")";
			AppLog.e(msg, e);
			throw new HttpResponseException(msg, e);
		}
	}
}
