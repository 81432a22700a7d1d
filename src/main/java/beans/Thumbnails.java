/*
 * Reads the url member of one thumbnail's JSON object once, at construction; optString gives null
 * when the member is missing.
 */
package beans;

import org.json.JSONObject;

/**
 * One thumbnail of a snippet, read from its JSON object; the url stays null when it has none.
 */
public class Thumbnails {
	/**
	 * The name of a snippet's default thumbnail.
	 */
	public static final String DEFAULT = "default";

	private String url;

	public Thumbnails(JSONObject json) {
		url = json.optString("url", null);
	}

	public String getUrl() {
		return url;
	}
}
