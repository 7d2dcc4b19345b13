/*
 * Shows a list of strings, each row pairing a text label with an image that ImageLoader fetches
 * for the same position in a parallel icons array. The constructor hands values to ArrayAdapter
 * for counting, while getView inflates a new row on every call and fills it from both arrays, so
 * icons needs at least as many entries as values.
 */
package ws.pomelo.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class SimpleListAdapter extends ArrayAdapter<String> {
	private final Context context;
	private String[] values;
	private String[] icons = null;
	private ImageLoader imageLoader;
	
	public SimpleListAdapter(Context context, String[] values, String[] icons) {
		super(context, R.layout.ws_pomelo_utils_row_adapter_simple, R.id.tw0, values);
		this.context = context;
		this.values = values;
		this.icons = icons;
		
		imageLoader = new ImageLoader(context, "dir");
	}
	
	/**
	 * Delegates to the one ImageLoader shared by all rows, so cached images for every row are
	 * dropped together.
	 */
	public void clearCache() {
		imageLoader.clearCache();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			View v = inflater.inflate(R.layout.ws_pomelo_utils_row_adapter_simple, parent, false);
			TextView tw0 = (TextView) v.findViewById(R.id.tw0);
			ImageView iw0 = (ImageView) v.findViewById(R.id.iw0);
			
			tw0.setText(values[position]);
			imageLoader.DisplayImage(icons[position], iw0);

		return v;
	}
}
