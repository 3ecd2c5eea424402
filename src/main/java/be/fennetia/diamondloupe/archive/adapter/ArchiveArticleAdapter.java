/*
 * Binds a list of Article objects to grid cells. For each position, getView inflates a new
 * item_article_overview view and fills in the title, a category name looked up through
 * DatabaseUtils, a medium-format date and a summary cut to 200 characters. It then tags the view
 * with the article id parsed as a long. The same click listener given to the constructor is set on
 * every view, so that listener can read the id from the tag of the clicked view.
 */
package be.fennetia.diamondloupe.archive.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import be.fennetia.diamondloupe.R;
import be.fennetia.diamondloupe.database.DatabaseUtils;
import be.fennetia.diamondloupe.helper.FormDate;
import be.fennetia.diamondloupe.model.Article;

import com.etsy.android.grid.util.DynamicHeightTextView;

import java.util.List;

public class ArchiveArticleAdapter extends BaseAdapter {

    private Context                context;
    private List<Article> articles;

    private View.OnClickListener onClickListener;

    public ArchiveArticleAdapter(Context context, List<Article> articles, View.OnClickListener onClickListener) {
        this.context = context;
        this.articles = articles;
        this.onClickListener = onClickListener;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the grid shows no rows instead of failing.
        return ((this.articles != null) ? this.articles.size() : 0);
    }

    @Override
    public Article getItem(int position) {
        return this.articles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.item_article_overview, parent, false);
        view.setOnClickListener(onClickListener);

        DynamicHeightTextView tvTitle = (DynamicHeightTextView) view.findViewById(R.id.tv_title);
        DynamicHeightTextView tvSummary = (DynamicHeightTextView) view.findViewById(R.id.tv_summary);
        TextView tvDate = (TextView) view.findViewById(R.id.tv_date);
        TextView tvCategory = (TextView) view.findViewById(R.id.tv_category);

        Article article = getItem(position);
        String title = article.getTitle();
        String category = DatabaseUtils.getCategoryNameByCategoryIds(this.context, article.getCategoryId());
        String summary = article.getBody();
        // Without a created date the timestamp stays 0, and FormDate receives that value as the
        // epoch.
        long publishDate = 0;
        if(article.getCreated() != null) {
            publishDate = article.getCreated().getTime();
        }
        FormDate formDate = new FormDate(this.context, publishDate);

        // The cut is made on the raw body before HTML is parsed, so a 350-character body keeps
        // characters 0 to 199 with any markup included, and the visible text can end up shorter.
        if(summary != null && summary.length() > 200) {
            summary = summary.substring(0, 200);
        }

        if(title != null) {
            tvTitle.setText(Html.fromHtml(title));
        }

        if(formDate != null) {
            tvDate.setText(formDate.getMediumDateFormat());
        }
        if(category != null) {
            tvCategory.setText(category);
        }
        if(summary != null) {
            tvSummary.setText(Html.fromHtml(summary).toString());
        }
        // Article ids are held as strings; parseLong throws NumberFormatException if one is not
        // numeric.
        view.setTag(Long.parseLong(article.getId()));

        return view;
    }
}
