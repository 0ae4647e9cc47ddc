/*
 * Stores one news row in the database file under DIR_DATA, then opens ActNotif for that row's id.
 * The test checks the texts shown in order, that the row's visit flag is set to "1", and that the
 * button sends a Unity message and closes the popup. Unity messages appear on standard output, so
 * the test captures System.out around the click.
 */
package ir.alvevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActNotifTest {

	@Test
	public void thePopupShowsTheNewsRowMarksItVisitedAndItsButtonOpensAUnityPage() {
		File file = new File(Utils.DIR_DATA + "/database/m.sqlite");
		// openOrCreateDatabase cannot create the parent folders itself.
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE news (id INTEGER, title TEXT, content TEXT, image TEXT, date TEXT, link TEXT, visit TEXT)");
		// The content field packs a tag, a Unity page, a button label and the body, separated by
		// colons. The page is page3 and the button label is Open.
		db.execSQL("INSERT INTO news VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[] { 7, "News 12", "TAG:page3:Open:Body",
				"", "1405/09/24", "<a href=\"https://example.org\">More</a>", "0" });
		db.close();

		ActNotif act = Robolectric.buildActivity(ActNotif.class, new Intent().putExtra("id", 7)).setup().get();
		List<TextView> views = ActTest.texts(act.findViewById(android.R.id.content), new ArrayList<>());
		List<String> texts = new ArrayList<>();
		for (TextView view : views)
			texts.add(view.getText().toString());
		// The texts come in view order: title, date, body, button, then the link's text. The
		// digits in the title and the date are converted and the others stay as they are.
		assertEquals(List.of("News ۱۲", "۱۴۰۵/۰۹/۲۴", "Body", "Open", "More"), texts);
		// Index 3 is the button because texts() walks the views in preorder and a Button is a
		// TextView.
		Button button = (Button) views.get(3);
		assertEquals(View.VISIBLE, button.getVisibility());

		// The file is reopened after the activity has run, so this reads what ActNotif wrote and
		// not a cached value.
		db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals("1", db.compileStatement("SELECT visit FROM news WHERE id = 7").simpleQueryForString());
		db.close();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			button.performClick();
		} finally {
			// Standard output is restored even if the click throws, so later tests still print.
			System.setOut(stdout);
		}
		// This is the gameObject, method and message joined by single spaces, as printed for
		// UnitySendMessage.
		assertEquals("Main Camera OpenUnityPage page3", out.toString().trim());
		// The click both sends the message and finishes the popup.
		assertTrue(act.isFinishing());
	}
}
