package be.fennetia.diamondloupe.helper;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

/** The day FormDate sends to the portal: the user's day, as its start or end in CET. */
public class FormDateTest {

	@Test
	public void wsDateIsTheLocalDayAtStartOrEndInCet() {
		TimeZone deviceZone = TimeZone.getDefault();
		try {
			// late evening in New York is already the next day in CET: the user's day is sent
			TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
			Calendar evening = Calendar.getInstance();
			evening.clear();
			evening.set(2015, Calendar.MARCH, 10, 22, 30);
			FormDate date = new FormDate(null, evening.getTimeInMillis());
			assertEquals("2015-03-10 00:00:00", date.getWsDateFormat(false));
			assertEquals("2015-03-10 23:59:59", date.getWsDateFormat(true));

			// a day set as DatePicker gives it (0-based month), in CET summer time, is still whole
			date.setDayMonthYear(31, Calendar.JULY, 2014);
			assertEquals(2014, date.getYear());
			assertEquals(Calendar.JULY, date.getMonth());
			assertEquals(31, date.getDay());
			assertEquals("2014-07-31 00:00:00", date.getWsDateFormat(false));
			assertEquals("2014-07-31 23:59:59", date.getWsDateFormat(true));

			// just after midnight in Tokyo is still the previous day in CET
			TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
			Calendar night = Calendar.getInstance();
			night.clear();
			night.set(2015, Calendar.JANUARY, 1, 0, 15);
			assertEquals("2015-01-01 23:59:59", new FormDate(null, night.getTimeInMillis()).getWsDateFormat(true));
		} finally {
			TimeZone.setDefault(deviceZone);
		}
	}
}
