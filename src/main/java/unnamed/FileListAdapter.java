/*
 * List adapter that draws FileItem rows into the layout it is given. That layout must contain the
 * fileicon, filename, filedata and filedate views.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilatia.brainfriend.mobile.android.R;

import java.util.List;

/**
 * The folder choosers' rows: the icon that the item names, its name, item count and date.
 */
public class FileListAdapter extends ArrayAdapter<FileItem> {

	private final int layout;

	public FileListAdapter(Context context, int layout, List<FileItem> items) {
		super(context, layout, items);
		this.layout = layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses convertView when the list offers one. Otherwise it inflates a new row with
		// attachToRoot false, because the ListView adds the row itself.
		View row = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(layout, parent, false);
		// The icon is found by name at run time among this package's drawables; getIdentifier
		// returns 0 when no drawable has that name.
		FileItem item = getItem(position);
		Context context = getContext();
		((ImageView) row.findViewById(R.id.fileicon)).setImageResource(
				context.getResources().getIdentifier(item.getImage(), "drawable", context.getPackageName()));
		((TextView) row.findViewById(R.id.filename)).setText(item.getName());
		((TextView) row.findViewById(R.id.filedata)).setText(item.getData());
		((TextView) row.findViewById(R.id.filedate)).setText(item.getDate());
		return row;
	}
}
