/*
 * Shows one stored news record, chosen by the "id" extra, as a scrollable popup. onCreate first
 * configures the Universal Image Loader, then calls readDb, which reads the row and marks it
 * visited. It then builds a panel with a title, a date, a divider, an optional remote image, the
 * content text, a button and an optional HTML link. Content starting with the TAG value is split
 * by removeTag into a message, a button label and the shown text. In that case the button is
 * visible and sends the message to the Unity scene before closing the activity. stripUnderlines
 * swaps each link span in a TextView for a URLSpanNoUnderline.
 */
package ir.alvevia;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;

public class ActNotif extends Activity {
	/**
	 * Filled by readDb from the news row, and they stay null if no row matches. removeTag may
	 * replace content.
	 */
	String  title, content, image, link, date;
	int id;
	SQLiteDatabase database;
	String DIR_SDCARD = Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * Prefix that marks tagged content; onCreate tests it with content.startsWith, and removeTag
	 * treats it as the first colon field.
	 */
	private String TAG="TAG";
	/**
	 * message is the payload for the Unity call. btnText is the button label, which removeTag
	 * replaces for tagged content.
	 */
	private String message,btnText="کلیک کنید";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// This local id shadows the field, and readDb stores it in this.id only when a row is
		// found.
		int id = extras.getInt("id");
		// ImageLoader.getInstance must be initialised before displayImage below uses it.
		initImageLoader(this);
		readDb(id);
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth() * 80 / 100;
		int height = display.getHeight() * 80 / 100;
		LinearLayout parent = new LinearLayout(this);
		parent.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		parent.setOrientation(LinearLayout.HORIZONTAL);
		ScrollView sv = new ScrollView(this);

		LinearLayout ll = new LinearLayout(this);
		// ll and ll2 are both sized to 80% of the display width and height computed above.
		ll.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setPadding(0, dpToPx(20), 0, dpToPx(20));
		try {
			InputStream ims = getAssets().open("pupup.png");
			Drawable d = Drawable.createFromStream(ims, null);
			ll.setBackgroundDrawable(d);
			ims.close();
		} catch (IOException ex) {
			// Without the popup background asset, setContentView is never reached and the activity
			// shows no content.
			return;
		}
		LinearLayout ll2 = new LinearLayout(this);
		ll2.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		ll2.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout rl = new RelativeLayout(this);
		rl.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The title is pinned to the top right and the date to the left of the same
		// RelativeLayout, so they share one header line.
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.setMargins(5, 0, dpToPx(15), 5);
		TextView tvTitle = new TextView(this);
		tvTitle.setText(Utils.convertToFa(title));
		tvTitle.setTextSize(18);
		tvTitle.setTextColor(Color.parseColor("#000000"));
		tvTitle.setId(1 << 12);
		tvTitle.setTypeface(Utils.myFont);
		rl.addView(tvTitle, lp);

		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp1.setMargins(dpToPx(15), 0, 5, 5);
		TextView tvDate = new TextView(this);
		tvDate.setText(Utils.convertToFa(date));
		tvDate.setTextSize(18);
		tvDate.setTypeface(Utils.myFont);
		tvDate.setTextColor(Color.parseColor("#000000"));
		rl.addView(tvDate, lp1);

