/*
 * Drives LoginScreen under Robolectric the way a user would, against a GraphServer started in the
 * constructor. launch() resets the SDK's session statics and builds the activity from a launcher
 * intent. Each interaction method then calls settle(), which runs the main looper until it has
 * stayed idle for a while. activity is replaced on every launch or recreate, so callers must read
 * it again rather than keep it. close() must run at the end to destroy the activity and stop the
 * server.
 */
package com.jalsario.fbphotos;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.facebook.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.FacebookLogin;
import standin.GraphServer;

/**
 * Runs LoginScreen under Robolectric as a person uses it: launched as the launcher does, touched,
 * clicked and read through its views. The start and the tests share it.
 */
public class AppRun {

	/**
	 * Started by the constructor and stopped only by close(); token() reads the data it was built
	 * with.
	 */
	public final GraphServer graph;
	/**
	 * Reassigned by launch() and recreate(), so a reference kept from before either one is stale.
	 */
	public LoginScreen activity;
	/**
	 * Null before the first launch and after leaveScreen(); recreate() needs a launch first
	 * because it uses this controller.
	 */
	private ActivityController<LoginScreen> controller;

	public AppRun(JSONObject data, File photoDir) throws Exception {
		graph = new GraphServer(data, photoDir);
		graph.start();
	}

	public static AppRun sample() throws Exception {
		// These paths are relative to the working directory, so that directory must be the project
		// root.
		return new AppRun(GraphServer.read(new File("stubs/sample/data.json")), new File("stubs/sample"));
	}

	public String token() {
		return graph.data.optString("token");
	}

	public SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** As a returning user: the tour seen, and a token in the SDK's cache from an earlier login. */
	public void signedIn() {
		// commit() writes synchronously, so the flag is stored before the launch that follows.
		prefs().edit().putBoolean("help_shown", true).commit();
		FacebookLogin.cacheToken(RuntimeEnvironment.getApplication(), token());
	}

	/** The app leaves the screen and the Graph stand-in stops. */
	public void close() {
		leaveScreen();
		graph.stop();
	}

	private void leaveScreen() {
		if (controller != null) {
			// Runs the lifecycle down in order, so the old activity is paused, stopped and
			// destroyed before another one is built.
			controller.pause().stop().destroy();
			controller = null;
		}
	}

