/*
 * Loads, starts and stops a file with the static Player, and reads its state and duration. The
 * test also checks that load reports false when the source fails to prepare.
 */
package ir.alvevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	@Test
	public void thePlayerLoadsStartsAndStopsAFile() {
		// Every source reports 3000 ms, which getDuration must return.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(Player.load(activity, "/sdcard/Game/", "azan.mp3"));
		assertTrue(Player.start());
		assertTrue(Player.isPlaying());
		assertEquals(3000, Player.getDuration());
		assertTrue(Player.stop());
		assertFalse(Player.isPlaying());

		// The failing source is keyed by context and Uri, so it matches only if Player sets its
		// data source that way.
		ShadowMediaPlayer.addException(DataSource.toDataSource(activity, Uri.parse("/sdcard/Game/bad.mp3")), new IOException());
		assertFalse(Player.load(activity, "/sdcard/Game/", "bad.mp3"));
	}
}
