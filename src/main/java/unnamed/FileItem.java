/*
 * Immutable row model for the folder listings. It holds the name, a count as text in data (such as
 * "2 items"), the date text, the full path and a drawable name for the icon. Sorting compares
 * names ignoring case, so "books" comes before "Empty".
 */
package unnamed;

/**
 * One row of the folder choosers: a folder (or the parent row) with its item count, date, path and
 * the name of its icon.
 */
public class FileItem implements Comparable<FileItem> {

	private final String name;
	private final String data;
	private final String date;
	private final String path;
	private final String image;

	public FileItem(String name, String data, String date, String path, String image) {
		this.name = name;
		this.data = data;
		this.date = date;
		this.path = path;
		this.image = image;
	}

	public String getName() {
		return name;
	}

	public String getData() {
		return data;
	}

	public String getDate() {
		return date;
	}

	public String getPath() {
		return path;
	}

	public String getImage() {
		return image;
	}

	/**
	 * By name, case ignored.
	 */
	@Override
	public int compareTo(FileItem other) {
		return name.compareToIgnoreCase(other.getName());
	}
}
