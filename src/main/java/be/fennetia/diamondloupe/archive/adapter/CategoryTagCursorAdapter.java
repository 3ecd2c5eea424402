package be.fennetia.diamondloupe.archive.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

/**
 * Suggestions of the archive form's category-or-tag field. The cursor merges category rows
 * (category_title) and tag rows (tag_name); each row shows its title or name, and a picked row
 * puts that same text in the field.
 */
public class CategoryTagCursorAdapter extends CursorAdapter {

    public CategoryTagCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(android.R.id.text1)).setText(getName(cursor));
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        return cursor == null ? "" : getName(cursor);
    }

    /** A merged cursor answers the columns of the part its row comes from. */
    private static String getName(Cursor cursor) {
        int titleIndex = cursor.getColumnIndex("category_title");
        if (titleIndex != -1) {
            return cursor.getString(titleIndex);
        }
        return cursor.getString(cursor.getColumnIndex("tag_name"));
    }
}
