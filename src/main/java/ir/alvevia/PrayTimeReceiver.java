/*
 * Schedules an exact wake-up alarm for the next prayer time and, when it fires, opens the Act
 * screen if the user enabled that prayer. setAzanTime asks getSanyeAlarm for the seconds until the
 * next time and its id, then arms a PendingIntent broadcast carrying ACTION_AZAN and that id.
 * onReceive cancels and re-arms that alarm for every non-null intent, so each firing, boot or
 * clock change schedules the next one. Enabled flags and coordinates come from the "Set_prefs"
 * preferences that PrayersTime writes.
 */
package ir.alvevia;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import java.sql.Time;

public class PrayTimeReceiver extends WakefulBroadcastReceiver {

	static final String ACTION_AZAN = "PrayTimeReceiver.Azan";
	static final String BACKGROUND_ID = "PrayTimeReceiver.BackgroundId";
	public static String UPDATE_UI_ACTION = "PrayTimeReceiver.Send_Udate_Ui";
	protected static PowerManager.WakeLock mWakeLock;
	public static double mylat, mylng;
	/**
	 * Single wake lock shared by acquire and release; null means none is held, so repeated
	 * acquires do not stack.
	 */
	static PowerManager.WakeLock wake = null;

	static PrayTimeReceiver mInstance = null;

	public static void acquireWakeLock(Context context) {
		if (wake == null) {
			PowerManager mPowerManager = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			// A dim screen lock with ACQUIRE_CAUSES_WAKEUP turns the screen on; it stays held
			// until relaseWakeLock is called.
			wake = mPowerManager.newWakeLock(
					(PowerManager.SCREEN_DIM_WAKE_LOCK
							| PowerManager.ACQUIRE_CAUSES_WAKEUP),
					context.getClass().toString());
			wake.acquire();
		}
	}

	public static void relaseWakeLock() {
		if (wake != null) {
			wake.release();
			wake = null;
		}
	}

	static void updateUi(Context context) {
		Intent in = new Intent();
		in.setAction(UPDATE_UI_ACTION);
		context.sendBroadcast(in);
	}

