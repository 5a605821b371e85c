/**
* Default names of the four-place score table, first to fourth.
*/
public final class PresetData {
	/**
	 * Names are listed in rank order, so first holds the top-place default.
	 */
	public static final String first = "ACE";
	public static final String second = "BEAT";
	public static final String third = "CLAP";
	public static final String fourth = "DRUM";
}
