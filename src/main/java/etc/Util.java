/*
 * JSON helpers: getData fetches a URL's body as UTF-8 text, ParseJsonArray lists an array's
 * objects in order, and ParseJsonObject maps an object's member names to their values as text.
 */
package etc;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {

	public static class JSON {

		/**
		 * Returns the body that url answers, or an empty string when the request fails, which
		 * callers then meet as a JSONException.
		 */
		public static String getData(String url) {
			try (InputStream in = new URL(url).openStream()) {
				return new String(in.readAllBytes(), "UTF-8");
			} catch (IOException e) {
				Log.e("Util", "Request failed: " + url, e);
				return "";
			}
		}

		public static List<JSONObject> ParseJsonArray(JSONArray array) throws JSONException {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (int i = 0; i < array.length(); i++) {
				// getJSONObject throws JSONException for any element that is not an object, so one
				// such element fails the whole list.
				list.add(array.getJSONObject(i));
			}
			return list;
		}

		/**
		 * Maps each member's name to its value's JSON text.
		 */
		public static Map<String, String> ParseJsonObject(JSONObject object) throws JSONException {
			Map<String, String> map = new HashMap<String, String>();
			for (Iterator<String> keys = object.keys(); keys.hasNext();) {
				String key = keys.next();
				// Strings give their own text, numbers their digits, and nested objects or arrays
				// their JSON text.
				map.put(key, object.get(key).toString());
			}
			return map;
		}
	}
}