	public static PrayTimeReceiver getInstance() {

		if (mInstance == null)
			mInstance = new PrayTimeReceiver();

		return mInstance;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent != null) {

			String action = "";

			// A null action and boot or clock change broadcasts only reach the rescheduling below;
			// alarms are cleared on reboot, so this re-arms them.
			if (intent.getAction() == null) {

			} else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)
					|| intent.getAction().equals(Intent.ACTION_TIME_CHANGED)
					|| intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)
					|| intent.getAction().equals(Intent.ACTION_DATE_CHANGED)) {

			} else {
				action = intent.getAction();
				if (action.equals(ACTION_AZAN)) {
					SharedPreferences sp;

					sp = context.getSharedPreferences("Set_prefs", 0);

					Bundle data = intent.getExtras();
					int bgId = data.getInt(BACKGROUND_ID, 0);
					// Id 1 checks the "sob" flag, 2 "zohr" and 3 "shab"; a disabled prayer or id 0
					// opens nothing but still reschedules.
					if (bgId == 1 && sp.getBoolean("sob", false))
						goToNext(context, bgId);
					else if (bgId == 2 && sp.getBoolean("zohr", false))
						goToNext(context, bgId);
					else if (bgId == 3 && sp.getBoolean("shab", false))
						goToNext(context, bgId);

				}
			}
			cancelAlarm(context);
			PrayTimeReceiver.setAzanTime(context);
			Log.i("Unity", "setAzanTime");
		}
	}

	public void goToNext(Context context, int id) {
		Log.i("Unity", "goToNext");
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClass(context, Act.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("bgId", id);
		Log.i("Unity", "startActivity");

		acquireWakeLock(context);

		context.startActivity(intent);
		try {
			// Blocks the receiver for half a second after starting the activity, before onReceive
			// goes on to reschedule.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	@TargetApi(19)
	public static void setAzanTime(Context context) {

		SharedPreferences sp = context.getSharedPreferences("Set_prefs", 0);

		int[] azan = getSanyeAlarm(context);
		int time = azan[0];
		int bg = azan[1];
		Log.d("Unity", "time:" + (time / 60) + "//////bg:" + bg);
		Intent myIntent = new Intent(context, PrayTimeReceiver.class);
		myIntent.setAction(ACTION_AZAN);
		myIntent.putExtra(BACKGROUND_ID, bg);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// Below API 19 set is exact; from 19 on set may be deferred, so setExact keeps the alarm
		// on time. The int product time * 1000 holds up to about 2.1 million seconds.
		if (Build.VERSION.SDK_INT < 19) {
			alarmManager.set(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + time * 1000, pendingIntent);

		} else {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + time * 1000, pendingIntent);
		}
	}

	@TargetApi(19)
	public static void setTestTime(Context context, int bgID) {
		// Replaces any pending alarm with one that fires ACTION_AZAN after 5 seconds for the given
		// id.
		cancelAlarm(context);

		Intent myIntent = new Intent(context, PrayTimeReceiver.class);
		myIntent.setAction(ACTION_AZAN);
		myIntent.putExtra(BACKGROUND_ID, bgID);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		if (Build.VERSION.SDK_INT < 19) {
			alarmManager.set(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + 5000, pendingIntent);

		} else {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + 5000, pendingIntent);
		}

	}

	public static void cancelAlarm(Context context) {
		// Extras are not part of PendingIntent matching, so this intent with the same action,
		// component and request code 0 finds the alarm armed by setAzanTime or setTestTime.
		Intent myIntent = new Intent(context, PrayTimeReceiver.class);
		myIntent.setAction(ACTION_AZAN);
		myIntent.putExtra(BACKGROUND_ID, 0);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}

	private static int getAzanID(Context context) {

		return 0;

	}

	public static int[] getSanyeAlarm(Context context) {
		SharedPreferences sp = context.getSharedPreferences("Set_prefs", 0);

		// Each value is compared below against seconds since local midnight; the coordinates shown
		// are used when none are stored.
		int sob = Utils.getSanyeAzan(2, sp.getFloat("lat", 35.721333f),
				sp.getFloat("lng", 51.4925f));
		int zohr = Utils.getSanyeAzan(3, sp.getFloat("lat", 35.721333f),
				sp.getFloat("lng", 51.4925f));
		int maghreb = Utils.getSanyeAzan(4, sp.getFloat("lat", 35.721333f),
				sp.getFloat("lng", 51.4925f));
		int sobFarda = Utils.getSanyeAzan(1, sp.getFloat("lat", 35.721333f),
				sp.getFloat("lng", 51.4925f));

		int sanye_now = 0;
		int sanye_alarm = 0;
		int bgID = 0;

		Time now = new Time(System.currentTimeMillis());

		int h = now.getHours();
		int m = now.getMinutes();
		int s = now.getSeconds();
		sanye_now = (h * (60 * 60)) + (m * 60) + s;

		// Past maghreb the wait runs to midnight plus sobFarda: at 72000 with sobFarda 16200,
		// 14400 + 16200 = 30600 seconds, id 1. At 36000 with sob 16000 and zohr 45000, the wait is
		// 9000 seconds, id 2.
		if (sanye_now >= maghreb) {
			sanye_alarm = (24 * (60 * 60) - sanye_now) + sobFarda;
			bgID = 1;
		} else if (sanye_now >= zohr) {
			sanye_alarm = maghreb - sanye_now;
			bgID = 3;
		} else if (sanye_now >= sob) {
			sanye_alarm = zohr - sanye_now;
			bgID = 2;
		} else {
			sanye_alarm = sob - sanye_now;
			bgID = 1;
		}

		return new int[] { sanye_alarm, bgID };
	}

}
