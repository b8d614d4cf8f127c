/*
 * Builds the body of an HTTP response that reports an action's outcome as a state, type, code and
 * message, in one of three forms: an HTML page that refreshes at once to a redirect URL carrying
 * the four values as query parameters, a caller-supplied HTML template with placeholders filled
 * in, or a fixed XML document. Each public method writes the body the same way: it sets status 200
 * and a content type, clears any earlier contents, then adds the text as UTF-8. Text values placed
 * into markup first pass through escapeMarkup, and the code is formatted as a number.
 */
package jp.co.telrinia.android.smapri.driver.handler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.co.telrinia.android.smapri.driver.utils.HttpResponse;
import jp.co.telrinia.android.smapri.driver.utils.HttpResponseException;

/** アクションハンドラのユーティリティ */
public class ActionHandlerUtils {
	/**
	 * リダイレクト形式のレスポンスを設定します。
	 * @param state ステータス
	 * @param type タイプ
	 * @param code コード値
	 * @param message メッセージ
	 * @param redirectUrl リダイレクトURL
	 * @param response レスポンス
	 * @throws HttpResponseException レスポンスの設定中にエラーが発生した場合
	 * @throws IOException レスポンスの設定中にエラーが発生した場合
	 */
	public static void redirectResponse(
		String state,
		String type,
		int code,
		String message,
		String redirectUrl,
		HttpResponse response
	) throws HttpResponseException, IOException {
		String content = "";
		content += "<HTML>";
		content += "<HEAD>";
		// Only the message is URL-encoded here; state and type go into the query string as given.
		// The whole URL is then markup-escaped so it can sit inside the quoted CONTENT attribute.
		String url = redirectUrl + "?state=" + state + "&type=" + type + "&code=" + code + "&message=" + URLEncoder.encode(message);
		// A refresh delay of 0 makes the browser load the URL at once.
		content += "    <META http-equiv=\"refresh\" CONTENT=\"0;URL=" + escapeMarkup(url) + "\">";
		content += "</HEAD>";
		content += "</HTML>";
		try {
			response.setStatusCode(200);
			response.setContentType("text/html");
			// Clearing first means only this body is sent, even if the response already held
			// contents.
			response.clearContents();
			response.addContents(content, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new HttpResponseException("HTTP response creation error.", e);
		}
	}

	/**
	 * HTML形式のレスポンスを設定します。
	 * @param state ステータス
	 * @param type タイプ
	 * @param code コード値
	 * @param message メッセージ
	 * @param htmlContent HTMLコンテンツ
	 * @param response レスポンス
	 * @throws HttpResponseException レスポンスの設定中にエラーが発生した場合
	 * @throws IOException レスポンスの設定中にエラーが発生した場合
	 */
	public static void replaceHtmlResponse(
		String state,
		String type,
		int code,
		String message,
		String htmlContent,
		HttpResponse response
	) throws HttpResponseException, IOException {
		String content = htmlContent;
		// Each placeholder is replaced at every place it occurs in the template, with the escaped
		// value.
		content = content.replace("{{ state }}", escapeMarkup(state));
		content = content.replace("{{ type }}", escapeMarkup(type));
		// The code is written as lowercase hex with at least two digits: 5 gives 0x05, 255 gives
		// 0xff, 300 gives 0x12c.
		content = content.replace("{{ code }}", String.format("0x%02x", code));
		content = content.replace("{{ message }}", escapeMarkup(message));
		try {
			response.setStatusCode(200);
			response.setContentType("text/html");
			response.clearContents();
			response.addContents(content, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new HttpResponseException("HTTP response creation error.", e);
		}
	}

	/**
	 * XML形式のレスポンスを設定します。
	 * @param state ステータス
	 * @param type タイプ
	 * @param code コード値
	 * @param message メッセージ
	 * @param response レスポンス
	 * @throws HttpResponseException レスポンスの設定中にエラーが発生した場合
	 * @throws IOException レスポンスの設定中にエラーが発生した場合
	 */
	public static void xmlResponse(
		String state,
		String type,
		int code,
		String message,
		HttpResponse response
	) throws HttpResponseException, IOException {
		String content = "";
		content += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		content += "<response>";
		content += "    <state>{{ state }}</state>";
		content += "    <type>{{ type }}</type>";
		content += "    <code>{{ code }}</code>";
		content += "    <message>{{ message }}</message>";
		content += "</response>";
		content = content.replace("{{ state }}", escapeMarkup(state));
		content = content.replace("{{ type }}", escapeMarkup(type));
		content = content.replace("{{ code }}", String.format("0x%02x", code));
		content = content.replace("{{ message }}", escapeMarkup(message));
		try {
			response.setStatusCode(200);
			// Allowing any origin lets a script on a page from another origin read this XML reply.
			response.setAccessControlAllowOrigin("*");
			response.setContentType("text/xml");
			response.clearContents();
			response.addContents(content, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new HttpResponseException("HTTP response creation error.", e);
		}
	}

	/**
	 * 文字列をHTML/XMLの文字参照に変換します。
	 * @param value 文字列
	 * @return 変換後の文字列
	 */
	private static String escapeMarkup(String value) {
		// A null input gives null rather than an empty string.
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Escapes the five characters with special meaning in HTML and XML text and
			// attributes; for example a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c); break;
			}
		}
		return sb.toString();
	}
}
