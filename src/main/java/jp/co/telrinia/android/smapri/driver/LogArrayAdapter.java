package jp.co.telrinia.android.smapri.driver;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Lists log entries, each a header line and its message as AppLog.readLogItem joins them, in the
 * layout passed as viewResourceId.
 */
public class LogArrayAdapter extends ArrayAdapter<String> {
	private int mViewResourceId;
	private LayoutInflater layoutInflater = null;

	public LogArrayAdapter(Context context, int viewResourceId) {
		// 0 is passed because getView() inflates mViewResourceId itself. That layout must contain
		// textViewHeader and textViewMessage.
		super(context, 0);
		this.mViewResourceId = viewResourceId;
		this.layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = layoutInflater.inflate(this.mViewResourceId, null);

		String log = this.getItem(position);
		int lineEnd = log.indexOf('\n');
		String header = (lineEnd < 0) ? log : log.substring(0, lineEnd);
		String message = (lineEnd < 0) ? "" : log.substring(lineEnd + 1);

		TextView textViewHeader = (TextView)convertView.findViewById(R.id.textViewHeader);
		textViewHeader.setText(header);

		TextView textViewMessage = (TextView)convertView.findViewById(R.id.textViewMessage);
		textViewMessage.setText(message);

		return convertView;
	}
}
