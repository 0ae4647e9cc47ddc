/*
 * Starts Act, the azan screen, under Robolectric. It checks the texts and font on the screen, the
 * playback and the raised volume, and that when playback ends the volume returns and the process
 * exit is attempted. NoExit is set as the security manager around steps that call System.exit, so
 * that the JVM keeps running and the status is recorded. playEverything runs before each test: it
 * gives every media source a 60 s duration and sets the music volume to 3, which is the level
 * later checks expect to get back.
 */
package ir.alvevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ActTest {

	final Application app = RuntimeEnvironment.getApplication();
	final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

	@Before
	public void playEverything() {
		// Every data source reports 60000 ms, so prepare succeeds and completion comes after one
		// simulated minute.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// A known baseline of 3. The tests check that Act raises the volume and then restores this
		// value.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
	}

	Act start(int bgId) {
		// The bgId extra selects which azan the screen is for. In these tests, 2 shows zohr.
		return Robolectric.buildActivity(Act.class, new Intent(app, Act.class).putExtra("bgId", bgId)).setup().get();
	}

	/**
	 * This is a depth-first preorder walk, so a parent TextView comes before anything under it.
	 * The same list is filled and returned, so callers pass a new list.
	 */
	static List<TextView> texts(View view, List<TextView> found) {
		if (view instanceof TextView)
			found.add((TextView) view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			texts(((ViewGroup) view).getChildAt(i), found);
		return found;
	}

	/** Act.Finish ends the process; this keeps the test's JVM and tells whether it tried. */
	static class NoExit extends SecurityManager {
		/**
		 * This stays null unless System.exit was attempted while the manager was set.
		 */
		Integer status;

		/**
		 * All other permission checks pass, so installing the manager and running the activity do
		 * not throw.
		 */
		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkExit(int status) {
			this.status = status;
			// Throwing here stops the exit. The exception then unwinds out of the looper into the
			// test's try block.
			throw new SecurityException("exit");
		}
	}

	@Test
	public void theScreenShowsItsAzanAndTheDayPlaysAndEndsTheProcess() {
		Act act = start(2);
		// Child 0 of the content frame is the activity's root view, whose background is checked.
		View content = ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
		assertNotNull(content.getBackground());
		List<TextView> views = texts(content, new ArrayList<>());
		// There are two leading views, the second being the chosen azan's label and time. Then
		// come six time-and-label pairs, with midnight last at 12 and 13.
		assertEquals(2 + 6 * 2, views.size());
		assertEquals(Utils.convertToFa("اذان ظهر\n" + PrayersTime.getZohrAzan()), views.get(1).getText().toString());
		assertEquals(Utils.convertToFa(PrayersTime.getMidnight()), views.get(12).getText().toString());
		assertEquals("نیمه شب شرعی", views.get(13).getText().toString());
		for (TextView view : views) {
			// (?s) lets the dot cross the newline in two-line texts, so any ASCII digit anywhere
			// fails the assertion.
			assertFalse(view.getText().toString(), view.getText().toString().matches("(?s).*[0-9].*"));
			assertEquals(Utils.myFont, view.getTypeface());
		}
		assertTrue(act.mp.isPlaying());
		// Playback raises the music volume from 3 to 7.
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		NoExit noExit = new NoExit();
		System.setSecurityManager(noExit);
		try {
			// Advancing 61 s passes the 60 s duration, so completion runs. Act then restores the
			// volume and calls exit, which NoExit catches.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		} finally {
			System.setSecurityManager(null);
		}
		// Status 0 shows that the exit was attempted and that it asked for a normal end.
		assertEquals(Integer.valueOf(0), noExit.status);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void itPlaysTheChosenRecordingElseTheBundledOne() {
		PrayersTime.setMoazen(app, "/sdcard/moazen.mp3");
		// With a moazen file set, Act hands that path to the player as its data source.
		assertEquals(DataSource.toDataSource("/sdcard/moazen.mp3"), shadowOf(start(1).mp).getDataSource());

		// Preparing that path now throws IOException, so Act must fall back to a different source
		// and still play.
		ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/moazen.mp3"), new IOException());
		Act act = start(1);
		assertTrue(act.mp.isPlaying());
		assertNotEquals(DataSource.toDataSource("/sdcard/moazen.mp3"), shadowOf(act.mp).getDataSource());
	}

	@Test
	public void aCallKeepsTheAzanSilent() {
		PrayersTime.isCall();
		PrayersTime.initPhoneState(app);
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The shadow reports a ringing call, and the listener registered by initPhoneState sees
		// it.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		// bgId 3 opens the screen for maghreb. Act must not start playback while the call state is
		// ringing.
		Act act = Robolectric.buildActivity(Act.class, new Intent().putExtra("bgId", 3)).setup().get();
		assertFalse(act.mp.isPlaying());
		NoExit noExit = new NoExit();
		System.setSecurityManager(noExit);
		try {
			// Back also reaches the exit path, which NoExit catches. The volume must still be the
			// baseline because playback never raised it.
			act.onBackPressed();
		} finally {
			System.setSecurityManager(null);
		}
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// Once the call state is idle, isCall reports false again.
		assertFalse(PrayersTime.isCall());
	}
}