	/** A launch in a new process: the SDK's statics, its session among them, start anew. */
	public void launch() {
		leaveScreen();
		Application app = RuntimeEnvironment.getApplication();
		// Clearing the active session and rebinding the static context makes a relaunch behave
		// like a new process; without this the previous launch's session would still be active.
		Session.setActiveSession(null);
		ReflectionHelpers.setStaticField(Session.class, "staticContext", app);
		// Granted at install, as Android grants the manifest's normal permissions.
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE);
		// makeMainActivity sets ACTION_MAIN and CATEGORY_LAUNCHER, which is how a launcher start
		// looks.
		Intent intent = Intent.makeMainActivity(new ComponentName(app, LoginScreen.class));
		// setup() runs create, start, postCreate, resume and visible, so the views are attached
		// before settle() runs.
		controller = Robolectric.buildActivity(LoginScreen.class, intent).setup();
		activity = controller.get();
		settle();
	}

	/** Recreation, as on rotation. */
	public void recreate() {
		// The controller stays the same but holds a new activity instance, so activity is read
		// again.
		controller.recreate();
		activity = controller.get();
		settle();
	}

	public void click(int id) {
		activity.findViewById(id).performClick();
		settle();
	}

	public void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		settle();
	}

	public void back() {
		activity.onBackPressed();
		settle();
	}

	/** Taps Login, and the Facebook login stand-in answers: signed in, or cancelled on null. */
	public void login(String token) {
		activity.findViewById(R.id.login).performClick();
		FacebookLogin.answer(activity, token);
		settle();
	}

	public void online(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Online is a connected Wi-Fi network; offline is no active network at all, which is what
		// getActiveNetworkInfo reports when there is no connection.
		shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	public void tap() {
		// Both events go to the middle of the decor view, and nothing runs on the looper between
		// the down and the up.
		touch(MotionEvent.ACTION_DOWN, 0.5f);
		touch(MotionEvent.ACTION_UP, 0.5f);
		settle();
	}

	public void doubleTap() {
		touch(MotionEvent.ACTION_DOWN, 0.5f);
		touch(MotionEvent.ACTION_UP, 0.5f);
		// The 100 ms of looper time between the two taps falls within GestureDetector's double-tap
		// window, so the second down counts as a double tap and not as a new single tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		touch(MotionEvent.ACTION_DOWN, 0.5f);
		touch(MotionEvent.ACTION_UP, 0.5f);
		settle();
	}

	/** A swipe from right to left across the screen, towards the next page. */
	public void swipe() {
		touch(MotionEvent.ACTION_DOWN, 0.9f);
		// Eight moves from 0.8 down to about 0.1 of the width, 10 ms apart on the looper clock,
		// followed by the UP at 0.05.
		for (float x = 0.8f; x > 0.05f; x -= 0.1f) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			touch(MotionEvent.ACTION_MOVE, x);
		}
		touch(MotionEvent.ACTION_UP, 0.05f);
		settle();
	}

	/**
	 * Start time of the current gesture. It is set on each DOWN and reused by the MOVE and UP
	 * events, because every event of one gesture must carry the same down time.
	 */
	private long downTime;

	private void touch(int action, float xFraction) {
		View decor = activity.getWindow().getDecorView();
		// Under Robolectric this clock follows the looper's clock, so event times advance with the
		// idleFor calls made between events.
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) {
			downTime = now;
		}
		// x is xFraction of the decor width and y is always the vertical middle; for example, on a
		// decor 480 px wide, 0.9 gives x = 432.
		MotionEvent event = MotionEvent.obtain(downTime, now, action, decor.getWidth() * xFraction, decor.getHeight() * 0.5f, 0);
		decor.dispatchTouchEvent(event);
		// The decor has already dispatched the event, so the object can go back to MotionEvent's
		// pool.
		event.recycle();
	}

	/** Runs the main looper, its clock included, until the app has had nothing to do for a while. */
	public void settle() {
		// The condition never holds, so this returns only after 400 ms of wall time with the
		// looper idle, or at the 30 s deadline.
		waitFor(() -> false, 400);
	}

	/** Runs the main looper until the condition holds and then settles; false after 30 s without. */
	public boolean waitUntil(BooleanSupplier condition) {
		// Settles even after the condition has held, so the work it set off finishes before the
		// caller looks.
		boolean met = waitFor(condition, 30000);
		settle();
		return met;
	}

	/**
	 * Counts in wall-clock time. Each turn runs 50 ms of looper time and then checks the
	 * condition. It returns false once the looper has been seen idle for quietMs. Any pending task
	 * resets quietSince, so results posted from other threads keep the wait going. The 10 ms sleep
	 * gives those threads time to run.
	 */
	private boolean waitFor(BooleanSupplier condition, long quietMs) {
		long deadline = System.currentTimeMillis() + 30000;
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() < deadline) {
			// isIdle is false while tasks are due on the main looper, and seeing that restarts the
			// quiet period.
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				quietSince = System.currentTimeMillis();
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() - quietSince >= quietMs) {
				return false;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and keeps looping; the deadline still limits the
				// wait.
				Thread.currentThread().interrupt();
			}
		}
		return false;
	}

	public boolean shown(int id) {
		// isShown also needs every ancestor to be visible and the view to be attached, so a hidden
		// container hides its children too.
		return activity.findViewById(id).isShown();
	}

	public ActionBar bar() {
		return activity.getSupportActionBar();
	}

	public CustomViewPager pager() {
		return (CustomViewPager) activity.findViewById(R.id.mPager);
	}

	/** The current page of the photo pager: its image view, whose id is the pic index (-2 for none). */
	public View currentImage() {
		ViewPager pager = pager();
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			// ViewPager keeps each page's adapter position in its LayoutParams' private position
			// field. The page whose position equals the current item is the one on screen. The
			// result is null when that page is not among the children yet.
			if (ReflectionHelpers.<Integer>getField(page.getLayoutParams(), "position") == pager.getCurrentItem()) {
				return ((ViewGroup) page).getChildAt(0);
			}
		}
		return null;
	}

	public String describe() {
		ViewPager help = (ViewPager) activity.findViewById(R.id.help_pager);
		Dialog dialog = ShadowDialog.getLatestDialog();
		View image = currentImage();
		// Returns one text summary of the screen. The toast line shows ShadowToast's latest toast,
		// which may come from an earlier step.
		return "bar: " + (bar().isShowing() ? "\"" + bar().getTitle() + "\"" + (bar().getSubtitle() == null ? "" : " / \"" + bar().getSubtitle() + "\"") : "hidden")
				+ "\ntour: " + (shown(R.id.help_page_con) ? "page " + help.getCurrentItem() : "hidden")
				+ " | login page: " + (shown(R.id.login_page_con) ? "shown" : "hidden")
				+ " | yes/no buttons: " + (shown(R.id.mButtons) ? "shown" : "hidden")
				+ "\npager: " + (shown(R.id.mPager) ? "page " + pager().getCurrentItem()
						+ (image == null ? "" : image.getId() == -2 ? ", a background" : ", photo #" + image.getId())
						+ (pager().isPagingEnabled() ? "" : ", paging off") : "hidden")
				+ (dialog != null && dialog.isShowing() ? "\ndialog showing" : "")
				+ (ShadowToast.getLatestToast() != null ? "\nlast toast: " + ShadowToast.getTextOfLatestToast() : "");
	}

	public void screenshot(File png) throws IOException {
		View decor = activity.getWindow().getDecorView();
		// Measures and lays out the decor at its current size before drawing, so the bitmap shows
		// the layout as it is now.
		decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, decor.getWidth(), decor.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
