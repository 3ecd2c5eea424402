/*
 * Shows the suggest-article form inside the content frame and marks the suggest entry as the
 * active drawer item.
 */
package be.fennetia.diamondloupe.suggest;

import android.os.Bundle;

import be.fennetia.diamondloupe.DiamondLoupeActivity;
import be.fennetia.diamondloupe.NavigationDrawerFragment;
import be.fennetia.diamondloupe.R;

public class SuggestArticleActivity extends DiamondLoupeActivity {

	private static final String FRAGMENT_SUGGEST_ARTICLE = "fragment_suggest_article";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void setupContent() {
		// The tagged fragment is looked up first so one already restored by the fragment manager,
		// such as after rotation, is kept instead of being replaced by a fresh form.
		SuggestArticleFormFragment suggestArticleFormFragment = (SuggestArticleFormFragment) 
				getSupportFragmentManager().findFragmentByTag(FRAGMENT_SUGGEST_ARTICLE);
		if (suggestArticleFormFragment == null) {
			getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.content_frame, new SuggestArticleFormFragment(), FRAGMENT_SUGGEST_ARTICLE)
				.commit();
		}
	}

	@Override
	protected int getActiveMenuItem() {
		return NavigationDrawerFragment.MENU_SUGGEST;
	}
}
