package be.fennetia.diamondloupe.util;

import android.database.Cursor;
import android.util.Log;

/**
 * Just a place to put useful methods for debugging purposes.
 *
 */
public class DebugUtils {

	/**
	 * Takes a cursor and returns a string with everything inside of it.
	 */
	public static String cursorToString(Cursor cursor) {
		String cursorString;
		if (cursor != null) {
			StringBuilder sb = new StringBuilder();
			sb.append("Cursor: count = " + cursor.getCount());
			sb.append(System.getProperty("line.separator"));

			// After the loop the cursor sits past the last row, so a caller must move it again
			// before reading.
			if (cursor.moveToFirst()) {
				sb.append("[");
				do { // each row
					sb.append(cursor.getPosition() + ": {");
					for (int i = 0; i < cursor.getColumnCount(); i++) { // each column
						sb.append(cursor.getColumnName(i) + ": " + cursorValueToString(cursor, i) + ", ");
					}
					sb.append("}" + System.getProperty("line.separator"));
				} while (cursor.moveToNext());
				sb.append("]");
			}
			cursorString = sb.toString();
		} else {
			cursorString = "Cursor was null";
		}
		return cursorString;
	}

	private static String cursorValueToString(Cursor cursor, int index) {
		String value;
		switch (cursor.getType(index)) {
		case Cursor.FIELD_TYPE_INTEGER:
			value = String.valueOf(cursor.getLong(index));
			break;
		case Cursor.FIELD_TYPE_FLOAT:
			value = String.valueOf(cursor.getFloat(index));
			break;
		case Cursor.FIELD_TYPE_STRING:
			// A string longer than 25 characters is cut to its first 24; one of exactly 25 stays
			// whole.
			value = cursor.getString(index).length() > 25 ? cursor.getString(index).substring(0, 24) : cursor.getString(index);
			break;
		case Cursor.FIELD_TYPE_BLOB:
			value = "BLOB";
			break;
		case Cursor.FIELD_TYPE_NULL:
			value = "NULL";
			break;
		default:
			value = null;
		}
		return value;
	}
	
	/**
	 * There exists a logging size limit of 4000 along which you can't Log.d a String. A
	 * workaround to this problem is the following.
	 */
	public static void showLongLogD(String TAG, String input) {
		if (input.length() > 4000) {
			Log.v(TAG, "sb.length = " + input.length());
			// For example, 9000 characters gives chunkCount 2, and the chunks cover 0-4000,
			// 4000-8000 and 8000-9000.
			int chunkCount = input.length() / 4000; // integer division
			for (int i = 0; i <= chunkCount; i++) {
				int max = 4000 * (i + 1);
				if (max >= input.length()) {
					Log.d(TAG, "chunk " + i + " of " + chunkCount + ": " + input.substring(4000 * i));
				} else {
					Log.d(TAG, "chunk " + i + " of " + chunkCount + ": " + input.substring(4000 * i, max));
				}
			}
		} else {
			Log.d(TAG, input);
		}
	}
}
