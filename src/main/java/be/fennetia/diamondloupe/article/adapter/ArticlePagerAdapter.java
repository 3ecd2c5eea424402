/*
 * Supplies article detail pages to a scroll view pager from either a cursor over article rows or
 * an in-memory article list, depending on which constructor was used. For each position it builds
 * pull-to-next options whose start and end texts show the previous and next article titles as
 * plain text. It then creates the page from the row's _id (cursor) or from the Article itself
 * (list). getCount and getPositionById read the same source. Every call repositions the shared
 * cursor, so callers should not rely on where it was left.
 */
package be.fennetia.diamondloupe.article.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.FragmentManager;
import android.text.Html;

import be.fennetia.android.commons.views.scrollviewpager.PullToNextOptions;
import be.fennetia.android.commons.views.scrollviewpager.SupportScrollViewPagerFragment;
import be.fennetia.android.commons.views.scrollviewpager.adapter.SupportScrollViewPagerAdapter;
import be.fennetia.android.commons.views.scrollviewpager.pulltorefresh.PullToRefreshBase;
import be.fennetia.diamondloupe.R;
import be.fennetia.diamondloupe.article.ArticleDetailFragment;
import be.fennetia.diamondloupe.model.Article;

import java.util.List;

public class ArticlePagerAdapter extends SupportScrollViewPagerAdapter {

	private Cursor cursor = null;

	private List<Article> articles = null;

	private Context context;

	public ArticlePagerAdapter(Context context, FragmentManager fm, Cursor cursor) {
		super(fm);
		this.context = context;
		this.cursor = cursor;
	}

	public ArticlePagerAdapter(Context context, FragmentManager fm,	List<Article> articles) {
		super(fm);
		this.context = context;
		this.articles = articles;
	}

	@Override
	public SupportScrollViewPagerFragment getItemFragment(int position) {

		PullToNextOptions.Builder builder = new PullToNextOptions.Builder();

		// The first page only pulls from the end, towards the next article, and the last page only
		// pulls from the start; middle pages keep the builder's default mode. The position 0 test
		// comes first, so a one-item pager gets PULL_FROM_END.
		if (position == 0) {
			builder.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		} else if (position == getCount() - 1) {
			builder.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		}

		builder.setNextArticleText(context.getResources().getString(R.string.article_detail_pull_to_next));
		builder.setPreviousArticleText(context.getResources().getString(R.string.article_detail_pull_to_previous));

		String nextItemTitle = "";
		String previousItemTitle = "";
		String processedTitle = "";

		if (cursor != null) {
			// moveToPosition returns false outside the rows, so at the edges the title stays
			// empty; for example, position 0 tries row -1 and leaves previousItemTitle as "".
			if (cursor.moveToPosition(position + 1)) {
				nextItemTitle = cursor.getString(cursor.getColumnIndex("article_title"));
			}

			if (cursor.moveToPosition(position - 1)) {
				previousItemTitle = cursor.getString(cursor.getColumnIndex("article_title"));
			}
		} else if (articles != null) {

			// The index is bounds-checked before get, and a null neighbour leaves the title empty.
			if ((position + 1) < articles.size() && articles.get(position + 1) != null) {
				nextItemTitle = articles.get(position + 1).getTitle();
			}

			if ((position - 1) >= 0 && articles.get(position - 1) != null) {
				previousItemTitle = articles.get(position - 1).getTitle();
			}
		}

		// Html.fromHtml strips markup and decodes entities, so the pull texts show plain titles.
		processedTitle = Html.fromHtml(previousItemTitle).toString();

		builder.setPullToNextTextStart(processedTitle)
				.setReleaseToNextTextStart(processedTitle);

		processedTitle = Html.fromHtml(nextItemTitle).toString();

		builder.setPullToNextTextEnd(processedTitle)
				.setReleaseToNextTextEnd(processedTitle);

		// The neighbour lookups above moved the cursor, so it must be moved back to this row
		// before its _id is read.
		if (cursor != null) {
			if (cursor.moveToPosition(position)) {
				long id = cursor.getLong(cursor.getColumnIndex("_id"));

				return ArticleDetailFragment.newInstance(id, position, builder.create());
			}
		} else if (articles != null) {
			return ArticleDetailFragment.newInstance(articles.get(position), builder.create());
		}

		return null;
	}

	@Override
	public int getCount() {
		return cursor != null ? cursor.getCount() : (articles != null ? articles.size() : 0);
	}

	/**
	 * This is a linear search that returns -1 when nothing matches. Cursor ids are compared as
	 * longs, but list ids are compared as strings, so "7" matches 7 and "07" does not.
	 */
	public int getPositionById(long id) {
		if (cursor != null) {
			// we have a cursor so we need to loop this data collection
			for (int i = 0; i < cursor.getCount(); i++) {
				if (cursor.moveToPosition(i)) {

					if (cursor.getLong(cursor.getColumnIndex("_id")) == id) {
						return i;
					}
				}
			}
		} else if (articles != null) {
			// we have a list of articles so loop that
			for (int i = 0; i < articles.size(); i++) {
				if (articles.get(i).getId().equals(String.valueOf(id))) {
					return i;
				}
			}
		}
		return -1;
	}
}
