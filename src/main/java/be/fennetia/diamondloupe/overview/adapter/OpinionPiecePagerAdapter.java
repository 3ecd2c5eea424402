/*
 * Fills pager pages for opinion articles from a cursor. newView inflates a page and attaches a
 * shared click listener. bindView sets the title, loads a header image at a fixed height and
 * builds one summary line that starts with the category names in a highlight color. The is_phone
 * boolean resource picks which image URL column is read. An empty URL and a failed download both
 * fall back to a built-in icon shown centered. The row's _id is stored as the view tag, and
 * isViewFromObject uses the page view itself as the pager's key object.
 */
package be.fennetia.diamondloupe.overview.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.fennetia.diamondloupe.R;
import be.fennetia.diamondloupe.adapter.CursorPagerAdapter;
import be.fennetia.diamondloupe.database.DatabaseUtils;
import be.fennetia.diamondloupe.util.StringUtils;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class OpinionPiecePagerAdapter extends CursorPagerAdapter {

    private final View.OnClickListener onClickListener;

    public OpinionPiecePagerAdapter(Context context, Cursor c, boolean autoRequery, View.OnClickListener onClickListener) {
        super(context, c, autoRequery);
        this.onClickListener = onClickListener;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        View view = LayoutInflater.from(context).inflate(R.layout.item_opinion_overview, parent, false);
        view.setOnClickListener(this.onClickListener);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        final ImageView iv = (ImageView) view.findViewById(R.id.iv_main);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        TextView tvSummary = (TextView) view.findViewById(R.id.tv_summary);

        String title = cursor.getString(cursor.getColumnIndex("article_title"));

        tvTitle.setText(Html.fromHtml(title));

        String image;
        // Phones read small_detail_image_url and other configurations read large_detail_image_url,
        // depending on which resource set is active.
        if(context.getResources().getBoolean(R.bool.is_phone)){
            image = cursor.getString(cursor.getColumnIndex("small_detail_image_url"));
        }else {
            image = cursor.getString(cursor.getColumnIndex("large_detail_image_url"));
        }

        //change to determinate size
        LinearLayout.LayoutParams lpImage = (LinearLayout.LayoutParams) iv.getLayoutParams();
        // The height is set from a dimension resource before loading, so the page keeps one size
        // whether the image arrives, fails or is absent. getDimension gives pixels, and the int
        // cast truncates them.
        lpImage.height = (int)context.getResources().getDimension(R.dimen.article_detail_image_height);
        iv.setLayoutParams(lpImage);

        if(!TextUtils.isEmpty(image)) {
            // onError sets the same icon and CENTER_INSIDE scale as the empty-URL branch below, so
            // both cases look alike. onSuccess has nothing extra to do.
            Picasso.with(context).load(image).into(iv, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError() {
                    iv.setImageResource(R.drawable.icondiamond);
                    iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                }
            });
        }else {
            iv.setImageResource(R.drawable.icondiamond);
            iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }

        String category = DatabaseUtils.getCategoryNames(context, String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
        String content = cursor.getString(cursor.getColumnIndex("article_body"));

        // The summary is built as category, then " - ", then the stripped body. With no category
        // the separator is skipped and only the body text appears. With no body only the category
        // appears.
        StringBuilder stringBuilder = new StringBuilder();
        if(category != null) {
            stringBuilder.append(category);
        }

        if(content != null) {
            if(stringBuilder.length() > 0){
                stringBuilder.append(" - ");
            }
            stringBuilder.append(StringUtils.stripHtml(content));
        }

        Spannable spannable = new SpannableString(stringBuilder.toString());
        if(category != null) {
            // The span covers indices 0 to category.length(), which is exactly the category prefix
            // because it is appended first. For category "News" it colors indices 0 to 3.
            // EXCLUSIVE_EXCLUSIVE keeps the span from growing when text is inserted at its edges.
            spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.opinion_category_text)), 0, category.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tvSummary.setText(spannable);

        view.setTag(cursor.getLong(cursor.getColumnIndex("_id")));
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Pages are keyed by their own view, so whatever object is handed out for a position must
        // be the very view created for it.
        return view == o;
    }
}
