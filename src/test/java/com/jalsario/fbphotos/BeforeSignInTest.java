/*
 * Tests the app as a fresh install before any sign-in. It covers the first-run tour, the bar
 * colour during it, the tour being remembered across launches and reopened, and the three
 * background pages the pager shows before any photos. Every test starts from newInstall, which
 * launches the sample data with no cached token and no help_shown flag.
 */
package com.jalsario.fbphotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class BeforeSignInTest extends JobTest {

	@Before
	public void newInstall() throws Exception {
		// signedIn() is not called, so neither a token nor the tour flag exists and the tour shows
		// first.
		run = AppRun.sample();
		run.launch();
	}

	@Test
	public void firstRunTour() {
		ViewPager help = (ViewPager) run.activity.findViewById(R.id.help_pager);
		assertTrue(run.shown(R.id.help_page_con));
		assertFalse(run.shown(R.id.login_page_con));
		assertEquals(0, help.getCurrentItem());

		// The bar container is found by its framework id name through Resources.getSystem, and its
		// background is read from the private mBackground field.
		View bar = run.activity.findViewById(Resources.getSystem().getIdentifier("action_bar_container", "id", "android"));
		ColorDrawable barBackground = ReflectionHelpers.getField(bar, "mBackground");
		assertEquals("the bar is clear_black", 0x99000000, barBackground.getColor());

		run.click(R.id.nextPage);
		assertEquals(1, help.getCurrentItem());
		run.tap();
		assertTrue("no low profile during the tour", run.bar().isShowing());

		run.click(R.id.endTour);
		assertFalse(run.shown(R.id.help_page_con));
		assertTrue(run.shown(R.id.login_page_con));

		// launch() leaves preferences untouched, so whatever ending the tour stored decides what
		// this launch shows.
		run.launch();
		assertFalse("the tour is remembered as seen", run.shown(R.id.help_page_con));
		assertTrue(run.shown(R.id.login_page_con));

		run.click(R.id.ll_takeATour);
		assertTrue(run.shown(R.id.help_page_con));
		assertEquals("a new tour starts at its first page", 0, help.getCurrentItem());
		run.back();
		assertFalse(run.shown(R.id.help_page_con));
		assertTrue(run.shown(R.id.login_page_con));
	}

	@Test
	public void backgroundsBeforeSignIn() {
		run.click(R.id.endTour);
		run.tap();
		assertTrue("no low profile before sign-in", run.bar().isShowing());

		ViewPager pager = run.pager();
		for (int page = 0; page < 3; page++) {
			// Selects the page without smooth scrolling and then settles, so the page and its
			// image have loaded before they are read.
			pager.setCurrentItem(page, false);
			run.settle();
			// Reaches the page container through the image's parent: child 0 is the image and
			// child 1 the spinner, which must be gone.
			ViewGroup view = (ViewGroup) run.currentImage().getParent();
			ImageView image = (ImageView) view.getChildAt(0);
			assertEquals(-2, image.getId());
			assertNotNull(image.getDrawable());
			assertEquals(View.GONE, view.getChildAt(1).getVisibility());
			if (page == 0) {
				// The first background comes from a drawable resource and is checked by the
				// resource id Robolectric records for it.
				assertEquals(R.drawable.bg_splash, shadowOf(image.getDrawable()).getCreatedFromResId());
			} else {
				// a placeholder of assets/, 90 x 160, through the image loader
				assertEquals(90, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
				assertEquals(160, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
			}
		}
	}
}
