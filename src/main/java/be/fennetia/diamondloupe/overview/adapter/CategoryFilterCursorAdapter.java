/*
 * Binds a category cursor to list rows. newView inflates a row layout only when the list has no
 * view to reuse, and bindView fills a new or reused view from the row the cursor currently points
 * at. The cursor must carry category_title and category_active columns.
 */
package be.fennetia.diamondloupe.overview.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import be.fennetia.diamondloupe.R;

/**
 * One row per category: its title, with the checked icon and colour when category_active is 1,
 * else the unchecked ones.
 */
public class CategoryFilterCursorAdapter extends CursorAdapter {

    public CategoryFilterCursorAdapter(Context context, Cursor c) {
        // no auto-requery: the cursor comes from a loader
        super(context, c, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the list adds the row itself, while parent still supplies
        // its layout params.
        return LayoutInflater.from(context).inflate(R.layout.item_category_filter, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_category_title);
        ImageView imgIcon = (ImageView) view.findViewById(R.id.img_category_icon);

        // Both branches set the text colour and the icon, so a reused view never keeps the look of
        // the row it showed before.
        tvTitle.setText(cursor.getString(cursor.getColumnIndex("category_title")));
        // Only the value 1 counts as active; 0 or any other value shows the unchecked look.
        if (cursor.getInt(cursor.getColumnIndex("category_active")) == 1) {
            tvTitle.setTextColor(context.getResources().getColor(R.color.category_filter_active_text));
            imgIcon.setImageResource(R.drawable.iconfilterchecked);
        } else {
            tvTitle.setTextColor(context.getResources().getColor(R.color.category_filter_inactive_text));
            imgIcon.setImageResource(R.drawable.iconfilterunchecked);
        }
    }
}
