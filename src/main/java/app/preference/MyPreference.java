/*
 * Keeps the last chosen stream's address and title, with an image and a list position, in one
 * private preferences file; each getInstance wraps that same file anew, so a value one screen sets
 * another can read back.
 */
package app.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class MyPreference {

	private static final String PREF_NAME = "radio_preference";
	private static final String LAST_ALBUM_URL = "last_album_url";
	private static final String LAST_ALBUM_URL_TITLE = "last_album_url_title";
	private static final String LAST_ALBUM_URL_IMAGE = "last_album_url_image";
	private static final String LAST_ALBUM_ITEM_POS = "last_album_item_pos";

	private final SharedPreferences preferences;

	private MyPreference(Context context) {
		preferences = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static MyPreference getInstance(Context context) {
		return new MyPreference(context);
	}

	public String getLastAlbumURL() {
		// An unset key gives "", so a caller's equalsIgnoreCase never meets null on a first run.
		return preferences.getString(LAST_ALBUM_URL, "");
	}

	public void setLastAlbumURL(String url) {
		// apply() updates the in-memory values at once and writes to disk later, so a get straight
		// after this sees the new address.
		preferences.edit().putString(LAST_ALBUM_URL, url).apply();
	}

	public String getLastAlbumURLTitle() {
		return preferences.getString(LAST_ALBUM_URL_TITLE, "");
	}

	public void setLastAlbumURLTitle(String title) {
		preferences.edit().putString(LAST_ALBUM_URL_TITLE, title).apply();
	}

	public void setLastAlbumURLImage(String image) {
		preferences.edit().putString(LAST_ALBUM_URL_IMAGE, image).apply();
	}

	public void setLastAlbumItemPos(int pos) {
		preferences.edit().putInt(LAST_ALBUM_ITEM_POS, pos).apply();
	}
}
