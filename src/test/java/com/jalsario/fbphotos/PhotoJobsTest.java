/*
 * Exercises what a signed-in user does with the photos. It covers Yes to like and No to skip, sort
 * periods and their fallback, refresh, logout and signing in again, taps and zoom toggling low
 * profile, reaching the end of the photos, and recreation. The helpers move through the pager by
 * setting the current item, press No until a background appears, and check that the end-of-photos
 * toast shows only once. Each test builds its data with data(n) and starts through launchSignedIn.
 */
package com.jalsario.fbphotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.jalsario.fbphotos.db.DBA_Pics;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class PhotoJobsTest extends JobTest {

	private String string(int id) {
		return run.activity.getString(id);
	}

	private View spinner() {
		// Child 1 of the current page's container, next to the image, is the loading spinner.
		return ((ViewGroup) run.currentImage().getParent()).getChildAt(1);
	}

	/** The photos on the first pages, as their titles name them. */
	private List<Long> pages(int count) {
		List<Long> ids = new ArrayList<Long>();
		for (int page = 0; page < count; page++) {
			// Each page is selected without animation and settled, so the bar title names that
			// page's photo before it is read.
			run.pager().setCurrentItem(page, false);
			run.settle();
			ids.add(shownPhotoId());
		}
		return ids;
	}

	/** Presses No on the current page until it shows a background; returns the photos it showed. */
	private List<Long> skipAll() {
		List<Long> shown = new ArrayList<Long>();
		// Capped at 500 presses so a page that never reaches a background cannot loop forever. The
		// title is read before each press, so the list is in the order shown.
		for (int i = 0; i < 500 && run.currentImage().getId() != -2; i++) {
			shown.add(shownPhotoId());
			// performClick and one idle per press, instead of run.click, avoid a 400 ms settle on
			// every press; a single settle comes at the end.
			run.activity.findViewById(R.id.no_button).performClick();
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		run.settle();
		return shown;
	}

	/** The current page shows a background after the toast; the end on page 1 toasts nothing more. */
	private void assertEndToastedOnce(String toast) {
		assertEquals(-2, run.currentImage().getId());
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		int toasts = ShadowToast.shownToastCount();
		// Reaching the end again from page 1 must not raise the toast count.
		run.pager().setCurrentItem(1, false);
		run.settle();
		skipAll();
		assertEquals(-2, run.currentImage().getId());
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void yesLikesThePhotoOnShow() throws Exception {
		launchSignedIn(data(5));
		long liked = shownPhotoId();
		// performClick without settling, so the state during the like can be observed: paging off
		// and the spinner visible.
		run.activity.findViewById(R.id.yes_button).performClick();
		assertFalse(run.pager().isPagingEnabled());
		assertEquals(View.VISIBLE, spinner().getVisibility());

		// Paging switching back on marks the like as finished. At that point exactly one like has
		// reached the server, the page has moved on and the photo has left the unseen set.
		run.waitUntil(() -> run.pager().isPagingEnabled());
		assertEquals(Arrays.asList("" + liked), run.graph.likes());
		assertTrue(run.pager().isPagingEnabled());
		assertNotEquals(liked, shownPhotoId());
		assertFalse(unseen(LoginScreen.PICS_ALL).contains(liked));

		// Offline, Yes only shows noNetMessage and sends no further like.
		run.online(false);
		run.click(R.id.yes_button);
		assertEquals(string(R.string.noNetMessage), ShadowToast.getTextOfLatestToast());
		assertEquals(1, run.graph.likes().size());
	}

	@Test
	public void noSkipsThePhotoForGoodButNotDuringALike() throws Exception {
		launchSignedIn(data(5));
		long skipped = shownPhotoId();
		run.click(R.id.no_button);
		assertNotEquals(skipped, shownPhotoId());
		// Five photos minus the one skipped leaves 4 unseen, and the photo now shown is one of
		// them.
		assertEquals(4, unseen(LoginScreen.PICS_ALL).size());
		assertTrue(unseen(LoginScreen.PICS_ALL).contains(shownPhotoId()));

		long liked = shownPhotoId();
		run.activity.findViewById(R.id.yes_button).performClick();
		// No is pressed while the like is still running, so only the liked photo leaves the unseen
		// set and 4 becomes 3.
		run.activity.findViewById(R.id.no_button).performClick();
		run.waitUntil(() -> run.pager().isPagingEnabled());
		assertEquals("No during the like changes nothing", 3, unseen(LoginScreen.PICS_ALL).size());
		assertFalse(unseen(LoginScreen.PICS_ALL).contains(liked));
	}

	@Test
	public void pagingOnAfterANoShowsNoPhotoTwice() throws Exception {
		launchSignedIn(data(3));
		// data(3) with one photo skipped leaves two unseen photos. They must fill pages 0 and 1
		// with no repeat, leaving page 2 a background.
		run.click(R.id.no_button);
		List<Long> shown = pages(2);
		assertTrue(unseen(LoginScreen.PICS_ALL).containsAll(shown));
		run.pager().setCurrentItem(2, false);
		run.settle();
		assertEquals("both unseen photos are on pages 0 and 1", -2, run.currentImage().getId());
	}

	@Test
	public void sortKeepsRecentPhotosOrFallsBackToAll() throws Exception {
		launchSignedIn(data(40));
		List<Cursor> cursors = new ArrayList<Cursor>();
		// Replaces the activity's private dba with one that records every cursor queryAll hands
		// out, so the test can check that each one was closed.
		ReflectionHelpers.setField(run.activity, "dba", new DBA_Pics(run.activity) {
			@Override
			public Cursor queryAll(int date_limit) {
				Cursor cursor = super.queryAll(date_limit);
				cursors.add(cursor);
				return cursor;
			}
		}.openToRead());
		run.menu(LoginScreen.PICS_MONTH);
		assertTrue(menu().findItem(LoginScreen.PICS_MONTH).isChecked());
		// Photo ids are 5000 plus the age in days, so id - 5000 < 31 means the photo is within a
		// month old.
		for (long id : pages(6)) {
			assertTrue("photo " + id + " is within 31 days", id - 5000 < 31);
		}

		DBA_Pics dba = (DBA_Pics) new DBA_Pics(RuntimeEnvironment.getApplication()).openToRead();
		// Marks photos 5000 to 5006 as seen, which are all the photos younger than a week; 5007 is
		// 7 days and an hour old, so the week sort finds nothing.
		for (long id = 5000; id < 5007; id++) {
			dba.updateStatus(id);
		}
		run.menu(LoginScreen.PICS_WEEK);
		assertEquals(string(R.string.noImagesThisSort) + " " + string(R.string.week), ShadowToast.getTextOfLatestToast());
		assertTrue(menu().findItem(LoginScreen.PICS_ALL).isChecked());
		assertEquals(LoginScreen.PICS_ALL, run.activity.getCurrentLimit());
		// The cursors from both queries run since the swap must be closed.
		assertEquals(2, cursors.size());
		for (Cursor cursor : cursors) {
			assertTrue("each query's cursor is closed", cursor.isClosed());
		}
	}

	@Test
	public void refreshFetchesAgainRightAfterTheFirstFetch() throws Exception {
		JSONObject data = data(3);
		launchSignedIn(data);
		int calls = run.graph.graphRequests();
		// Offline, refresh shows a toast and sends no Graph request.
		run.online(false);
		run.menu(R.id.menu_refresh);
		assertEquals(string(R.string.noNetMessage), ShadowToast.getTextOfLatestToast());
		assertEquals(calls, run.graph.graphRequests());

		run.online(true);
		synchronized (data) {
			// Photo 7000 is added while the run is live, so only a second fetch can bring it in.
			data.getJSONArray("photos").put(photo(7000, "2001", 0));
		}
		run.menu(R.id.menu_refresh);
		assertTrue(ShadowToast.showedToast(string(R.string.refreshing)));
		assertTrue(run.waitUntil(() -> unseen(LoginScreen.PICS_ALL).contains(7000L)));
		// With 4 unseen photos, the original 3 plus the new one, the first four pages hold them
		// all.
		assertTrue(pages(4).contains(7000L));
	}

	@Test
	public void logoutReturnsToTheLoginPage() throws Exception {
		launchSignedIn(data(3));
		run.menu(R.id.menu_logout);
		// Logout resets the bar to the app title with no subtitle and leaves the pager on a
		// background.
		assertEquals("FBphotos", run.bar().getTitle());
		assertNull(run.bar().getSubtitle());
		assertTrue(run.shown(R.id.login_page_con));
		assertFalse(run.shown(R.id.mButtons));
		assertEquals(-2, run.currentImage().getId());
		// Item 10, the sort menu, is absent once signed out.
		assertNull("the login menu", menu().findItem(10));
		assertFalse(TokenCachingStrategy.hasTokenInformation(
				new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication()).load()));

		run.login(run.token());
		assertTrue(run.shown(R.id.mButtons));
		assertTrue(run.bar().getTitle().toString().startsWith("Owner"));
	}

	@Test
	public void signingInAgainWithEveryPhotoSeenFetchesAndLetsTheDialogGo() throws Exception {
		launchSignedIn(data(3));
		// Skipping from page 0 and then from page 1 leaves no unseen photo.
		skipAll();
		run.pager().setCurrentItem(1, false);
		run.settle();
		skipAll();
		assertTrue(unseen(LoginScreen.PICS_ALL).isEmpty());
		run.menu(R.id.menu_logout);
		// With nothing left unseen, the next session must make new Graph requests beyond this
		// count.
		int calls = run.graph.graphRequests();

		run.login(run.token());
		// The latest dialog is the progress dialog, and its dismissal shows that the fetch has
		// ended.
		assertTrue(run.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
		assertTrue("the photos, once more", run.graph.graphRequests() > calls);
		assertTrue(run.shown(R.id.mButtons));
	}

	@Test
	public void tapsToggleLowProfileByTheZoomRules() throws Exception {
		launchSignedIn(data(3));
		// One tap enters low profile, hiding the bar and buttons and turning paging off; the next
		// tap reverses all three.
		run.tap();
		assertFalse(run.bar().isShowing());
		assertFalse(run.shown(R.id.mButtons));
		assertFalse(run.pager().isPagingEnabled());
		run.tap();
		assertTrue(run.bar().isShowing());
		assertTrue(run.shown(R.id.mButtons));
		assertTrue(run.pager().isPagingEnabled());
		run.tap();
		// The third tap enters low profile again, and Back then leaves it.
		run.back();
		assertTrue("Back leaves low profile", run.bar().isShowing());

		run.doubleTap();
		assertFalse("a double tap at the smallest scale hides", run.bar().isShowing());
		assertEquals(2f, ((ImageViewTouch) run.currentImage()).getScale(), 0.01f);
		run.doubleTap();
		assertTrue("a double tap at the largest scale shows", run.bar().isShowing());
		// Tap into low profile first; the double tap that follows zooms in and must keep the bar
		// hidden.
		run.tap();
		run.doubleTap();
		assertFalse("zooming in does not leave low profile", run.bar().isShowing());
	}

	@Test
	public void theEndOfThePhotosShowsABackgroundAndToastsOnce() throws Exception {
		// 120 photos give more than the 100 compared below.
		launchSignedIn(data(120));
		List<Long> shown = skipAll();
		assertEquals("no repeats while photos are plenty", 100, new HashSet<Long>(shown.subList(0, 100)).size());
		assertEquals("FBphotos", run.bar().getTitle());
		assertEndToastedOnce(string(R.string.getMoreFriends));
	}

	@Test
	public void theEndOfAPeriodNamesThePeriodOnce() throws Exception {
		launchSignedIn(data(10));
		run.menu(LoginScreen.PICS_WEEK);
		skipAll();
		assertEndToastedOnce(string(R.string.shouldChangeLimitMessage) + " " + string(R.string.week));
	}

	@Test
	public void recreationKeepsPhotosLimitMenuButtonsAndSession() throws Exception {
		launchSignedIn(data(20));
		run.menu(LoginScreen.PICS_MONTH);
		List<Long> before = pages(3);
		run.pager().setCurrentItem(1, false);
		run.settle();
		run.recreate();
		assertEquals("the bar names the photo on the current page", before.get(1), (Long) shownPhotoId());
		assertEquals(before, pages(3));
		assertTrue(menu().findItem(LoginScreen.PICS_MONTH).isChecked());
		assertTrue(run.shown(R.id.mButtons));
		// Recreation keeps the SDK's active session, which launch() would clear.
		assertTrue(com.facebook.Session.getActiveSession().isOpened());
	}
}
