/*
 * Checks PrayersTime and the alarm it queues. init with a place must give the day's times in order
 * and store the place, so a later init without one gives the same times. It must queue one exact
 * alarm for PrayTimeReceiver that matches getSanyeAlarm. The test also sets the default zone and
 * the stored place so that now falls at known hours, then checks getSanyeAlarm against
 * Utils.getSanyeAzan. The tests change the default zone, and restoreZone puts back the zone
 * captured when the class was built.
 */
package ir.alvevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class PrayersTimeTest {

	final TimeZone zone = TimeZone.getDefault();
	final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void initGivesTheDaysTimesForThePlaceAndKeepsThePlace() {
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tehran"));
		PrayersTime.init(activity, 35.6892, 51.3890);
		String[] times = { PrayersTime.getSobhAzan(), PrayersTime.getToloo(), PrayersTime.getZohrAzan(),
				PrayersTime.getAsrAzan(), PrayersTime.getGhoroob(), PrayersTime.getMaghrebAzan(),
				PrayersTime.getEshaAzan(), PrayersTime.getMidnight() };
		// Zero-padded 24-hour HH:mm strings sort as text in time order, so compareTo serves here
		// for the first seven times.
		for (int i = 1; i < 7; i++)
			assertTrue(times[i - 1] + " before " + times[i], times[i - 1].compareTo(times[i]) < 0);
		// Midnight may fall after 00:00, and still before sobh.
		assertTrue(times[7], times[7].compareTo(times[6]) > 0 || times[7].compareTo(times[0]) < 0);
		// At this place and zone, zohr must fall between 11:45 and 12:25.
		assertTrue(times[2], times[2].compareTo("11:45") > 0 && times[2].compareTo("12:25") < 0);

		// With no coordinates given, init uses the stored place, so zohr must not change.
		PrayersTime.init(activity);
		assertEquals(times[2], PrayersTime.getZohrAzan());
	}

	@Test
	public void initQueuesOneExactAlarmForTheNextAzan() {
		PrayersTime.init(activity, 35.6892, 51.3890);
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
		assertEquals(1, alarms.size());
		// The alarm must be exact rather than windowed.
		assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarms.get(0).getWindowLengthMs());
		Intent intent = shadowOf(alarms.get(0).operation).getSavedIntent();
		assertEquals(PrayTimeReceiver.class.getName(), intent.getComponent().getClassName());
		int[] next = PrayTimeReceiver.getSanyeAlarm(activity);
		assertEquals(next[1], intent.getIntExtra(PrayTimeReceiver.BACKGROUND_ID, 0));
		// The trigger time is now plus next[0] seconds, within 2 s, since the clock moves between
		// the two readings.
		assertEquals(System.currentTimeMillis() + next[0] * 1000L, alarms.get(0).triggerAtTime, 2000);
	}

	/** In whole-hour zones, each on its own meridian, now falls at 2, 9, 15 and 21 o'clock. */
	@Test
	public void theAlarmWaitsForTheNextAzanOfTheDay() {
		// Set_prefs holds the lat and lng that getSanyeAlarm reads.
		SharedPreferences sp = activity.getSharedPreferences("Set_prefs", 0);
		int[] hours = { 2, 9, 15, 21 }, azans = { 2, 3, 4, 1 }, bgIds = { 1, 2, 3, 1 };
		for (int i = 0; i < hours.length; i++) {
			long utcHour = System.currentTimeMillis() / 3600000 % 24;
			// This gives an offset from -12 to 11 that puts the local clock at hours[i]. For
			// example, at UTC hour 10 with a target of 2: (2 - 10 + 36) % 24 = 4, and 4 - 12 = -8.
			// GMT-08:00 is then 2 o'clock.
			int offset = (int) ((hours[i] - utcHour + 36) % 24) - 12;
			// %+03d always writes a sign and two digits, as in GMT-08:00 or GMT+04:00.
			TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
			// 15 degrees of longitude per hour puts the place on its zone's meridian, so the azans
			// fall near their usual clock times.
			sp.edit().putFloat("lat", 35.7f).putFloat("lng", offset * 15f).commit();

			int[] alarm = PrayTimeReceiver.getSanyeAlarm(activity);
			Calendar now = Calendar.getInstance();
			int seconds = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
			// At 2 the next azan is today's sobh, at 9 zohr and at 15 maghreb. At 21 it is
			// tomorrow's sobh, whose time counts from tomorrow's midnight, so 24 h is added.
			int wait = Utils.getSanyeAzan(azans[i], 35.7f, offset * 15f) - seconds + (azans[i] == 1 ? 24 * 3600 : 0);
			assertEquals(bgIds[i], alarm[1]);
			// A 2 s tolerance covers the seconds that pass between the two readings.
			assertEquals(wait, alarm[0], 2);
		}
	}
}