		LinearLayout ll3 = new LinearLayout(this);
		ll3.setLayoutParams( new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		ll3.setOrientation(LinearLayout.VERTICAL);
		ll3.setGravity(Gravity.CENTER_HORIZONTAL);

		// A 2 dp grey bar as wide as the panel forms the divider under the header.
		LinearLayout.LayoutParams lineParam=new LinearLayout.LayoutParams(width,  dpToPx(2));
		lineParam.setMargins(dpToPx(14), dpToPx(4), dpToPx(16), dpToPx(8));
		LinearLayout line=new LinearLayout(this);
		line.setLayoutParams(lineParam);
		line.setBackgroundColor(Color.parseColor("#777777"));
		line.setOrientation(LinearLayout.VERTICAL);
		ll3.addView(line);
		ll3.requestLayout();
		// set img view
		ImageView iv = new ImageView(this);
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// An empty image string skips loading, and iv is still added without a bitmap.
		if (!image.equals("")) {
			// Clears the view before loading, caches the file on disk and scales exactly to the
			// view. It also decodes at RGB_565 (2 bytes per pixel), applies EXIF orientation and
			// fades the bitmap in over 300 ms.
			DisplayImageOptions options = new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
					.cacheOnDisk(true)
					.imageScaleType(ImageScaleType.EXACTLY)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.considerExifParams(true)
					.displayer(new FadeInBitmapDisplayer(300)).build();
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage(image, iv, options, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {

				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					String message = null;
					// IO_ERROR, NETWORK_DENIED and UNKNOWN share one message, while decoding and
					// out-of-memory failures each have their own. The result is shown as a short
					// toast.
					switch (failReason.getType()) {
					case IO_ERROR:
						message = "خطا در اتصال به اینترنت";
						break;
					case DECODING_ERROR:
						message = "Image can't be decoded";
						break;
					case NETWORK_DENIED:
						message = "خطا در اتصال به اینترنت";
						break;
					case OUT_OF_MEMORY:
						message = "خطا حافظه دستگاه پر است";
						break;
					case UNKNOWN:
						message = "خطا در اتصال به اینترنت";
						break;
					}
					Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {}
			});
		}

		ll3.addView(iv, lp3);
		LinearLayout.LayoutParams btnParam=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		Button btn=new Button(this);
		// INVISIBLE still reserves the button's space in the layout, unlike GONE.
		btn.setVisibility(View.INVISIBLE);
		// Matches content that begins with the TAG field's value. removeTag must run before
		// btnText and content are used for the button and text below.
		if (content.startsWith(TAG)) {		
		btn.setVisibility(View.VISIBLE);
		removeTag(content);
		}
		// Read here, after removeTag may have replaced it.
		btn.setText(btnText);
		btn.setTextSize(18);
		btn.setPadding(dpToPx(20), dpToPx(10), dpToPx(20), dpToPx(13));
		btn.setBackground(getDrawableFromAsset("btn.png"));
		btn.setLayoutParams(btnParam);
		btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// message is set only by removeTag. It is still null when the content was not
				// tagged.
				UnityPlayer.UnitySendMessage("Main Camera", "OpenUnityPage", message);
				finish();
			}
		});
		
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp2.setMargins(dpToPx(20), dpToPx(20), dpToPx(20), dpToPx(20));
		TextView tvcontent = new TextView(this);
		// For tagged content, only the text after the third colon remains in content at this
		// point.
		tvcontent.setText(Utils.convertToFa(content));
		stripUnderlines(tvcontent);
		tvcontent.setTextSize(18);
		tvcontent.setTypeface(Utils.myFont);
		tvcontent.setTextColor(Color.parseColor("#000000"));
		ll3.addView(tvcontent, lp2);
		ll3.addView(btn,btnParam);
		// link is treated as HTML. Html.fromHtml turns anchor tags into URLSpans, stripUnderlines
		// replaces them, and LinkMovementMethod makes them respond to taps.
		if (!link.equals("")) {
			TextView tvLink = new TextView(this);
			tvLink.setText(Html.fromHtml(link));
			stripUnderlines(tvLink);
			tvLink.setMovementMethod(LinkMovementMethod.getInstance());
			tvLink.setTypeface(Utils.myFont);
			tvLink.setTextSize(18);
			// A multiplier of 2.0 doubles each line's height.
			tvLink.setLineSpacing(0.0f, 2.0f);
			tvLink.setPadding(0, 0, 8, 0);
			ll3.addView(tvLink, lp2);
		}
		ll2.addView(rl);
		ll2.addView(ll3);
		sv.addView(ll2);
		ll.addView(sv);
		parent.addView(ll);
		setContentView(parent);
	}

	// tagged content has the form TAG:message:buttonText:content
	private void removeTag(String text){
		// Needs at least four colon-separated fields. The content keeps any further colons:
		// "TAG:m:b:x:y" gives content "x:y".
		String separated[] = text.split(":", 4);
		// separated[0] holds the tag itself and is dropped. The other three fields overwrite
		// message, btnText and content in place.
		message=separated[1];
		btnText=separated[2];
		content=separated[3];
		}
	
	/**
	 * Opens the database read-write and copies the news row with this id into the fields. If
	 * several rows matched, the loop keeps the last one's values. The visit column is then set to
	 * '1' even when no row matched. The id is an int, so only digits are concatenated into both
	 * statements.
	 */
	private void readDb(int id) {
		database = SQLiteDatabase.openDatabase(Utils.DIR_DATA+"/database/m.sqlite", null, SQLiteDatabase.OPEN_READWRITE);
		Cursor c = database.rawQuery("SELECT title,content,image,date,link" + " FROM news" + " where id = " + id, null);
		if (c != null) {
			if (c.getCount() > 0) {
				Log.d("notifdb", "c->" + c.getCount());
				while (c.moveToNext()) {
					title = c.getString(0);
					content = c.getString(1);
					image = c.getString(2);
					date = c.getString(3);
					link = c.getString(4);
					this.id = id;
				}
			}
			c.close();
		}
		database.execSQL("UPDATE news set visit='1' WHERE id = " + id);
		database.close();
	}

	/**
	 * Sets up the shared ImageLoader singleton. Threads run at NORM_PRIORITY - 2 (5 - 2 = 3),
	 * memory holds one cached size per image, and disk files are named by an MD5 of the URI. The
	 * disk cap is 52,428,800 bytes, tasks run newest first so the latest request loads first, and
	 * debug logging is on.
	 */
	public static void initImageLoader(Context context) {
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
		config.threadPriority(Thread.NORM_PRIORITY - 2);
		config.denyCacheImageMultipleSizesInMemory();
		config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
		config.diskCacheSize(50 * 1024 * 1024); // 50 MiB
		config.tasksProcessingOrder(QueueProcessingType.LIFO);
		config.writeDebugLogs();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config.build());
	}

	/**
	 * Rounds to the nearest pixel, unlike Act.pxFromDp, which truncates. At density 1.5, 15 dp
	 * gives 22.5 + 0.5 = 23 px.
	 */
	public int dpToPx(int dps) {
		float scale = getBaseContext().getResources().getDisplayMetrics().density;
		return (int) (dps * scale + 0.5f);
	}
	/**
	 * Copies the text into a SpannableString, replaces each URLSpan with a URLSpanNoUnderline for
	 * the same URL over the same start and end, and sets the copy back. Text with no URLSpan is
	 * set back unchanged.
	 */
	private void stripUnderlines(TextView textView) {
		Spannable s = new SpannableString(textView.getText());
		URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);

		for (URLSpan span : spans) {
		    int start = s.getSpanStart(span);
		    int end = s.getSpanEnd(span);
		    s.removeSpan(span);
		    span = new URLSpanNoUnderline(span.getURL());
		    s.setSpan(span, start, end, 0);
		}
		textView.setText(s);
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
}
