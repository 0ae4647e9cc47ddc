/*
 * Shows a full-screen panel over the lock screen listing six label and time pairs taken from
 * PrayersTime, with the entry picked by the bgId extra enlarged near the top. Unless
 * PrayersTime.isCall() is true, it plays an audio recording. The recording is the file named in
 * the "moazen" preference, or the bundled parhizgar.mp3 asset if that file fails, and the music
 * stream is raised to at least half volume. onPause stops playback and onResume starts it again
 * from the beginning with a fresh MediaPlayer. When playback completes or Back is pressed, Finish
 * clears the window flags, releases the player, restores the saved volume and ends the process.
 */
package ir.alvevia;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class Act extends Activity {
	/**
	 * The player shared by onCreate, onResume, onPause and Finish. Each PlayAzan call releases the
	 * current instance and replaces it, so no listener or state carries over from an earlier
	 * playback.
	 */
	MediaPlayer mp = new MediaPlayer();
	/**
	 * Music-stream level saved by changeVolume before it raises the volume; -1 means nothing was
	 * saved, which Finish checks before restoring.
	 */
	int lastVolume = -1;
	protected PowerManager.WakeLock mWakeLock;
	int bgId;
	int width,height;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets the window appear above the lock screen and dismiss a non-secure keyguard; Finish
		// clears the same two flags.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		Bundle extras = getIntent().getExtras();
		// Defaults to 1 when the extra is absent.
		bgId=extras.getInt("bgId",1);
		 Display display = getWindowManager().getDefaultDisplay(); 
		 width = display.getWidth()*80/100;  
		 height = display.getHeight()*80/100;
		// init runs first, before the getters below fill azanTime.
		PrayersTime.init(this);
		
		// Column 0 holds the label and column 1 the time. Every row feeds the list at the bottom,
		// and one row chosen by bgId also feeds the large text.
		String[][] azanTime=new String[6][2];
		azanTime[0][0]="اذان صبح";
		azanTime[0][1]=PrayersTime.getSobhAzan();
		azanTime[1][0]="طلوع آفتاب";
		azanTime[1][1]=PrayersTime.getToloo();
		azanTime[2][0]="اذان ظهر";
		azanTime[2][1]=PrayersTime.getZohrAzan();
		azanTime[3][0]="غروب آفتاب";
		azanTime[3][1]=PrayersTime.getGhoroob();
		azanTime[4][0]="اذان مغرب";
		azanTime[4][1]=PrayersTime.getMaghrebAzan();
		azanTime[5][0]="نیمه شب شرعی";
		azanTime[5][1]=PrayersTime.getMidnight();
		// Runs before any TextView below takes Utils.myFont as its typeface.
		Utils.setFont(this, "B Yekan.ttf");
		
		LinearLayout parent = new LinearLayout(this);
		parent.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		parent.setOrientation(LinearLayout.HORIZONTAL);
		parent.setBackgroundDrawable(getDrawableFromAsset("azan_bg.jpg"));
		
		RelativeLayout mehrabRl = new RelativeLayout(this);
		LayoutParams param=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		param.setMargins(pxFromDp(20), pxFromDp(50), pxFromDp(20), pxFromDp(50));
		mehrabRl.setLayoutParams(param);
		mehrabRl.setBackgroundDrawable(getDrawableFromAsset("mehrab.png"));

		TextView dayTxt = new TextView(this);
		dayTxt.setText(getNameofDay());
		dayTxt.setTextSize(25);
		// An explicit id lets azanTxtparam place azanTxt BELOW this view, because RelativeLayout
		// rules refer to siblings only by id.
		dayTxt.setId(1 << 16);
		dayTxt.setTypeface(Utils.myFont);
		RelativeLayout.LayoutParams dayTxtparam=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		dayTxtparam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		dayTxtparam .setMargins(0, pxFromDp(100), 0, 0);
		
		TextView azanTxt = new TextView(this);
		azanTxt.setTextSize(30);
		azanTxt.setTypeface(Utils.myFont);
		azanTxt.setGravity(Gravity.CENTER_HORIZONTAL);
		// bgId 1, 2 and 3 map to rows 0, 2 and 4, and any other value leaves azanTxt without text.
		// For example, bgId 2 shows row 2's label and time on two lines.
		switch (bgId) {
		case 1:
			azanTxt.setText(Utils.convertToFa(azanTime[0][0]+"\n"+azanTime[0][1]));
			break;
		case 2:
			azanTxt.setText(Utils.convertToFa(azanTime[2][0]+"\n"+azanTime[2][1]));
			break;
		case 3:
			azanTxt.setText(Utils.convertToFa(azanTime[4][0]+"\n"+azanTime[4][1]));
			break;
		}
		RelativeLayout.LayoutParams azanTxtparam=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		azanTxtparam.addRule(RelativeLayout.BELOW, dayTxt.getId());
		azanTxtparam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		azanTxtparam.setMargins(0, pxFromDp(13), 0, 0);
		mehrabRl.addView(dayTxt,dayTxtparam);
		mehrabRl.addView(azanTxt,azanTxtparam);
		LinearLayout ll_list=new LinearLayout(this);
		ll_list.setOrientation(LinearLayout.VERTICAL);
		ll_list.setGravity(Gravity.CENTER_HORIZONTAL);
		ll_list.setPadding(pxFromDp(60), 0, pxFromDp(60), pxFromDp(10));
		RelativeLayout.LayoutParams ll_listparam =new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The list is anchored to the bottom of the background while the day name and chosen entry
		// stack from the top.
		ll_listparam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mehrabRl.addView(ll_list,ll_listparam);
		for (int i = 0; i < azanTime.length; i++) {
			LinearLayout l=getList(azanTime[i][0], azanTime[i][1]);
			ll_list.addView(l);
		}
		parent.addView(mehrabRl);
		// Keeps the display from timing out while this view is shown, including during playback.
		parent.setKeepScreenOn(true);

		setContentView(parent);


		// When isCall() is true, audio and the volume change are both skipped, so lastVolume stays
		// -1 and Finish leaves the volume alone.
		if (!PrayersTime.isCall()) {
			// fall back to the bundled recording if the chosen file can't be played
			String path=getSharedPreferences("Set_prefs", 0).getString("moazen", "");
			try {
				PlayAzan(path);
			} catch (IOException e) {
				try {PlayAzan();} catch (IOException e1) {e1.printStackTrace();}
			}
			changeVolume();
		}

	}
	/**
	 * Builds one semi-transparent row with the time first and the label second. Both children wrap
	 * their content and split leftover width by weight 1.0 to 0.5, so the time gets two thirds of
	 * the spare space.
	 */
	LinearLayout getList(String name, String time) {
		LinearLayout list = new LinearLayout(this);
		list.setBackgroundColor(0x6aFFFFFF);
		list.setPadding(pxFromDp(7), pxFromDp(3), pxFromDp(7), pxFromDp(3));
		list.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams param=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		param.setMargins(pxFromDp(1), pxFromDp(1), pxFromDp(1), pxFromDp(1));
		list.setLayoutParams(param);
		TextView nameTxt = new TextView(this);
		nameTxt.setTypeface(Utils.myFont);
		nameTxt.setText(name);
		nameTxt.setTextSize(17);
		LinearLayout.LayoutParams nameTxtparam=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		nameTxtparam.weight=0.5f;

		TextView timeTxt = new TextView(this);
		timeTxt.setText(Utils.convertToFa(time));
		timeTxt.setTextSize(17);
		timeTxt.setTypeface(Utils.myFont);
		LinearLayout.LayoutParams timeTxtparam=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		timeTxtparam.weight=1.0f;	
		list.addView(timeTxt,timeTxtparam);
		list.addView(nameTxt,nameTxtparam);
		return list;
	}
	/**
	 * Uses the system display density and truncates. At density 1.5, 20 dp gives 30 px and 7 dp
	 * gives 10 px, because 10.5 is cut down.
	 */
	public int pxFromDp(int dp) {
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}

	/**
	 * Throws IOException if the path can't be set or prepared, which onCreate and onResume catch
	 * to fall back to the asset. prepare is synchronous, so start only runs once the file is
	 * ready.
	 */
	void PlayAzan(String path) throws IOException {
		mp.release();
		mp = new MediaPlayer();
		mp.setDataSource(path);
		mp.prepare();
		mp.start();
		// Once the recording plays to the end, the screen is closed through Finish.
		mp.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				Finish();

			}
		});
	}

	/**
	 * openFd gives a descriptor into the APK, and the start offset and length select just this
	 * asset's bytes.
	 */
	void PlayAzan() throws IOException {
		AssetFileDescriptor descriptor = getAssets().openFd("parhizgar.mp3");
		mp.release();
		mp = new MediaPlayer();
		mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
		// Closing is allowed here because MediaPlayer no longer needs the descriptor once
		// setDataSource has returned.
		descriptor.close();
		mp.prepare();
		mp.start();
		mp.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				Finish();

			}
		});
	}
	/**
	 * Raises the level only when it is below half the maximum, using integer division. With max 15
	 * the target is 7, so level 4 becomes 7 while level 9 stays. The level read before any change
	 * is kept in lastVolume for Finish.
	 */
	void changeVolume(){
		AudioManager audioManager =(AudioManager) getSystemService(Activity.AUDIO_SERVICE);
		int max=audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		lastVolume=audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (max/2>lastVolume) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max/2,AudioManager.FLAG_SHOW_UI);
		}
	}
	String getNameofDay(){
		Calendar calendar = Calendar.getInstance();
		String ar[]={"یک شنبه","دوشنبه","سه شنبه","چهارشنبه","پنج شنبه","جمعه","شنبه"};
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives Sunday ar[0]
		// and Saturday ar[6].
		return ar[calendar.get(Calendar.DAY_OF_WEEK)-1];

	}
	/**
	 * A failed open is only logged, and errors while closing are ignored.
	 */
	private Drawable getDrawableFromAsset(String name){
		InputStream ims = null;
		try {
			ims = getAssets().open(name);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Drawable d = Drawable.createFromStream(ims, null);
		try{ims.close();}catch(Exception e){}
		return d;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// super.onBackPressed finishes the activity, and Finish then restores the window flags and
		// volume and exits the process.
		Finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		// onResume also runs right after onCreate, so playback is restarted here on every resume
		// unless isCall() holds, as in onCreate. stop() errors are ignored because mp may already
		// be stopped or released.
		if (PrayersTime.isCall()) return;
		try{mp.stop();}catch(Exception e){}
		String path=getSharedPreferences("Set_prefs", 0).getString("moazen", "");
		try {
			PlayAzan(path);
		} catch (IOException e) {
			try {PlayAzan();} catch (IOException e1) {e1.printStackTrace();}
		}

	}
	@Override
	public void onPause(){
		super.onPause();
		// A stopped MediaPlayer cannot start again without prepare, which is why onResume builds a
		// new player through PlayAzan.
		try{mp.stop();}catch(Exception e){}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	/**
	 * Undoes what onCreate and changeVolume set, then ends the process with System.exit(0). Every
	 * step after the flags is in one try, so if stop or release throws, the volume is not restored
	 * and the process keeps running.
	 */
	void Finish(){
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		try {
			mp.stop();
			mp.release();
			AudioManager audioManager =(AudioManager) getSystemService(Activity.AUDIO_SERVICE);
			// lastVolume is set only by changeVolume. If that never ran, the volume is left as it is.
			if (lastVolume >= 0)
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, lastVolume,AudioManager.FLAG_SHOW_UI);

			System.exit(0);
		} catch (Exception e) {
		}
	}

}
