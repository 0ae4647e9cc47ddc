/*
 * Stand-in for the labbaik calendar, which no registry serves: the Gregorian date of a Calendar.
 */
package ir.makeen.labbaik.calendar;

import java.util.Calendar;

public class CivilDate {

	private final int year, month, dayOfMonth;

	public CivilDate(Calendar calendar) {
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH) + 1;
		dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
	}

	public int getYear() {
		return year;
	}

	/** 1 to 12. */
	public int getMonth() {
		return month;
	}

	public int getDayOfMonth() {
		return dayOfMonth;
	}
}
