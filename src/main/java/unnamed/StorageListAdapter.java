/*
 * Adapter for the storage list: each name is shown in the platform's one-line text row, with the
 * icon at the same index drawn to its left. names and icons must have the same length.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * ExplorerMain's rows: each storage name with its icon.
 */
public class StorageListAdapter extends ArrayAdapter<String> {

	private final Integer[] icons;

	public StorageListAdapter(Activity activity, String[] names, Integer[] icons) {
		super(activity, android.R.layout.simple_list_item_1, names);
		this.icons = icons;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) super.getView(position, convertView, parent);
		// The zeros leave the top, right and bottom sides without drawables.
		row.setCompoundDrawablesWithIntrinsicBounds(icons[position], 0, 0, 0);
		return row;
	}
}
