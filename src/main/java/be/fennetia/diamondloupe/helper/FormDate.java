package be.fennetia.diamondloupe.helper;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A day as the screens show it (the device's medium date format) and as the web services send it
 * (yyyy-MM-dd HH:mm:ss in CET, as ArticlesWebService does).
 */
public class FormDate {

	private final Context context;
	private final Calendar calendar = Calendar.getInstance();

	/** The current moment. */
	public FormDate(Context context) {
		this(context, System.currentTimeMillis());
	}

	public FormDate(Context context, long millis) {
		this.context = context;
		calendar.setTimeInMillis(millis);
	}

	public String getMediumDateFormat() {
		return DateFormat.getMediumDateFormat(context).format(calendar.getTime());
	}

	public int getYear() {
		return calendar.get(Calendar.YEAR);
	}

	/** 0-based, as DatePicker gives it. */
	public int getMonth() {
		return calendar.get(Calendar.MONTH);
	}

	public int getDay() {
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	/** Sets the day; month is 0-based, the time of day stays. */
	public void setDayMonthYear(int day, int month, int year) {
		calendar.set(year, month, day);
	}

	public Calendar getCalendar() {
		return calendar;
	}

	/**
	 * This day in CET as the portal expects it: at 00:00:00, or at 23:59:59 for the end of the day.
	 */
	public String getWsDateFormat(boolean endOfDay) {
		TimeZone cet = TimeZone.getTimeZone("CET");
		Calendar day = Calendar.getInstance(cet);
		day.clear();
		if (endOfDay) {
			day.set(getYear(), getMonth(), getDay(), 23, 59, 59);
		} else {
			day.set(getYear(), getMonth(), getDay(), 0, 0, 0);
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		sdf.setTimeZone(cet);
		return sdf.format(day.getTime());
	}
}
