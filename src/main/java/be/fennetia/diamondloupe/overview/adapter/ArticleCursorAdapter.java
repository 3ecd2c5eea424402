/*
 * Turns article rows from a cursor into overview list cards. newView inflates a card and gives it
 * the shared click listener. bindView fills that card's title, date, category names and a
 * shortened summary from the cursor's current row. The row's _id goes into the view tag, which is
 * the only per-row value the card carries for that listener.
 */
package be.fennetia.diamondloupe.overview.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import be.fennetia.diamondloupe.R;
import be.fennetia.diamondloupe.database.DatabaseUtils;
import be.fennetia.diamondloupe.helper.FormDate;

import com.etsy.android.grid.util.DynamicHeightTextView;

public class ArticleCursorAdapter extends CursorAdapter {

    private final View.OnClickListener onClickListener;

    public ArticleCursorAdapter(Context context, Cursor c, boolean autoRequery, View.OnClickListener onClickListener) {
        super(context, c, autoRequery);
        this.onClickListener = onClickListener;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false, so the adapter view adds the card itself. Every card gets the
        // same listener object, so the tag set in bindView is what differs between cards.
        View view = LayoutInflater.from(context).inflate(R.layout.item_article_overview, parent, false);
        view.setOnClickListener(this.onClickListener);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        DynamicHeightTextView tvTitle = (DynamicHeightTextView) view.findViewById(R.id.tv_title);
        DynamicHeightTextView tvSummary = (DynamicHeightTextView) view.findViewById(R.id.tv_summary);
        TextView tvDate = (TextView) view.findViewById(R.id.tv_date);
        TextView tvCategory = (TextView) view.findViewById(R.id.tv_category);

        String title = cursor.getString(cursor.getColumnIndex("article_title"));
        // The category names come from a separate lookup keyed by the article _id as text, and
        // this lookup runs on every bind.
        String category = DatabaseUtils.getCategoryNames(context, String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
        String summary = cursor.getString(cursor.getColumnIndex("article_body"));
        long date = cursor.getLong(cursor.getColumnIndex("article_date_created"));

        FormDate dateCreated = new FormDate(context, date);

        if (title != null) {
            tvTitle.setText(Html.fromHtml(title));
        }
        tvDate.setText(dateCreated.getMediumDateFormat());
        if (category != null) {
            tvCategory.setText(category);
        }
        // The cut counts raw characters, markup included. A 350-character body keeps characters 0
        // to 199, so the visible text can be shorter than 200.
        if (summary != null && summary.length() > 200) {
            summary = summary.substring(0, 200);
        }

        //Add Text
        if (summary != null) {
            // toString drops the spans that Html.fromHtml produced, so the summary shows as plain
            // text while the title keeps its formatting.
            tvSummary.setText(Html.fromHtml(summary).toString());
        }

        // Views are recycled, so the tag is rewritten on every bind to match the row now shown.
        view.setTag(cursor.getLong(cursor.getColumnIndex("_id")));
    }
}
