package be.fennetia.diamondloupe.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import be.fennetia.diamondloupe.Constants;

public class UriUtils {

	/**
	 * Generates a valid diamond loupe url with-, and without set language.
	 * 
	 * @param path
	 *            The ending part of the URL.
	 * @return Generated Uri.
	 */
	public static final Uri generateUri(Context context, String path) {
		String lang;
		String url;

		// No language prefix is added for 'en-US'
		if (!SharedPreferencesController.getLanguage(context).equals("en-US")) {
			lang = SharedPreferencesController.getLanguage(context).toLowerCase() + "/";
		} else {
			lang = "";
		}

		url = Constants.portalUrl("https://portal.example/" + lang + path);
		Log.e("url", "" +url);
		return Uri.parse(url);

	}
}
