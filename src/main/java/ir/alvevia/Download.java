/*
 * Downloads one file from a URL on a background task into a temp folder under external storage,
 * copies it to the final folder and reports the outcome to Unity. download() stores the activity,
 * URL and paths in static fields and calls startDownload(), which creates the temp folder, resets
 * the error counter and runs a DownloadFile task. The task streams the bytes and posts percent
 * progress as DownloadProgress messages. onPostExecute then either deletes the partial file and
 * sends DownloadFaild, or copies the file and sends DownloadSuccess. All state is static, so a new
 * download() before completion changes the paths onPostExecute reads.
 */
package ir.alvevia;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public  class Download {

	public Download() {
	}

	private static Activity activity;
	private static String URL;
	private static String finalPath;
	private static String fileName;
	private static String tempPath;
	static DownloadFile df;
	public static final String DIR_SDCARD = Environment.getExternalStorageDirectory()
			.getAbsolutePath();
	static int notificationID = 313;
	int index;
	public int mapType = 0;

	public static void download(Activity myActivity, String myURL,
			String myFinalPath, String myFileName) {
		activity = myActivity;
		URL = myURL;
		finalPath = myFinalPath;
		// With finalPath "/App" and fileName "a.mp3", the task writes to DIR_SDCARD +
		// "/App/temp/a.mp3".
		tempPath = finalPath + "/temp/";
		Log.i("jdoe", "URL->" + URL);
		fileName = myFileName;
		startDownload();

	}

	public static void startDownload() {

		// mkdirs also creates missing parents; FileOutputStream in the task cannot open the file
		// if the folder is missing.
		File f = new File(DIR_SDCARD + tempPath);
		if (!f.exists()) {
			f.mkdirs();
		}
		Log.i("Unity", DIR_SDCARD + tempPath + fileName);
		// errors of an earlier download must not fail this one
		errorCount = 0;
		df = new DownloadFile();
		df.execute(URL, DIR_SDCARD + tempPath + fileName);
	}

	/**
	 * Copies a single file, or a folder recursively, in 1024-byte chunks; an existing target file
	 * is overwritten because FileOutputStream truncates it.
	 */
	private static void copyDirectory(File sourceLocation, File targetLocation)
			throws IOException {
		if (sourceLocation.isDirectory()) {
			if (!targetLocation.exists()) {
				targetLocation.mkdir();
			}

			String[] children = sourceLocation.list();
			for (int i = 0; i < children.length; i++) {

				copyDirectory(new File(sourceLocation, children[i]),
						new File(targetLocation, children[i]));
			}
		} else {

			try (InputStream in = new FileInputStream(sourceLocation);
					OutputStream out = new FileOutputStream(targetLocation)) {

				// Copy the bits from input stream to output stream
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			}
		}
	}

	/**
	 * Counts failed task runs; onPostExecute treats any value above zero as failure.
	 */
	static int errorCount = 0;

	static class DownloadFile extends AsyncTask<String, Integer, String> {

		private DownloadFile() {
		}

		@Override
		protected String doInBackground(String... sUrl) {

			File tempFile = new File(sUrl[1]);
			boolean exist = tempFile.exists();
			try {

				// An existing temp file is taken as already downloaded: nothing is fetched and
				// onPostExecute goes straight to the copy.
				if (!exist) {
					URL url = new URL(sUrl[0]);
					URLConnection connection = url.openConnection();
					connection.connect();
					// this will be useful so that you can show a typical 0-100%
					// progress bar
					int fileLength = connection.getContentLength();

					// download the file
					InputStream input = new BufferedInputStream(
							connection.getInputStream());

					OutputStream output = new FileOutputStream(tempFile);

					byte data[] = new byte[1024];
					long total = 0;
					int count;
					while ((count = input.read(data)) != -1) {
						total += count;
						// publishing the progress....
						if (fileLength > 0)
							publishProgress((int) (total * 100 / fileLength));
						output.write(data, 0, count);

					}
					output.flush();
					output.close();
					input.close();
				}
			} catch (Exception e) {
				Log.e("download error :", e.getMessage());
				errorCount++;
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			final Integer percent = progress[0];

			// The percent is captured in a final local so the runnable can send it to Unity on the
			// UI thread.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					UnityPlayer.UnitySendMessage("Java Message",
							"DownloadProgress", percent.toString());
				}
			});
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// doInBackground always returns null, so errorCount is the only signal of success or
			// failure here.
			if (errorCount > 0) {
				File f = new File(DIR_SDCARD + tempPath + fileName);
				if (f.exists())
					f.delete();
				UnityPlayer.UnitySendMessage("Java Message", "DownloadState",
						"DownloadFaild");
			} else {
				try {
					copyDirectory(
							new File(DIR_SDCARD + tempPath + fileName),
							new File(DIR_SDCARD + finalPath + fileName));
					UnityPlayer.UnitySendMessage("Java Message", "DownloadState",
							"DownloadSuccess");
				} catch (IOException e) {
					e.printStackTrace();
					UnityPlayer.UnitySendMessage("Java Message", "DownloadState",
							"DownloadFaild");
				}
			}
		}
	}

}
