/*
 * Static helpers shared by the screens: a typeface loaded from assets, the external data folder's
 * path, conversion of ASCII digits for display, and the time of one azan. getSanyeAzan takes a
 * date from the device calendar, passes it with the place and the zone to a PrayerTime calculator,
 * and turns the calculator's H:M string into seconds since local midnight.
 */
package ir.alvevia;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Environment;

import io.saeid.oghat.PrayerTime;

import ir.makeen.labbaik.calendar.CivilDate;

import java.util.Calendar;

public class Utils {

	/**
	 * This is null until setFont has run, so views styled before then get no custom face.
	 */
	public static Typeface myFont;
	/** The app's data folder, where the Unity app keeps database/m.sqlite. */
	public static final String DIR_DATA = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/Android/data/ir.alvevia/files";

	public static void setFont(Context context, String name) {
		// A name missing from the assets makes createFromAsset throw, and myFont keeps its old
		// value.
		myFont = Typeface.createFromAsset(context.getAssets(), name);
	}

	/** Digits 0-9 as Persian digits; for example "04:37" gives "۰۴:۳۷". */
	public static String convertToFa(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// Only ASCII 0 to 9 are shifted, by the same offset from '0'. Other characters,
			// including digits that are already converted, pass through unchanged.
			if (chars[i] >= '0' && chars[i] <= '9')
				chars[i] = (char) (chars[i] - '0' + '۰');
		}
		return new String(chars);
	}

	/**
	 * One azan at that place in seconds since local midnight: 1 tomorrow's sobh, 2 today's sobh, 3
	 * today's zohr, 4 today's maghreb.
	 */
	public static int getSanyeAzan(int which, float lat, float lng) {
		Calendar c = Calendar.getInstance();
		// The day is added before the date is read, so month and year ends roll over through
		// Calendar.
		if (which == 1)
			c.add(Calendar.DAY_OF_MONTH, 1);
		CivilDate civilDate = new CivilDate(c);
		PrayerTime pt = PrayerTime.getInstance();
		pt.setDate(civilDate.getYear(), civilDate.getMonth(),
				civilDate.getDayOfMonth()).setLatLong(lat, lng)
				.setTimeZone(PrayersTime.getDefaultTimeZone()).calculate();
		// Any which of 2 or less (0 and negatives too) gives today's sobh, and anything above 3
		// gives maghreb.
		String time = which <= 2 ? pt.getSobhAzan() : which == 3 ? pt.getZohrAzan() : pt.getMaghrebAzan();
		String[] hm = time.split(":");
		// Seconds in the time are dropped, so "04:37" gives 4*3600 + 37*60 = 16620. A string
		// without a colon throws.
		return Integer.parseInt(hm[0]) * 60 * 60 + Integer.parseInt(hm[1]) * 60;
	}
}
