/*
 * Adds an HTML-to-plain-text helper that also strips newlines and tabs.
 */
package be.fennetia.diamondloupe.util;

import android.text.Html;

public class StringUtils extends org.apache.commons.lang3.StringUtils {

	public static String stripHtml(String input) {
		return Html.fromHtml(input).toString().replaceAll("\n", "").replaceAll("\t", "");
	}

}
