/*
 * Tests sign-in and the first fetch. It covers a cancelled and a completed login, and sign-in from
 * the cached token at launch. It checks which albums and photos the fetch keeps and how they are
 * titled, and recovery when the friend list fails. It also checks that a launch with the cache
 * already filled makes no Graph calls.
 */
package com.jalsario.fbphotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;

import com.facebook.Session;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SignInTest extends JobTest {

	@Test
	public void signIn() throws Exception {
		run = new AppRun(data(3), new File("stubs/sample"));
		// The tour flag is set but no token is cached, so the launch lands on the login page.
		run.prefs().edit().putBoolean("help_shown", true).commit();
		run.launch();

		run.login(null);
		assertFalse("a cancelled sign-in stays on the login page", Session.getActiveSession().isOpened());
		assertTrue(run.shown(R.id.login_page_con));
		assertFalse(run.shown(R.id.mButtons));

		// A relaunch clears the session left by the cancelled login before the real login.
		run.launch();
		run.login(run.token());
		assertTrue(Session.getActiveSession().isOpened());
		assertTrue(Session.getActiveSession().getPermissions().containsAll(Arrays.asList("friends_photos", "publish_actions")));
		assertFalse(run.shown(R.id.login_page_con));
		assertTrue(run.shown(R.id.mButtons));
		// The token is also written to the app's own preferences under "token".
		assertEquals(run.token(), run.prefs().getString("token", null));

		// This relaunch finds the SDK's cached token, so the session opens with no login step.
		run.launch();
		assertTrue("the cached token signs in at launch", Session.getActiveSession().isOpened());
		assertFalse(run.shown(R.id.login_page_con));
		assertTrue(run.shown(R.id.mButtons));
	}

	@Test
	public void fetchKeepsWallNormalAndMobileAlbumsAndValidPhotos() throws Exception {
		JSONObject data = data(60);
		// Adds a wall album owned by friend 1001 and a mobile album owned by 1002, each with one
		// photo, plus two photos in album 2000 that lack an id and a source.
		data.getJSONArray("albums").put(new JSONObject().put("id", "2997").put("owner", "1001").put("type", "wall"))
				.put(new JSONObject().put("id", "2998").put("owner", "1002").put("type", "mobile"));
		JSONObject noId = photo(6000, "2000", 0), noSource = photo(6001, "2000", 0);
		noId.remove("id");
		noSource.remove("source");
		data.getJSONArray("photos").put(photo(5997, "2997", 0)).put(photo(5998, "2998", 0)).put(noId).put(noSource);
		launchSignedIn(data);

		// 60 friends; the albums are 60 normal plus the wall and mobile ones, making 62, with the
		// profile album left out.
		assertEquals(60, run.prefs().getString("friend_ids", "").split(",").length);
		List<String> albums = Arrays.asList(run.prefs().getString("album_ids", "").split(","));
		assertEquals(62, albums.size());
		assertFalse("profile albums are left out", albums.contains("2999"));
		List<Long> cached = unseen(LoginScreen.PICS_ALL);
		// 60 normal photos plus 5997 and 5998 make 62 cached; 5999 from the profile album and 6001
		// without a source are excluded.
		assertEquals(62, cached.size());
		assertFalse(cached.contains(5999L) || cached.contains(6001L));

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProgressDialog);
		assertFalse(dialog.isShowing());
		assertNotNull("the sort menu", menu().findItem(10));

		// Day/month/year and hour:minute without zero padding, so 2012-05-03T09:07:00+0000 shows
		// as 3/5/2012 9:07 in UTC.
		SimpleDateFormat shown = new SimpleDateFormat("d/M/yyyy H:mm", Locale.US);
		JSONArray photos = data.getJSONArray("photos");
		List<Long> order = new ArrayList<Long>();
		for (int page = 0; page < 10; page++) {
			run.pager().setCurrentItem(page, false);
			run.settle();
			long id = shownPhotoId();
			order.add(id);
			String created = null;
			// Looks up the shown photo's created_time in the data by id; the photo without an id
			// never matches.
			for (int i = 0; i < photos.length(); i++) {
				if (photos.getJSONObject(i).optString("id").equals("" + id)) {
					created = photos.getJSONObject(i).getString("created_time");
				}
			}
			assertEquals(shown.format(DateUtils.toDateFromLongFormat(created)), run.bar().getSubtitle());
		}
		assertEquals("no repeats", 10, new HashSet<Long>(order).size());
		// Compares against the first ten of the newest-first unseen list; equal lists would mean
		// the photos were not shuffled.
		assertNotEquals("random order", cached.subList(0, 10), order);
	}

	@Test
	public void aFailedFriendListLetsTheDialogGoAndALaunchTriesAgain() throws Exception {
		JSONObject data = data(3);
		run = new AppRun(data, new File("stubs/sample"));
		run.signedIn();
		// The friend list is removed after signedIn(), so the first launch's friend request fails.
		Object friends = data.remove("friends");
		run.launch();
		assertTrue(run.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
		// After the failure the orientation is back to SENSOR.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, run.activity.getRequestedOrientation());

		synchronized (data) {
			data.put("friends", friends);
		}
		// With the friends restored, a relaunch must complete all the photo requests.
		run.launch();
		assertTrue(run.waitUntil(() -> run.prefs().getBoolean("allPhotoReqsDone", false)));
	}

	@Test
	public void cachedLaunchAsksTheGraphForNothing() throws Exception {
		launchSignedIn(data(5));
		// Request count after the first full fetch; a relaunch with the photos cached must add
		// none.
		int calls = run.graph.graphRequests();
		run.launch();
		assertEquals(calls, run.graph.graphRequests());
		assertTrue(run.bar().getTitle().toString().startsWith("Owner"));
		assertTrue(run.shown(R.id.mButtons));
	}
}
