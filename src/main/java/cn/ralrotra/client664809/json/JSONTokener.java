package cn.ralrotra.client664809.json;

import java.io.IOException;
import java.io.Reader;

/**
 * Holds the whole JSON text of a reader; the parsing is done by the platform's org.json.
 */
public class JSONTokener {
	final String text;

	public JSONTokener(Reader reader) throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buffer = new char[4096];
		int n;
		while ((n = reader.read(buffer)) != -1) {
			sb.append(buffer, 0, n);
		}
		text = sb.toString();
	}
}
