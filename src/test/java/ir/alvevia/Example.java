/*
 * Runs the app's Java side the way the Unity app would drive it, and prints each result. The run
 * computes the day's times for a place and the next alarm. It then fires the azan alarm and opens
 * the screen it starts, shows a news popup from a row it inserts, downloads a file from a local
 * server, and plays that file with Player. Every step shares one Robolectric activity as its
 * context, and the main looper is drained after each asynchronous step so that its posted work
 * runs.
 */
package ir.alvevia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the Unity app's part, as the README's start command: mvn -q test -Dtest=Example
 * [-Dplace=lat,lng]. It asserts nothing; it prints what the Unity app would see.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	static void show(String what, Activity screen) {
		// Each view's text is put on one line, with its newlines turned into spaces and a bar
		// between views.
		StringBuilder shown = new StringBuilder(what + ":");
		for (TextView view : ActTest.texts(screen.findViewById(android.R.id.content), new ArrayList<>()))
			shown.append(" | ").append(view.getText().toString().replace('\n', ' '));
		System.out.println(shown);
	}

	@Test
	public void run() throws Exception {
		// Robolectric's MediaPlayer plays what it is given, as a phone would.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// -Dplace overrides this default. Without a comma the split gives one part, and reading
		// place[1] then throws.
		String[] place = System.getProperty("place", "35.6892,51.3890").split(",");
		PrayersTime.init(activity, Double.parseDouble(place[0]), Double.parseDouble(place[1]));
		System.out.println("sobh " + PrayersTime.getSobhAzan() + ", toloo " + PrayersTime.getToloo() + ", zohr "
				+ PrayersTime.getZohrAzan() + ", asr " + PrayersTime.getAsrAzan() + ", ghoroob "
				+ PrayersTime.getGhoroob() + ", maghreb " + PrayersTime.getMaghrebAzan() + ", esha "
				+ PrayersTime.getEshaAzan() + ", midnight " + PrayersTime.getMidnight());
		// alarm[0] is the number of seconds to wait and alarm[1] is the screen's bgId.
		int[] alarm = PrayTimeReceiver.getSanyeAlarm(activity);
		System.out.println("next azan " + alarm[1] + " in " + alarm[0] + " s");

		// All three flags are on, so whichever azan test time 2 selects is enabled.
		PrayersTime.setAzanConfig(activity, true, true, true);
		// The file does not exist until the download below. If preparing it fails, Act falls back
		// to a different source, as ActTest shows.
		PrayersTime.setMoazen(activity, Download.DIR_SDCARD + "/Game/azan.mp3");

		// This queues an alarm a few seconds ahead, which is fired at once instead of waited for.
		PrayTimeReceiver.setTestTime(activity, 2);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		// The receiver only asks for the activity to start. Robolectric records the intent, and
		// the activity is built from it here.
		Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
		Act act = Robolectric.buildActivity(Act.class, opened).setup().get();
		show("azan screen", act);
		System.out.println("azan plays: " + act.mp.isPlaying());

		File news = new File(Utils.DIR_DATA + "/database/m.sqlite");
		news.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(news, null);
		// IF NOT EXISTS lets the run go ahead where the table is already there. The insert then
		// adds another row with id 1.
		db.execSQL("CREATE TABLE IF NOT EXISTS news (id INTEGER, title TEXT, content TEXT, image TEXT, date TEXT, link TEXT, visit TEXT)");
		db.execSQL("INSERT INTO news VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[] { 1, "Azan times 1405",
				"TAG:times:Open:Times for 30 cities", "", "1405/09/24", "<a href=\"https://example.org\">More</a>", "0" });
		db.close();
		show("news popup", Robolectric.buildActivity(ActNotif.class, new Intent().putExtra("id", 1)).setup().get());

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The body is 4096 zero bytes, and its content does not matter to the player.
		byte[] file = new byte[4096];
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, file.length);
			exchange.getResponseBody().write(file);
			exchange.close();
		});
		server.start();
		Download.download(activity, "http://127.0.0.1:" + server.getAddress().getPort() + "/azan.mp3", "/Game/", "azan.mp3");
		// The run blocks here for up to 10 s for the download's future.
		Download.df.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		server.stop(0);

		// The folder and name are those the download wrote to.
		Player.load(activity, Download.DIR_SDCARD + "/Game/", "azan.mp3");
		Player.start();
		System.out.println("player plays: " + Player.isPlaying() + ", duration " + Player.getDuration() + " ms");
	}
}
