/*
 * Drives PrayTimeReceiver through Robolectric's alarm manager. With the config used here, the
 * alarm for test time 2 opens Act with a held wake lock, while the one for test time 1 opens
 * nothing. Either way exactly one alarm is queued afterwards. Boot and clock-change broadcasts
 * each put back the single alarm after cancelAlarm has cleared it.
 */
package ir.alvevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PrayTimeReceiverTest {

	final Application app = RuntimeEnvironment.getApplication();
	final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	@Test
	public void theAlarmOfAnEnabledAzanOpensTheScreen() {
		// Of the three flags, only the second is on. With that setting, test time 2 opens the
		// screen.
		PrayersTime.setAzanConfig(app, false, true, false);
		PrayTimeReceiver.setTestTime(app, 2);
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// setTestTime schedules the alarm about 5 s ahead, within 1 s of tolerance.
		assertEquals(System.currentTimeMillis() + 5000, alarm.triggerAtTime, 1000);
		alarms.fireAlarm(alarm);
		// The receiver's work is posted to the main thread, so the looper is idled before
		// checking.
		shadowOf(Looper.getMainLooper()).idle();

		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Act.class.getName(), started.getComponent().getClassName());
		assertEquals(2, started.getIntExtra("bgId", 0));
		// The wake lock is still held after the activity starts, until relaseWakeLock is called.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		PrayTimeReceiver.relaseWakeLock();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Firing the alarm replaces it with the next one, not with an extra one.
		assertEquals(1, alarms.getScheduledAlarms().size());
	}

	@Test
	public void aDisabledAzanAndEveryClockChangeOnlyQueueTheNext() {
		PrayersTime.setAzanConfig(app, false, true, false);
		PrayTimeReceiver.setTestTime(app, 1);
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		// A disabled azan starts nothing, but it still queues the next alarm.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(1, alarms.getScheduledAlarms().size());

		String[] actions = { Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED,
				Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_DATE_CHANGED };
		for (String action : actions) {
			PrayTimeReceiver.cancelAlarm(app);
			// The list is empty before each broadcast, so the single alarm afterwards must come
			// from that action.
			assertEquals(0, alarms.getScheduledAlarms().size());
			app.sendBroadcast(new Intent(action));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(action, 1, alarms.getScheduledAlarms().size());
		}

		PrayTimeReceiver.updateUi(app);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The last broadcast sent carries UPDATE_UI_ACTION.
		assertEquals(PrayTimeReceiver.UPDATE_UI_ACTION, sent.get(sent.size() - 1).getAction());
	}
}
