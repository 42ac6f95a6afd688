package data;

/**
 * A chemical of the data file: its name and the id of its source.
 *
 */
public class Chemical {

	private final String name;
	private final String source_name_sid;

	/**
	 * Neither value is checked; loadData passes an empty source when a row has only a name.
	 */
	public Chemical(String name, String source_name_sid) {
		this.name = name;
		this.source_name_sid = source_name_sid;
	}

	public String getName() {
		return name;
	}

	public String getSource_name_sid() {
		return source_name_sid;
	}

	@Override
	public String toString() {
		// List cells and other text views show the chemical by its name alone.
		return name;
	}
}
