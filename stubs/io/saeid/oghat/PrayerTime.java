/*
 * Stand-in for the oghat library, which no registry serves: the day's prayer times of a place with
 * the angles in use in Iran (Institute of Geophysics, University of Tehran). The astronomy is
 * handed on to adhan.
 */
package io.saeid.oghat;

import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class PrayerTime {

	private int year, month, day;
	private double lat, lng, timeZone;
	private PrayerTimes times, maghreb, tomorrow;

	/** A new calculator each call, so that one caller's date never changes another's times. */
	public static PrayerTime getInstance() {
		return new PrayerTime();
	}

	public PrayerTime setDate(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
		return this;
	}

	public PrayerTime setLatLong(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
		return this;
	}

	/** Hours east of UTC, e.g. 3.5 for +3:30. */
	public PrayerTime setTimeZone(double timeZone) {
		this.timeZone = timeZone;
		return this;
	}

	public void calculate() {
		Coordinates place = new Coordinates(lat, lng);
		DateComponents date = new DateComponents(year, month, day);
		// Sobh at 17.7 degrees below the horizon, esha at 14; maghreb is the sun at 4.5 after sunset.
		times = new PrayerTimes(place, date, new CalculationParameters(17.7, 14.0));
		maghreb = new PrayerTimes(place, date, new CalculationParameters(17.7, 4.5));
		GregorianCalendar next = new GregorianCalendar(year, month - 1, day + 1);
		tomorrow = new PrayerTimes(place, new DateComponents(next.get(GregorianCalendar.YEAR),
				next.get(GregorianCalendar.MONTH) + 1, next.get(GregorianCalendar.DAY_OF_MONTH)),
				new CalculationParameters(17.7, 14.0));
	}

	private String local(long time) {
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(time + Math.round(timeZone * 60 * 60 * 1000)));
	}

	public String getSobhAzan() {
		return local(times.fajr.getTime());
	}

	public String getToloo() {
		return local(times.sunrise.getTime());
	}

	public String getZohrAzan() {
		return local(times.dhuhr.getTime());
	}

	public String getAsrAzan() {
		return local(times.asr.getTime());
	}

	public String getGhoroob() {
		return local(times.maghrib.getTime());
	}

	public String getMaghrebAzan() {
		return local(maghreb.isha.getTime());
	}

	public String getEshaAzan() {
		return local(times.isha.getTime());
	}

	/** Halfway from ghoroob to the next sobh. */
	public String getMidnight() {
		return local((times.maghrib.getTime() + tomorrow.fajr.getTime()) / 2);
	}
}
