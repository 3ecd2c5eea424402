package be.fennetia.diamondloupe.favorite.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import be.fennetia.diamondloupe.R;
import be.fennetia.diamondloupe.helper.FormDate;
import be.fennetia.diamondloupe.model.Article;

import java.util.ArrayList;

/**
 * List adapter over the favorites list that FavoriteOverviewFragment fills and trims; it keeps
 * that same list, so notifyDataSetChanged is enough after a change. Each row's tag is the
 * article id as a String.
 */
public class FavoriteArticleAdapter extends BaseAdapter {

    /** Length of the text start shown under the title. */
    private static final int SUMMARY_LENGTH = 150;

    private final Context context;
    private final ArrayList<Article> articles;

    public FavoriteArticleAdapter(Context context, ArrayList<Article> articles) {
        this.context = context;
        this.articles = articles;
    }

    @Override
    public int getCount() {
        return articles.size();
    }

    @Override
    public Object getItem(int position) {
        return articles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return Long.parseLong(articles.get(position).getId());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_favorite_article, parent, false);
        }
        Article article = articles.get(position);

        TextView tvTitle = (TextView) view.findViewById(R.id.tv_favorite_title);
        TextView tvDate = (TextView) view.findViewById(R.id.tv_favorite_date);
        TextView tvSummary = (TextView) view.findViewById(R.id.tv_favorite_summary);

        tvTitle.setText(article.getTitle() != null ? Html.fromHtml(article.getTitle()) : "");
        long created = article.getCreated() != null ? article.getCreated().getTime() : 0;
        tvDate.setText(new FormDate(context, created).getMediumDateFormat());

        // The body is HTML: it is turned into plain text first, then cut.
        String summary = article.getBody() != null ? Html.fromHtml(article.getBody()).toString().trim() : "";
        if (summary.length() > SUMMARY_LENGTH) {
            summary = summary.substring(0, SUMMARY_LENGTH) + "…";
        }
        tvSummary.setText(summary);

        view.setTag(article.getId());
        return view;
    }
}
