/*
 * Reads newline-separated text resources into string arrays, with sizes taken from the owning
 * GameCanvas. The constructor loads /lang01.txt as the language table, which getLine indexes.
 * loadLines reads other resources the same way without changing that table. getLine returns "NULL"
 * outside the table, and for every index when no language file exists.
 */
import java.io.DataInputStream;

public final class LanguageTable {
	private Class loader;

	private GameCanvas owner;

	private int language_count;

	private String[] language_table;

	private String[] readLines(String name, int languageTable) {
		DataInputStream stream;
		byte[] data = new byte[owner.resourceLength(name)];
		int length = data.length;
		stream = new DataInputStream(loader.getResourceAsStream(name));
		try {
			stream.readFully(data);
		} catch (Exception e) {
			System.out.println("Error Loading file - THIS SHOULD NEVER OCCUR");
		}
		try {
			stream.close();
		} catch (Exception _ex) {
		}
		int count = 0;
		// The number of lines is the number of newline bytes, so text after the last newline is
		// dropped.
		for (int i = 0; i < length; i++)
			if (data[i] == 10)
				count++;

		if (languageTable == 1)
			language_count = count;
		String buffer[] = new String[count];
		for (int i = 0, pos = 0, index = 0; i < length; i++)
			if (data[i] == 10) {
				// Each line loses the byte before its newline, such as a CR: in "ab\r\ncd\r\n" the
				// newline at index 3 gives the 2-byte "ab".
				buffer[index] = new String(data, pos, i - pos - 1);
				pos = ++i;
				index++;
			}

		return buffer;
	}

	public final String[] loadLines(String name) {
		return readLines(name, 0);
	}

	LanguageTable(GameCanvas owner) {
		loader = getClass();
		language_count = 0;
		language_table = null;
		this.owner = owner;
		 String fname = "/lang01.txt";
		if (!owner.resourceExists(fname)) {
			System.out.println("No languages files found");
			return;
		} else {
			language_table = readLines(fname, 1);
			return;
		}
	}

	public final String getLine(int line) {
		String result;
		if (line < language_count && line >= 0)
			result = language_table[line];
		else
			result = "NULL";
		return result;
	}
}
