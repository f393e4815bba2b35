/*
 * Base for the Robolectric tests that run the app against generated Graph data. data() builds one
 * friend, album and photo per index plus a profile album. launchSignedIn starts a returning user
 * and waits until the photo requests are done and a photo is titled. close() tears the run down
 * after each test. menu(), shownPhotoId() and unseen() read the app's menu, the bar title and the
 * photo database.
 */
package com.jalsario.fbphotos;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.jalsario.fbphotos.db.DBA_Pics;

import android.database.Cursor;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs the app from its start on a data set of the Graph stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {

	static final long DAY_MS = 24L * 60 * 60 * 1000;

	/**
	 * Set by each test or by launchSignedIn; close() skips it while it is still null.
	 */
	protected AppRun run;

	/**
	 * One friend per photo, each with a normal album holding that photo, photo i (id 5000 + i,
	 * owner "Owner 500i") made i days and an hour ago; friend 0 also has a profile album.
	 */
	static JSONObject data(int photos) throws Exception {
		JSONObject data = new JSONObject().put("token", "test-token");
		JSONArray friends = new JSONArray(), albums = new JSONArray(), pics = new JSONArray();
		for (int i = 0; i < photos; i++) {
			friends.put(new JSONObject().put("id", "" + (1000 + i)).put("name", "Friend " + i));
			albums.put(new JSONObject().put("id", "" + (2000 + i)).put("owner", "" + (1000 + i)).put("type", "normal"));
			// Photo i is i days plus one hour old. With 3 photos the ages are 1 h, 1 day 1 h and 2
			// days 1 h, and photo 5007 is one hour past a week.
			pics.put(photo(5000 + i, "" + (2000 + i), i * DAY_MS + DAY_MS / 24));
		}
		albums.put(new JSONObject().put("id", "2999").put("owner", "1000").put("type", "profile"));
		// Age 0 makes photo 5999 the newest of all.
		pics.put(photo(5999, "2999", 0));
		data.put("friends", friends).put("albums", albums).put("photos", pics);
		return data;
	}

	static JSONObject photo(long id, String album, long ageMs) throws Exception {
		SimpleDateFormat graphTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		// Each photo's owner id equals the photo's own id, so a title of "Owner 5003" names photo
		// 5003. Z writes the zone offset, so the time is exact whatever the default zone.
		return new JSONObject().put("id", "" + id).put("album", album).put("source", "lake.png")
				.put("created_time", graphTime.format(new Date(System.currentTimeMillis() - ageMs)))
				.put("from", new JSONObject().put("id", "" + id).put("name", "Owner " + id));
	}

	/** Launches as a returning user (tour seen, token cached) and waits for the photos. */
	void launchSignedIn(JSONObject data) throws Exception {
		// UTC as the default zone means dates formatted later by the app and by the tests use the
		// same zone.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		run = new AppRun(data, new File("stubs/sample"));
		run.signedIn();
		run.launch();
		// Waits for both the allPhotoReqsDone flag and a bar title starting with "Owner". The wait
		// gives up after 30 s without failing here.
		run.waitUntil(() -> run.prefs().getBoolean("allPhotoReqsDone", false) && run.bar().getTitle().toString().startsWith("Owner"));
	}

	@After
	public void close() {
		if (run != null) {
			run.close();
		}
	}

	/** The menu that the app puts in the bar now. */
	Menu menu() {
		// A fresh MenuBuilder filled by onCreateOptionsMenu reflects the activity's current state,
		// not the menu object already in the bar.
		Menu menu = new MenuBuilder(run.activity);
		run.activity.onCreateOptionsMenu(menu);
		return menu;
	}

	long shownPhotoId() {
		// Strips the "Owner " prefix; a title such as FBphotos on a background page makes
		// parseLong throw NumberFormatException.
		return Long.parseLong(run.bar().getTitle().toString().substring("Owner ".length()));
	}

	/** The ids of the cached photos with status 0, newest first. */
	static List<Long> unseen(int limit) {
		// Opens a DBA_Pics of its own on the application, separate from the activity's. The limit
		// is one of LoginScreen's PICS_ constants.
		DBA_Pics dba = (DBA_Pics) new DBA_Pics(RuntimeEnvironment.getApplication()).openToRead();
		List<Long> ids = new ArrayList<Long>();
		Cursor cursor = dba.queryAll(limit);
		// Column 0 of the cursor from queryAll is read as the photo id.
		while (cursor.moveToNext()) {
			ids.add(cursor.getLong(0));
		}
		cursor.close();
		return ids;
	}
}
