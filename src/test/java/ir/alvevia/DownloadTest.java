/*
 * Runs Download.download against a local HTTP server and reads the Unity messages it prints. The
 * test checks the path of a whole body, the path of a connection cut mid-body, and the case where
 * a folder stands at the target path. Each call waits on the future Download.df and then drains
 * the main looper, because the final state message is posted there.
 */
package ir.alvevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Every message printed during the download is returned as one string, so the caller can
	 * search it for progress and state lines.
	 */
	String download(String url, String fileName) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			Download.download(activity, url, "/Game/", fileName);
			// A download that does not finish in 10 s makes get throw a TimeoutException, which
			// fails the test.
			Download.df.get(10, TimeUnit.SECONDS);
			// Callbacks posted to the main thread only run when the looper is idled.
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			System.setOut(stdout);
		}
		return out.toString();
	}

	@Test
	public void aDownloadEndsAtTheFinalPathOrFailsWithNoPartialFile() throws Exception {
		// Port 0 lets the OS pick a free port, which is read back below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean cut = exchange.getRequestURI().getPath().equals("/cut.mp3");
			// A cut body is sent in chunks and the connection dropped before its last chunk.
			exchange.sendResponseHeaders(200, cut ? 0 : 4);
			exchange.getResponseBody().write("azan".getBytes());
			exchange.getResponseBody().flush();
			if (cut)
				throw new IOException("cut");
			exchange.close();
		});
		server.start();
		String host = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			String messages = download(host + "/azan.mp3", "azan.mp3");
			assertTrue(messages, messages.contains("Java Message DownloadProgress 100"));
			assertTrue(messages, messages.contains("Java Message DownloadState DownloadSuccess"));
			// The file is written under DIR_SDCARD, with the folder joined directly to the file
			// name.
			assertEquals("azan", Files.readString(new File(Download.DIR_SDCARD + "/Game/azan.mp3").toPath()));

			messages = download(host + "/cut.mp3", "cut.mp3");
			assertTrue(messages, messages.contains("Java Message DownloadState DownloadFaild"));
			// After a failure, the temporary copy under temp is gone as well as the final file.
			assertFalse(new File(Download.DIR_SDCARD + "/Game//temp/cut.mp3").exists());
			assertFalse(new File(Download.DIR_SDCARD + "/Game/cut.mp3").exists());

			// a folder stands where the file is to go, so it can't be copied there
			new File(Download.DIR_SDCARD + "/Game/taken.mp3").mkdirs();
			messages = download(host + "/azan.mp3", "taken.mp3");
			// The body itself downloads, but the final step fails because of the folder standing
			// at the target path.
			assertTrue(messages, messages.contains("Java Message DownloadState DownloadFaild"));
		} finally {
			server.stop(0);
		}
	}
}
