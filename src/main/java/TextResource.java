import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class TextResource {
	public Hashtable table = new Hashtable();
	public static final String[] presets = {PresetData.first, PresetData.second, PresetData.third, PresetData.fourth};
	public static long seed = -57685L;

	/**
	* Constructor of the class. Loads the content of a file into the table.
	* @param filename Name of the resource file.
	*/
	public TextResource(String filename, boolean heavyOptimization) throws IOException {
		// Always reads length-prefixed lines, whatever heavyOptimization holds.
		load(filename, true);
	}
	
	/**
	* Reads a line from a DataInputStream.
	* @param in DataInputStream from which a line should be read.
	* @return The line.
	*/
	public static final String readLine(DataInputStream in, boolean haveLeadingLength) throws IOException {
		// With lengths, end of stream throws EOFException, which load treats as the end.
		if (haveLeadingLength) return in.readUTF();
		StringBuffer sb = new StringBuffer();
		try {
			byte b;
			// Without lengths, lines end in CR LF and each byte becomes one char.
			while ((b = in.readByte()) != 13) { // Loop until the CR char is found.
				sb.append((char) b);
			}
			in.readByte(); // Read the LF char.
		}
		catch (Exception e) {
			// End of the stream. Return the string.
		}
		// An empty line returns null just like end of stream, so load stops at it.
		if (sb.length() > 0) return sb.toString(); else return null;
	}

	/**
	* Loads a resource file into the table.
	* @param filename Name of the file.
	*/
	private void load(String filename, boolean haveLength) throws IOException {
		InputStream is = getClass().getResourceAsStream(filename);
		DataInputStream in = new DataInputStream(is);
		String line;
		try {
			while ((line = readLine(in, haveLength)) != null) {
				int divPos;
				// Lines without a colon are skipped. A repeated key replaces the earlier value.
				if ((divPos = line.indexOf(':')) > -1) {
					String key = line.substring(0, divPos);
					// Skips the colon and the one character after it: "0: PLAY" gives key "0" and
					// value "PLAY", and "1:" gives "".
					String value = line.substring(Math.min(divPos + 2, line.length()), line.length());
					table.put(key, value);
				}
			}
		}
		catch (EOFException e) {
		}
		finally {
			in.close();
		}
		System.gc();
	}
	
	/**
	* Returns the value of the given key.
	* @param key The key in the table.
	* @return The varlue of the given key in String format.
	*/
	final public String get(String key) {
		// A missing key returns the key itself.
		if (table.get(key) == null) return key;
		return (String) table.get(key);
	}

	/**
	* Returns the value of the given key.
	* @param key The key in the table.
	* @param defVal The default value which is returned if the database doesn't have any value assigned to the key.
	* @return The varlue of the given key in int format.
	*/
	final public int getInt(String key, int defVal) {
		if (table.get(key) == null) return defVal;
		int i;
		try {
			i = Integer.parseInt((String) table.get(key));
		}
		catch (Exception e) {
			i = defVal;
		}
		return i;
	}

	/**
	* Splits a string at the occurrences of the delimeter.
	* @param str The string which will be splitted.
	* @param delimeter Delimeter.
	* @return String array of the parts of the string.
	*/
	public static final String[] split(String str, char delimeter) {
		// count...
		int n = 1;
		// There are delimiters plus one parts, and empty parts are kept: "a,,b" gives "a", "",
		// "b".
		for (int i = 0;i < str.length();i++) if (str.charAt(i) == delimeter) ++n;
		// Create return array.
		String[] res = new String[n];
		int lastPos;
		// Fills the array from the end, cutting at the last delimiter each time.
		while (--n > 0) { // Loop through the parts, and set them.
			lastPos = str.lastIndexOf(delimeter);
			res[n] = str.substring(lastPos + 1);
			str = str.substring(0, lastPos);
		}
		res[n] = str;
		return res;
	}

	/**
	 * Replaces searchFor strings to replaceFor in the string.
	 *
	 * @param   string         the string.
	 * @param   searchFor    the substring to search for.
	 * @param   replaceFor    the substring to replace the searched string.
	 *
	 * @return  string        the string with the replaced substrings.
	 */
	public static String replace(String string, String searchFor, String replaceFor) {
		String result = new String(string);
		try {
			int i = 0;
			// An empty searchFor would match forever, so it leaves the string unchanged.
			while (searchFor.length() > 0 && (i = result.indexOf(searchFor, i)) >= 0) {
				result = new StringBuffer().append(
					result.substring(0, i)
				).append(
					replaceFor
				).append(
					result.substring(i + searchFor.length())
				).toString();
				// Skips past the inserted text so it is not searched again: "1" to "10" in "LEVEL
				// 1" gives "LEVEL 10".
				i += replaceFor.length(); // go on after the replacement
			}
		}
		catch (Exception e) {
			return result;
		}
		return result;
	}
}
