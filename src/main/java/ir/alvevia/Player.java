/*
 * Wraps one static MediaPlayer so Unity can load a file, then start, query and stop it; load must
 * succeed before the other calls.
 */
package ir.alvevia;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;

public class Player {

	static MediaPlayer mp;

	public static boolean load(Activity act, String path, String fileName) {
		boolean b = false;
		try {
			mp = MediaPlayer.create(act,
					Uri.parse(path + fileName));
			b = mp != null;
		} catch (Exception e) {
		}
		return b;
	}

	public static boolean start() {

		mp.start();
		return true;
	}

	public static boolean isPlaying() {
		boolean b = false;

		try {
			b = mp.isPlaying();
		} catch (Exception e) {

		}

		return b;
	}

	/**
	 * stop also releases the player, so load is needed again before the next start.
	 */
	public static boolean stop() {
		boolean b = false;
		try {
			mp.stop();
			mp.release();
			b = true;
		} catch (Exception e) {

		}
		return b;

	}
	public static int getDuration(){
		return mp.getDuration();
	}

}
