/*
 * Starts the print service when it is not yet running, first applying any settings-file import
 * named in the launching intent's URI query. The query is split on '&' and each expression is
 * handed to HttpServer.addParameter with UTF-8 to fill a map, from which the import directives are
 * picked out. isServiceRunning is a shared helper that ServiceStopActivity also calls. The
 * activity has no UI and finishes on every path.
 */
package jp.co.telrinia.android.smapri.driver;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.telrinia.android.smapri.driver.utils.HttpServer;

public class ServiceStartActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 常駐サービスの起動状態を取得。
		ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		// When the service is already started, nothing is parsed or imported, so repeated launches
		// never re-import settings.
		boolean isServiceRunning = ServiceStartActivity.isServiceRunning(activityManager, PrintService.class);

		// 常駐サービスが起動していなければ起動。
		if (!isServiceRunning) {
			// 起動要求Intentからクエリ部分を取得。
			Intent intent = getIntent();
			Uri uri = intent.getData();
			// A missing URI or query becomes an empty string; split("&") on "" still yields one
			// empty expression, which is passed on like any other.
			String query = (uri != null) ? uri.getEncodedQuery() : null;

			if (query == null) {
				query = "";
			}

			// クエリ部分のパラメーター文字列をパースしてMapに変換。
			String[] expressions = query.split("&");
			HashMap<String, String> parameterMap = new HashMap<String, String>();
			for (String expression : expressions) {
				try {
					// An encoding failure is ignored and the loop moves on to the next expression.
					HttpServer.addParameter(expression, "UTF-8", parameterMap);
				}
				catch (UnsupportedEncodingException e) {
					// 空実装。
				}
			}

			// パラメーターをファイルからインポートする指示があるか否かを判定。
			ArrayList<Map<String, String>> importParameters = new ArrayList<Map<String, String>>();
			for (String key : parameterMap.keySet()) {
				// The match ignores case, so "import_settings_file_location" and
				// "IMPORT_SETTINGS_FILE_LOCATION" both qualify, and each becomes its own
				// single-entry map in the list.
				if (key.equalsIgnoreCase("import_settings_file_location")) {
					String value = parameterMap.get(key);
					HashMap<String, String> parameter = new HashMap<String, String>();
					parameter.put(key, value);
					importParameters.add(parameter);
				}
			}

			// パラメーターをファイルからインポート。
			if (importParameters.size() > 0) {
				UserDefaults userDefaults = UserDefaults.getStandardUserDefaults(this);
				userDefaults.importSettings(importParameters, false, false);
			}

			Intent startServiceIntent = new Intent(this, PrintService.class);
			startService(startServiceIntent);
		}

		// Called on both branches, so the activity closes right after onCreate.
		finish();
	}

	/**
	 * Scans every running service (limit Integer.MAX_VALUE) and compares the fully qualified class
	 * name; entries whose started flag is false, such as services that are only bound, do not
	 * count.
	 */
	public static boolean isServiceRunning(ActivityManager activityManager, Class<?> activityClass) {
		boolean value = false;
		String serviceName = activityClass.getName();
		List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo info : services) {
			if (!info.started) continue;

			String name = info.service.getClassName();
			if (serviceName.equals(name)) {
				value = true;
				break;
			}
		}
		return value;
	}
}
