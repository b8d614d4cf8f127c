/*
 * Serves the bundled favicon raw resource as an icon response. It copies the resource into the
 * response body in 1024-byte chunks, sets status 200 and the icon content type, and marks the
 * reply cacheable. Any failure while reading gives status 404 with an empty body.
 */
package jp.co.telrinia.android.smapri.driver.handler;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;

import jp.co.telrinia.android.smapri.driver.R;
import jp.co.telrinia.android.smapri.driver.utils.HttpResponse;
import jp.co.telrinia.android.smapri.driver.utils.HttpResponseException;
import jp.co.telrinia.android.smapri.driver.utils.HttpServer;

/**
 *  ファビコン要求のURLを処理するアクションハンドラを定義します
 */
public class FaviconHandler implements HttpServer.ActionHandler {

	private Context mContext;

	/**
	 * コンストラクタ
	 */
	public FaviconHandler(Context context) {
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
		try {
			// Cleared first so no earlier content is mixed into the icon bytes.
			response.clearContents();
			InputStream input = mContext.getResources().openRawResource(R.raw.favicon);
			try {
				byte[] buffer = new byte[1024];
				int len;
				// read returns -1 at end of stream, which stops the loop. copyOf trims each chunk
				// to the bytes actually read, so a final 300-byte read adds 300 bytes, not 1024.
				for (len = input.read(buffer); len >= 0; len = input.read(buffer)) {
					response.addContents(Arrays.copyOf(buffer, len));
				}
			} finally {
				input.close();
			}
			response.setStatusCode(200);
			response.setContentType("image/vnd.microsoft.icon");
			response.setCacheable(true);
		} catch (Exception e) {
			response.setStatusCode(404);
			// Cleared again to drop any chunks added before the failure.
			response.clearContents();
		}
	}
}
