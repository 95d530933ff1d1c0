package app.core.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class DateFormatUtils {
	private DateFormatUtils() {
	}

	/** Whether both dates fall on the same day in the device's time zone. */
	public static boolean isSameDay(Date a, Date b) {
		Calendar ca = Calendar.getInstance();
		ca.setTime(a);
		Calendar cb = Calendar.getInstance();
		cb.setTime(b);
		return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
				&& ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
	}

	/** The time of day in the user's 12/24-hour format. */
	public static String formatTime(Context context, Date date, TimeZone zone) {
		java.text.DateFormat format = DateFormat.getTimeFormat(context);
		format.setTimeZone(zone);
		return format.format(date);
	}

	/** The date in the user's short date format. */
	public static String formatDate(Context context, Date date, TimeZone zone) {
		java.text.DateFormat format = DateFormat.getDateFormat(context);
		format.setTimeZone(zone);
		return format.format(date);
	}
}
