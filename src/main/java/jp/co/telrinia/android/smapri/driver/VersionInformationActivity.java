/*
 * Displays the app's version. onCreate takes the version name from getVersionName, using an empty
 * string when it is null, and substitutes it into the format text that the layout's TextView
 * already holds. getVersionName looks up a fixed package name rather than the caller's own, and
 * returns null if that package is not found.
 */
package jp.co.telrinia.android.smapri.driver;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

public class VersionInformationActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.version_information);
		
		String versionName = getVersionName(this);
		if (versionName == null)
		{
			versionName = "";
		}
		
		TextView textViewVersion = (TextView)findViewById(R.id.textViewVersion);
		// The layout's text serves as a String.format pattern, so its placeholder receives the
		// version name; a pattern with no placeholder leaves the text unchanged.
		String versionFormat  = textViewVersion.getText().toString();
		String version = String.format(versionFormat, versionName);
		textViewVersion.setText(version);
		
	}
	
	public static String getVersionName(Context	context)
	{
		String versionName;
		
		try
		{
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo("jp.co.telrinia.android.smapri.driver", 0);
			versionName = packageInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			versionName = null;
		}
		
		return versionName;
	}
}
