/*
 * Gives Unity today's prayer times from a shared PrayerTime instance and stores the settings the
 * alarm receiver reads. init with coordinates saves them to "Set_prefs", re-arms the alarm through
 * PrayTimeReceiver.setAzanTime, then calculates times for today's date, location and zone; init
 * without coordinates recalculates from the saved ones. The getters only return strings from the
 * last calculation, so an init must run first. isCall and initPhoneState together track call state
 * in the static inCall flag.
 */
package ir.alvevia;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import io.saeid.oghat.PrayerTime;

import ir.makeen.labbaik.calendar.CivilDate;

import java.util.Calendar;
import java.util.TimeZone;

public class PrayersTime {

	public static PrayerTime pt;
	static SharedPreferences sp;
	static SharedPreferences.Editor editor;

	static PhoneStateListener phoneStateListener;
	static boolean inCall = false;

	public static boolean init(Activity app, double lat, double lng) {

		sp = app.getSharedPreferences("Set_prefs", 0);

		editor = sp.edit();
		editor.putFloat("lat", (float) lat);
		editor.putFloat("lng", (float) lng);
		// commit writes synchronously, so setAzanTime below already reads the new coordinates.
		editor.commit();
		PrayTimeReceiver.setAzanTime(app);

		Calendar c = Calendar.getInstance();
		CivilDate civilDate = new CivilDate(c);
		pt = PrayerTime.getInstance();
		pt.setDate(civilDate.getYear(), civilDate.getMonth(),
				civilDate.getDayOfMonth()).setLatLong(lat, lng)
				.setTimeZone(getDefaultTimeZone()).calculate();

		return true;
	}

	public static boolean init(Activity app) {
		Calendar c = Calendar.getInstance();
		CivilDate civilDate = new CivilDate(c);
		pt = PrayerTime.getInstance();
		SharedPreferences sp = app.getSharedPreferences("Set_prefs", 0);

		pt.setDate(civilDate.getYear(), civilDate.getMonth(),
				civilDate.getDayOfMonth())
				.setLatLong(sp.getFloat("lat", 0.0f), sp.getFloat("lng", 0.0f))
				.setTimeZone(getDefaultTimeZone()).calculate();

		return true;
	}

	public static String getSobhAzan() {

		return pt.getSobhAzan();

	}

	public static String getToloo() {

		return pt.getToloo();

	}

	public static String getZohrAzan() {

		return pt.getZohrAzan();

	}

	public static String getAsrAzan() {

		return pt.getAsrAzan();

	}

	public static String getGhoroob() {

		return pt.getGhoroob();

	}

	public static String getMaghrebAzan() {

		return pt.getMaghrebAzan();

	}

	public static String getEshaAzan() {

		return pt.getEshaAzan();

	}

	public static String getMidnight() {

		return pt.getMidnight();

	}

	public static boolean setAzanConfig(Context context, boolean sob,
			boolean zohr, boolean shab) {
		sp = context.getSharedPreferences("Set_prefs", 0);

		editor = sp.edit();
		editor.putBoolean("sob", sob);
		editor.putBoolean("zohr", zohr);
		editor.putBoolean("shab", shab);
		editor.commit();
		return true;
	}

	public static boolean initPhoneState(Context context) {
		TelephonyManager mgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (mgr != null) {
			// Registers the listener that isCall creates, so isCall must have run once before this
			// call.
			mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}

		return true;
	}

	public static boolean isCall() {

		// Each call builds a new, unregistered listener and returns inCall as last set by the
		// registered one; ringing and off-hook count as in a call, idle does not.
		phoneStateListener = new PhoneStateListener() {
			public void onCallStateChanged(int state, String incomingNumber) {
				if (state == TelephonyManager.CALL_STATE_RINGING) {
					inCall = true;
					Log.i("Unity", "Incoming call");
				} else if (state == TelephonyManager.CALL_STATE_IDLE) {
					inCall = false;
					Log.i("Unity", "Not in call");
				} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
					inCall = true;
					Log.i("Unity", "A call is dialing, active or on hold");
				}
				super.onCallStateChanged(state, incomingNumber);
			}
		};
		return inCall;
	}

	public static void setMoazen(Context context, String moazen) {
		sp = context.getSharedPreferences("Set_prefs", 0);

		editor = sp.edit();
		editor.putString("moazen", moazen);
		editor.commit();

	}

	public static double getDefaultTimeZone() {
		// The offset includes daylight saving at the current moment; 12600000 ms gives 3.5 hours.
		return TimeZone.getDefault().getOffset(System
				.currentTimeMillis()) / (1000.0 * 60 * 60);
	}

}
