/*
 * A JUnit entry point that replays a scripted user session. It builds the sample AppRun,
 * optionally as a returning user, and launches. It then maps each name in the steps property to
 * one AppRun action and prints describe() after each one. It ends by printing the server's request
 * count and likes, saving a screenshot and closing the run.
 */
package com.jalsario.fbphotos;

import static org.robolectric.annotation.GraphicsMode.Mode.NATIVE;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app under Robolectric, with the Graph stand-in serving
 * stubs/sample/data.json, and prints what the screen shows after the launch and after each step
 * named in -Dsteps (comma-separated): next, end, tour, back, login, cancel, yes, no, all, week,
 * month, year, refresh, logout, tap, doubletap, swipe, rotate, relaunch, offline, online.
 * -DsignedIn=true begins as a returning user (tour seen, a token cached). The last screen is
 * saved as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		AppRun run = AppRun.sample();
		// Boolean.getBoolean is true only when the system property equals "true", ignoring case.
		// signedIn() must come before launch() so the flag and the token are in place when the
		// activity starts.
		if (Boolean.getBoolean("signedIn")) {
			run.signedIn();
		}
		run.launch();
		System.out.println("== launch\n" + run.describe());
		// With no steps property, the split yields a single empty entry, which is skipped; a
		// doubled comma is skipped the same way.
		for (String step : System.getProperty("steps", "").split(",")) {
			if (step.isEmpty()) {
				continue;
			}
			switch (step) {
			case "next": run.click(R.id.nextPage); break;
			case "end": run.click(R.id.endTour); break;
			case "tour": run.click(R.id.ll_takeATour); break;
			case "back": run.back(); break;
			// login uses the data's token; cancel passes null, which the login answers as
			// cancelled.
			case "login": run.login(run.token()); break;
			case "cancel": run.login(null); break;
			case "yes": run.click(R.id.yes_button); break;
			case "no": run.click(R.id.no_button); break;
			case "all": run.menu(LoginScreen.PICS_ALL); break;
			case "week": run.menu(LoginScreen.PICS_WEEK); break;
			case "month": run.menu(LoginScreen.PICS_MONTH); break;
			case "year": run.menu(LoginScreen.PICS_YEAR); break;
			case "refresh": run.menu(R.id.menu_refresh); break;
			case "logout": run.menu(R.id.menu_logout); break;
			case "tap": run.tap(); break;
			case "doubletap": run.doubleTap(); break;
			case "swipe": run.swipe(); break;
			case "rotate": run.recreate(); break;
			case "relaunch": run.launch(); break;
			case "offline": run.online(false); break;
			case "online": run.online(true); break;
			// An unknown step name fails the run after the earlier steps have already printed.
			default: throw new IllegalArgumentException("unknown step " + step);
			}
			System.out.println("== " + step + "\n" + run.describe());
		}
		System.out.println("Graph stand-in: " + run.graph.graphRequests() + " calls, likes " + run.graph.likes());
		// FileOutputStream does not create directories, so target/ must already exist.
		run.screenshot(new File("target/screen.png"));
		System.out.println("screenshot: target/screen.png");
		run.close();
	}
}
