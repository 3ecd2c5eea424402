package be.fennetia.diamondloupe.adapter;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * A PagerAdapter over a Cursor, as CursorAdapter is for lists: one page per row, made by newView
 * and filled by bindView.
 */
public abstract class CursorPagerAdapter extends PagerAdapter {

	private final Context context;
	private final boolean autoRequery;
	private Cursor cursor;

	/** With autoRequery the cursor is requeried when its content changes. */
	private final ContentObserver changeObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			if (cursor != null && !cursor.isClosed() && cursor.requery()) {
				notifyDataSetChanged();
			}
		}
	};

	public CursorPagerAdapter(Context context, Cursor cursor, boolean autoRequery) {
		this.context = context;
		this.autoRequery = autoRequery;
		swapCursor(cursor);
	}

	public abstract View newView(Context context, Cursor cursor, ViewGroup parent);

	public abstract void bindView(View view, Context context, Cursor cursor);

	public Cursor getCursor() {
		return cursor;
	}

	/** Replaces the cursor and returns the old one, not closed. */
	public Cursor swapCursor(Cursor newCursor) {
		Cursor old = cursor;
		if (newCursor == old) {
			return null;
		}
		if (old != null && autoRequery) {
			old.unregisterContentObserver(changeObserver);
		}
		cursor = newCursor;
		if (newCursor != null && autoRequery) {
			newCursor.registerContentObserver(changeObserver);
		}
		notifyDataSetChanged();
		return old;
	}

	/** Replaces the cursor and closes the old one. */
	public void changeCursor(Cursor newCursor) {
		Cursor old = swapCursor(newCursor);
		if (old != null) {
			old.close();
		}
	}

	@Override
	public int getCount() {
		return cursor == null ? 0 : cursor.getCount();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		cursor.moveToPosition(position);
		View view = newView(context, cursor, container);
		bindView(view, context, cursor);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/** Pages are rebuilt when the cursor changes, as rows may have moved. */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
