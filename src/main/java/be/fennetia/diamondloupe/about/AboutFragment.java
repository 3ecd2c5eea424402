/*
 * Inflates fragment_about and fills its WebView with the about_text string, read as HTML.
 */
package be.fennetia.diamondloupe.about;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import be.fennetia.diamondloupe.R;

/**
 * Shows the about text of the app (an HTML string resource) in a WebView.
 */
public class AboutFragment extends Fragment {

	/**
	 * Takes no arguments, because the text comes from resources.
	 */
	public static AboutFragment newInstance() {
		return new AboutFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_about, container, false);
		WebView wvAbout = (WebView) view.findViewById(R.id.wv_about);
		// Unlike loadData, this call takes the HTML as it is, so characters such as # or % need no
		// URL encoding.
		wvAbout.loadDataWithBaseURL(null, getString(R.string.about_text), "text/html", "UTF-8", null);
		return view;
	}
}
