/*
 * Runs a Facebook photo-browsing screen: it signs the user in, then downloads friend ids, those
 * friends' album ids and each album's photos. Ids are cached in shared preferences and photos in a
 * local database, and the photos are shown in a pager where a yes button likes the current photo
 * and a no button marks it viewed. updateView runs from onCreate and from each session status
 * callback, and starts the chain through determineNextFBStep once the session is open. After that,
 * each stage's last callback starts the next stage. Boolean flags keep a stage from overlapping
 * itself, and counters track batches of 50 requests. A two-page tour is shown on first run until
 * the user ends it.
 */
package com.jalsario.fbphotos;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Window;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.android.FacebookError;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.jalsario.fbphotos.db.DBA_Pics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginScreen extends SherlockActivity {

	/**
	 * Application id given to every Session built here, both in onCreate and after logout in
	 * tryToLogout.
	 */
	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID"; // Replace with your
	// App ID
	private DBA_Pics dba;


	/**
	 * These four ids serve as the sort sub-menu item ids and as the values of currentLimit, which
	 * is passed to queryAll to choose the time range.
	 */
	public final static int PICS_ALL = 15;
	public final static int PICS_WEEK = 16;
	public final static int PICS_MONTH = 17;
	public final static int PICS_YEAR = 18;
	/**
	 * 0 selects the login menu and 2 the tour menu; any other value builds the sort sub-menu plus
	 * the full_mode menu. setModeFriends sets it to 1.
	 */
	private int menuID = 0;
	private boolean isButtonsOpen = false;

	private ActionBar abar;

	/**
	 * Friend ids split from the "friend_ids" preference. That string ends with a comma, and split
	 * drops trailing empty strings, so "11,22," gives two ids.
	 */
	private String[] u_ids;
	/**
	 * Album ids gathered across all friend batches; a new friend list clears it, and the photo
	 * batches index into it by block.
	 */
	private ArrayList<String> a_ids = new ArrayList<String>();
	private boolean poppedPager = false;
	private boolean doneInitRequest = false;
	private boolean haveFriends = false,
									haveAlbums = false,
									haveAllPhotos = false,
									friendReqRunning = false,
									albumReqRunning = false,
									photoReqRunning = false,
									likeReqRunning = false,
									isValidSession = false,
									isLowProfile = false,
									testingItOut = false;

	/**
	 * Each Block field is the 1-based number of the current 50-request batch. Each Counter field
	 * counts finished responses across all batches of its stage and is compared with the total to
	 * detect the end.
	 */
	private int currentLimit = PICS_ALL,
							albumReqBlock = 0,
							photoReqBlock = 0,
							friendReqCounter = 0,
							photoReqCounter = 0;

	/**
	 * Set once, when more than five album responses with data have been processed, so that photos
	 * appear before the whole download ends.
	 */
	private boolean gotFirstPhotos = false;
	/**
	 * Also persisted in preferences; checkForCachedPhotos returns it, which tells
	 * determineNextFBStep whether the network is still needed.
	 */
	private boolean allPhotoReqsDone = false;
	private boolean forceRefresh = false;
	private boolean forceRefreshOfAbar = false;

	private ProgressDialog progressDialog;
	private Button mLoginButton;

	private LinearLayout mButtons, ll_takeATour, login_page, help_page_con;
	private ViewGroup yes_button, no_button;
	private CustomViewPager mPager;
	private MyPagerAdapter mAdapter;
	private ViewPager help_pager;

	/**
	 * Shared by every session open call; it is registered in onStart and removed in onStop.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before super.onCreate and setContentView. The overlay
		// lets the action bar, with its translucent background set below, draw over the pager.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_screen);
		abar = getSupportActionBar();
		abar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.clear_black)));

		mLoginButton = (Button) findViewById(R.id.login);
		login_page = (LinearLayout) findViewById(R.id.login_page_con);

		mLoginButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				onClickLogin();
			}
		});

		mPager = (CustomViewPager) findViewById(R.id.mPager);
		mButtons = (LinearLayout) findViewById(R.id.mButtons);
		ll_takeATour = (LinearLayout) findViewById(R.id.ll_takeATour);
		help_page_con = (LinearLayout) findViewById(R.id.help_page_con);
		help_pager = (ViewPager) findViewById(R.id.help_pager);

		help_pager.setAdapter(new HelpAdapter(help_pager));
		
		yes_button = (ViewGroup) findViewById(R.id.yes_button);
		no_button = (ViewGroup) findViewById(R.id.no_button);

		int[] poppedPics = null;

		// The keys read here are the same keys written in onSaveInstanceState; the counters
		// default to 0 when absent.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("pager_state_1")) {
				poppedPics = savedInstanceState.getIntArray("pager_state_1");
			}
			if (savedInstanceState.containsKey("currentLimit")) {
				currentLimit = savedInstanceState.getInt("currentLimit");
			}
			if (savedInstanceState.containsKey("isButtonsOpen")) {
				isButtonsOpen = savedInstanceState.getBoolean("isButtonsOpen");
			}
			if (savedInstanceState.containsKey("poppedPager")) {
				poppedPager = savedInstanceState.getBoolean("poppedPager");
			}
			if (savedInstanceState.containsKey("doneInitRequest")) {
				doneInitRequest = savedInstanceState.getBoolean("doneInitRequest");
			}
			if (savedInstanceState.containsKey("isValidSession")) {
				isValidSession = savedInstanceState.getBoolean("isValidSession");
			}
			if (savedInstanceState.containsKey("menuID")) {
				menuID = savedInstanceState.getInt("menuID");
			}
			if (savedInstanceState.containsKey("allPhotoReqsDone")) {
				allPhotoReqsDone = savedInstanceState.getBoolean("allPhotoReqsDone");
			}
			if (savedInstanceState.containsKey("testingItOut")) {
				testingItOut = savedInstanceState.getBoolean("testingItOut");
			}

			albumReqBlock = savedInstanceState.getInt("albumReqBlock", 0);
			photoReqBlock = savedInstanceState.getInt("photoReqBlock", 0);
			friendReqCounter = savedInstanceState.getInt("friendReqCounter", 0);
			photoReqCounter = savedInstanceState.getInt("photoReqCounter", 0);
			gotFirstPhotos = savedInstanceState.getBoolean("gotFirstPhotos", false);
		} else {
			// On a fresh start only the download-finished flag comes from preferences, and
			// checkIfFirstTime may open the tour.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LoginScreen.this);
			if (prefs.contains("allPhotoReqsDone"))
				allPhotoReqsDone = prefs.getBoolean("allPhotoReqsDone", false);

			checkIfFirstTime();
		}

		// A restored non-zero menuID needs the options menu rebuilt to match it.
		if (menuID != 0) {
			invalidateOptionsMenu();
		}

		mPager.setOffscreenPageLimit(1);
		// The restored photo order, or null, is handed to the adapter so the pager shows the same
		// sequence after rotation.
		mAdapter = new MyPagerAdapter(this, mPager, poppedPics, abar);
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(mAdapter);

		if (savedInstanceState != null && savedInstanceState.containsKey("isPagingEnabled")) {
			mPager.setPagingEnabled(savedInstanceState.getBoolean("isPagingEnabled"));
		}

		// Likes are accepted only after the pager has been filled. "No" also waits for any like in
		// flight, because the like's callback removes the current photo itself.
		yes_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (poppedPager)
					sendLike();
			}
		});
		no_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (poppedPager && !likeReqRunning) {
					removePic();
				}
			}
		});

		ll_takeATour.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startTour();
			}
		});

		// Cached ids let the chain skip stages. Albums only count as cached when friends are
		// cached too, since album ids depend on the friend list.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LoginScreen.this);
		u_ids = prefs.getString("friend_ids", "").split(",");
		String[] temp_a_ids = prefs.getString("album_ids", "").split(",");

		if (!prefs.getString("friend_ids", "").equals("")) {
			haveFriends = true;
		}

		if (haveFriends && !prefs.getString("album_ids", "").equals("") && temp_a_ids.length > 0) {
			for (int i = 0; i < temp_a_ids.length; i++) {
				a_ids.add(i, temp_a_ids[i]);
			}

			haveAlbums = true;
		}

		// Opened for reading here; checkForCachedPhotos reopens it if it has been closed since.
		dba = new DBA_Pics(this);
		dba = (DBA_Pics) dba.openToRead();

		if (isButtonsOpen)
			mButtons.setVisibility(View.VISIBLE);

		// The active session is reused if there is one. Otherwise it is restored from the bundle,
		// or else built fresh. It is opened automatically only when a cached token was loaded, so
		// no login prompt appears on its own.
		Session session = Session.getActiveSession();
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(this, null, statusCallback, savedInstanceState);
			}
			if (session == null) {
				session = new Session.Builder(this).setApplicationId(APP_ID).build();
			}
			Session.setActiveSession(session);
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
			}
		}

		// Decides between the login page and continuing the download chain, based on whether the
		// session is open.
		updateView();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (mPager != null && mAdapter != null) {
			// The adapter's current photo order is kept so onCreate can rebuild the pager in that
			// order.
			int[] pagerState = mAdapter.getPicOrder();
			if (pagerState != null) {
				outState.putIntArray("pager_state_1", pagerState);
			}
		}
		outState.putInt("currentLimit", currentLimit);
		outState.putBoolean("isButtonsOpen", isButtonsOpen);
		outState.putBoolean("poppedPager", poppedPager);
		outState.putBoolean("isPagingEnabled", mPager.isPagingEnabled());
		outState.putBoolean("doneInitRequest", doneInitRequest);
		outState.putBoolean("isValidSession", isValidSession);
		outState.putBoolean("allPhotoReqsDone", allPhotoReqsDone);
		outState.putBoolean("gotFirstPhotos", gotFirstPhotos);
		outState.putInt("menuID", menuID);
		outState.putBoolean("testingItOut", testingItOut);

		outState.putInt("albumReqBlock", albumReqBlock);
		outState.putInt("photoReqBlock", photoReqBlock);
		outState.putInt("friendReqCounter", friendReqCounter);
		outState.putInt("photoReqCounter", photoReqCounter);

		Session session = Session.getActiveSession();
		// Lets Session.restoreSession in onCreate recover this session after the activity is
		// recreated.
		Session.saveSession(session, outState);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		Session.getActiveSession().addCallback(statusCallback);
	}

	@Override
	public void onStop() {
		super.onStop();
		Session.getActiveSession().removeCallback(statusCallback);
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		// menuID picks the menu resource; the sort sub-menu is built in code before the full_mode
		// items are inflated.
		int resID = 0;

		if (menuID == 0) {
			resID = R.menu.login_screen;
		} else if (menuID == 2) {
			resID = R.menu.tour;
		} else {
			com.actionbarsherlock.view.SubMenu sortMenu = menu.addSubMenu(3, 10, 1,
							R.string.menu_sort);
			sortMenu.add(3, PICS_ALL, 0, R.string.sub_menu_all);
			sortMenu.add(3, PICS_WEEK, 1, R.string.sub_menu_week);
			sortMenu.add(3, PICS_MONTH, 2, R.string.sub_menu_month);
			sortMenu.add(3, PICS_YEAR, 3, R.string.sub_menu_year);

			sortMenu.setGroupEnabled(3, true);

			sortMenu.setGroupCheckable(3, true, true);

			// The index follows the order the items were added, so PICS_MONTH checks item 2 and an
			// unknown limit checks item 0.
			int whichItem = 0;

			switch (currentLimit) {
			case PICS_ALL:
				break;
			case PICS_WEEK:
				whichItem = 1;
				break;
			case PICS_MONTH:
				whichItem = 2;
				break;
			case PICS_YEAR:
				whichItem = 3;
			}

			sortMenu.getItem(whichItem).setChecked(true);

			com.actionbarsherlock.view.MenuItem sortMenuItem = sortMenu.getItem();

			sortMenuItem.setIcon(R.drawable.ics_sort_w);
			sortMenuItem.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);

			resID = R.menu.full_mode;
		}

		getSupportMenuInflater().inflate(resID, menu);

		return true;
	}

	@Override
	public void onBackPressed() {
		// Back first leaves low-profile mode, then ends the tour, and only then closes the
		// activity.
		if (isLowProfile)
			zoomOutAndToggle();
		else {
			if (testingItOut)
				endTour();
			else
				super.onBackPressed();
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		// All four sort items fall through to the same handling, with their id becoming the new
		// time range.
		case PICS_ALL:
		case PICS_WEEK:
		case PICS_MONTH:
		case PICS_YEAR:
			item.setChecked(true);
			sortPics(item.getItemId());
			break;
		case R.id.menu_refresh:
			refreshData();
			break;
		case R.id.menu_logout:
			tryToLogout();
			break;
		}

		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Shows the dialog and runs the first stage that is still missing. For photos, the cached rows
	 * are shown first, and the network is used only when checkForCachedPhotos returns false. That
	 * happens when the range has no rows or the downloads never finished.
	 */
	private void determineNextFBStep() {

		showProgDialog();
		if (!haveFriends) {
			getFriends();
		} else if (!haveAlbums) {
			getAlbums();
		} else if (!haveAllPhotos) {
			if (!checkForCachedPhotos(true))
				getPhotos();
		} else {
			hideProgDialog();
		}
	}

	/**
	 * Queries the database for the current range and fills the pager when rows exist. It returns
	 * allPhotoReqsDone in that case and false otherwise. It can be reached from request callbacks,
	 * so UI work is posted with runOnUiThread.
	 */
	private boolean checkForCachedPhotos(boolean clearFirst) {
		if (!dba.isOpen())
			dba = (DBA_Pics) dba.openToRead();

		Cursor cursor = dba.queryAll(currentLimit);
		Log.e("i", "THE SIZE OF THE DB IS " + cursor.getCount());
		// A narrower range with no rows falls back to PICS_ALL with a toast. The cursor still
		// holds the old query, though. For example, PICS_WEEK with 0 rows resets the limit, shows
		// the week message and returns false without filling the pager.
		if (cursor != null && cursor.getCount() < 1 && currentLimit != PICS_ALL) {
			int time_id = -1;

			switch (currentLimit) {
			case PICS_WEEK:
				time_id = R.string.week;
				break;
			case PICS_MONTH:
				time_id = R.string.month;
				break;
			case PICS_YEAR:
				time_id = R.string.year;
				break;
			}

			currentLimit = PICS_ALL;
			Resources res = getResources();
			final String s1 = res.getString(R.string.noImagesThisSort) + " " + res.getString(time_id);

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					invalidateOptionsMenu();
					Toast.makeText(LoginScreen.this, s1, Toast.LENGTH_SHORT).show();
				}
			});
		}

		if (cursor != null && cursor.getCount() >= 1) {
			ArrayList<Pic> pics = new ArrayList<Pic>();
			while (cursor.moveToNext()) {
				Pic pic = Pic.setFromCursor(cursor);
				pics.add(pic);
			}
			cursor.close();

			populatePager(pics, clearFirst);
			hideProgDialog();

			return allPhotoReqsDone;
		}

		cursor.close();
		return false;
	}

	/**
	 * Restarts the whole chain from friends, but only when no download is running and the device
	 * is online. Clearing allPhotoReqsDone keeps cached rows from stopping the network step.
	 */
	private void refreshData() {

		if (!isAnyReqRunning() && isOnline(LoginScreen.this, true)) {
			Toast.makeText(LoginScreen.this, R.string.refreshing, Toast.LENGTH_SHORT).show();
			forceRefresh = true;
			forceRefreshOfAbar = true;
			allPhotoReqsDone = false;
			getFriends();
		}
	}

	private void doOnLoginStuff() {
		swapViews(true);
	}

	/**
	 * true hides the login page and shows the yes/no buttons; false shows the login page and hides
	 * the buttons while keeping their space.
	 */
	private void swapViews(boolean loggedIn) {
		int loginVisibility = loggedIn ? View.GONE : View.VISIBLE;
		int buttonsVisibility = loggedIn ? View.VISIBLE : View.INVISIBLE;

		login_page.setVisibility(loginVisibility);
		mButtons.setVisibility(buttonsVisibility);
	}

	/**
	 * Stores the id first, because onCreateOptionsMenu reads menuID when the rebuild runs on the
	 * UI thread.
	 */
	private void swapMenus(int id) {
		menuID = id;

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				invalidateOptionsMenu();
			}
		});
	}

	/**
	 * Fetches the user's friends and saves their ids, comma-terminated: ids 11 and 22 become
	 * "11,22,". It then clears a_ids and starts getAlbums.
	 */
	private void getFriends() {
		if (!friendReqRunning) {
			friendReqRunning = true;
			Request.GraphUserListCallback callback = new Request.GraphUserListCallback() {

				@Override
				public void onCompleted(List<GraphUser> users, Response response) {
					friendReqRunning = false;
					String s = "";
					if (users != null) {
						for (int i = 0; i < users.size(); i++)
							s += users.get(i).getId() + ",";
					}

					com.facebook.FacebookRequestError error = response.getError();

					// On an error the chain stops here; only the dialog is hidden, and the cached
					// stages stay as they were.
					if (error != null) {
						Log.e("e", "FacebookRequestError : " + error.getErrorMessage());
						hideProgDialog();
					} else {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LoginScreen.this);
						prefs.edit().putString("friend_ids", s).commit();
						u_ids = prefs.getString("friend_ids", "").split(",");
						haveFriends = true;
						// The new chain collects the album ids anew.
						a_ids.clear();
						getAlbums();
					}
				}
			};

			Request.newMyFriendsRequest(Session.getActiveSession(), callback).executeAsync();
		}
	}

	/**
	 * Sends album requests for the next 50 friends. Example with 120 friends: block 1 covers
	 * indexes 0-49, block 2 covers 50-99 and block 3 covers 100-119. Counters 50 and 100 each
	 * start the next block, and 120 saves the ids and calls getPhotos.
	 */
	private void getAlbums() {
		if (!albumReqRunning) {
			albumReqRunning = true;

			Log.e("i", "SIZE OF FRIENDS IS " + u_ids.length);

			// Friends are queried in batches of 50; the last callback of a batch starts the next one
			albumReqBlock++;
			int realStartPoint = (albumReqBlock - 1) * 50;

			RequestBatch requestBatch = new RequestBatch();

			String token = Session.getActiveSession().getAccessToken();

			for (int i = 0; i < 50 && realStartPoint + i < u_ids.length; i++) {
				String u_id = u_ids[realStartPoint + i];

				// The large limit asks for every album of the friend in a single page, and only id
				// and type are returned.
				String r_url = u_id + "/albums?access_token=" + token + "&fields=id,type&limit=20000";

				requestBatch.add(new Request(Session.getActiveSession(), r_url, null, null, new Request.Callback() {

					@Override
					public void onCompleted(Response response) {
						GraphObject graphObject = response.getGraphObject();

						if (graphObject != null) {
							JSONArray ja = (JSONArray) graphObject.getProperty("data");

							for (int y = 0; y < ja.length(); y++) {
								try {
									JSONObject jo_data = ja.getJSONObject(y);

									if (jo_data.isNull("id") || jo_data.isNull("type")) {
										continue;
									}

									String type = jo_data.getString("type");

									// Only wall, normal and mobile albums are kept; entries
									// missing an id or a type are skipped.
									if (type.equals("wall") || type.equals("normal") || type.equals("mobile")) {
										a_ids.add(jo_data.getString("id"));
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}

						// Counted for every response, including ones without data, so a failed
						// friend still lets the batch finish.
						friendReqCounter++;

						Log.e("i", "friendReqCounter is NOW " + friendReqCounter);

						if (friendReqCounter == u_ids.length) {
							String s = "";

							// Joined without a trailing comma, unlike friend_ids; a_ids keeps its
							// contents for the photo stage.
							for (int i = 0; i < a_ids.size(); i++) {
								if (i != 0)
									s += ",";

								s += a_ids.get(i);
							}

							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LoginScreen.this);
							prefs.edit().putString("album_ids", s).commit();
							haveAlbums = true;
							// The chain is done: the next one starts at block 1 again.
							albumReqRunning = false;
							albumReqBlock = friendReqCounter = 0;

							Log.e("i", "a_ids is now THIS BIG " + a_ids.size());

							getPhotos();
						} else if (friendReqCounter == albumReqBlock * 50) {
							Log.e("i", "going for more albums albumReqBlock - " + albumReqBlock);
							// The running flag must be cleared first, or the guard in getAlbums
							// would return without sending the next block.
							albumReqRunning = false;
							getAlbums();
						}
					}
				}));
			}

			requestBatch.executeAsync();
		}
	}

	/**
	 * Starts the next 50-album photo batch unless one is already running; a batch callback clears
	 * the flag before calling this again.
	 */
	private void getPhotos() {
		if (!photoReqRunning) {
			photoReqRunning = true;
			Log.e("i", "going to go request photos now");

			doPhotoReq();
		}
	}

	private void doPhotoReq() {
		// The block is incremented before the task starts, and the task reads it to compute its
		// start index.
		photoReqBlock++;
		new AsyncPhoto().execute();
	}

	/**
	 * Builds one batch of up to 50 album photo requests and runs it with executeAndWait inside
	 * doInBackground. UI changes made from its callbacks are posted with runOnUiThread.
	 */
	private class AsyncPhoto extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... notUsed) {
			RequestBatch requestBatch = new RequestBatch();
			int realStartPoint = (photoReqBlock - 1) * 50;

			final String token = Session.getActiveSession().getAccessToken();
			Session session = Session.getActiveSession();

			for (int i = 0; i < 50 && realStartPoint + i < a_ids.size(); i++) {
				String a_id = a_ids.get(realStartPoint + i);

				// Asks for each photo's id, source URL, creation time and owner, all in one page.
				String r_url = a_id + "/photos?access_token=" + token + "&fields=id,source,created_time,from&limit=20000";

				requestBatch.add(new Request(session, r_url, null, null, new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						GraphObject graphObject = response.getGraphObject();

						try {
							if (graphObject != null) {
								JSONArray data = (JSONArray) graphObject.getProperty("data");
								ArrayList<Pic> new_pics = new ArrayList<Pic>();

								if (data != null) {
									for (int y = 0; y < data.length(); y++) {
										JSONObject jo_data = null;

										if (!data.isNull(y))
											jo_data = data.getJSONObject(y);

										if (jo_data != null) {
											Pic pic = new Pic();
											if (!jo_data.isNull("id"))
												pic.set_p_id(jo_data.getLong("id"));

											if (!jo_data.isNull("source"))
												pic.set_source(jo_data.getString("source"));

											if (!jo_data.isNull("created_time"))
												pic.set_created_time(DateUtils.toDateFromLongFormat(jo_data.getString("created_time")).getTime());

											if (!jo_data.isNull("from")) {
												JSONObject jo_from = jo_data.getJSONObject("from");

												if (!jo_from.isNull("name"))
													pic.set_u_name(jo_from.getString("name"));

												if (!jo_from.isNull("id"))
													pic.set_u_id(jo_from.getLong("id"));
											}

											// Only photos that pass Pic.isValid are saved.
											if (pic.isValid())
												new_pics.add(pic);
										}
									}
								}

								// Each album's photos are written to the database as soon as its
								// response arrives.
								commitToDB(new_pics);

								// The counter is checked before it is incremented, so this first
								// runs on the seventh album response that has data.
								if (photoReqCounter > 5 && !gotFirstPhotos) {
									gotFirstPhotos = true;
									startShowingPics();
									hideProgDialog();
								}
							}

							photoReqCounter++;

							// After the last album, the done flag is persisted and the counters
							// reset, then control falls through to the tail below. Any other
							// response returns early, starting the next batch when it reaches a 50
							// boundary; for example, counter 100 with block 2 starts block 3.
							if (photoReqCounter == a_ids.size()) {
								savePhotoReqsDone();
								photoReqBlock = photoReqCounter = 0;
							} else {
								if (photoReqCounter == photoReqBlock * 50) {
									Log.e("i", "going for more albums photoReqBlock - " + photoReqBlock);
									photoReqRunning = false;
									getPhotos();
								}
								return;
							}
						} catch (JSONException e) {
							e.getStackTrace();
							Log.w("Facebook-Example", "JSON Error in response : " + e.toString());
							hideProgDialog();
						} catch (FacebookError e) {
							Log.w("Facebook-Example", "Facebook Error: " + e.getMessage());
							showError(e.getMessage());
							hideProgDialog();
						}

						// This tail runs only after the last response or after an exception. It
						// clears the running flag and reloads the pager from the database.
						photoReqRunning = false;
						doneInitRequest = true;

						if (forceRefreshOfAbar)
							forceRefreshOfAbar = false;

						runOnUiThread(new Runnable() {
							public void run() {
								checkForCachedPhotos(true);
								// With no unseen photo left the call above keeps the dialog.
								hideProgDialog();
							}
						});
					}

				}));
			}

			requestBatch.executeAndWait();
			return null;
		}
	}

	/**
	 * Resets the info area and returns to page 0 before adding photos. The first fill also shows
	 * the buttons and switches to the full menu.
	 */
	private void populatePager(ArrayList<Pic> pics, boolean clearFirst) {
		if (mPager != null) {
			mAdapter.updateInfoCon(0);
			mPager.setCurrentItem(0, false);

			mAdapter.addToPager(pics, clearFirst);
			if (!poppedPager) {
				mButtons.setVisibility(View.VISIBLE);
				isButtonsOpen = true;
				setModeFriends();
			}

			poppedPager = true;
		}
	}

	/**
	 * Fills the pager from the database on the UI thread and enables paging with the full menu.
	 */
	private void startShowingPics() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				checkForCachedPhotos(true);
			}
		});

		setModeFriends();
	}

	/**
	 * When the adapter reports a photo id other than -1, its viewed status is recorded in the
	 * database and the photo is removed from the pager.
	 */
	private void removePic() {
		final Long id = mAdapter.getCurrentPhotoId();

		if (id != -1) {
			commitViewedStatus(id);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mAdapter.removePic();
				}
			});
		}
	}

	/**
	 * Posts a like for the current photo. Paging stays disabled until the response arrives so that
	 * the current photo cannot change. The callback removes the photo and records it as viewed
	 * whether or not the request succeeded.
	 */
	private void sendLike() {
		if (!likeReqRunning && isOnline(LoginScreen.this, true)) {
			likeReqRunning = true;

			mPager.setPagingEnabled(false);

			final Long id = mAdapter.getCurrentPhotoId();
			Log.e("i", "PHOTO ID TO LIKE IS : " + id);
			if (id != -1) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mAdapter.showSpinnerOnCurrent();
					}
				});

				Request.Callback callback = new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mAdapter.removePic();
							}
						});
						commitViewedStatus(id);
						likeReqRunning = false;
						mPager.setPagingEnabled(true);
					}
				};

				new Request(Session.getActiveSession(), "/" + id + "/likes", null, HttpMethod.POST, callback).executeAsync();
			} else {
				mPager.setPagingEnabled(true);
				likeReqRunning = false;
			}
		}
	}

	private void commitToDB(ArrayList<Pic> pics) throws JSONException {
		dba.insertPics(pics);
	}

	private void commitViewedStatus(Long id) {
		dba.updateStatus(id);
	}

	/**
	 * Stores one string preference synchronously; updateView uses it to keep the access token.
	 */
	private void save(String name, String data) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LoginScreen.this);
		prefs.edit().putString(name, data).commit();
		Log.e("i", "The data saved was " + name);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The session needs the activity result to finish a login that went through another
		// activity.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	private void zoomOutAndToggle() {
		toggleProfile(2, false, false);
	}

	/**
	 * src 1 toggles only if the move matches the flags: into low profile when wanted, or out of it
	 * when allowed. Any other src always toggles. Toggling does nothing without a valid session or
	 * during the tour. Entering low profile dims the system bars, hides the action bar and
	 * buttons, and disables paging.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void toggleProfile(int src, boolean lowProfileWanted, boolean lowProfileAllowed) {
		if (isValidSession && !testingItOut && (src != 1 || (isLowProfile && lowProfileAllowed) || (!isLowProfile && lowProfileWanted))) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				getWindow().getDecorView().setSystemUiVisibility(isLowProfile ? View.SYSTEM_UI_FLAG_VISIBLE : View.SYSTEM_UI_FLAG_LOW_PROFILE);
			}

			int vis = isLowProfile ? View.VISIBLE : View.INVISIBLE;
			if (poppedPager) {
				mButtons.setVisibility(vis);
			}

			if (isLowProfile) {
				abar.show();
			} else {
				abar.hide();
			}

			mPager.setPagingEnabled(isLowProfile);

			isLowProfile = !isLowProfile;
		}
	}

	private void showError(final String message) {
		Log.e("i", "ShowError : " + message);
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(LoginScreen.this, getResources().getString(R.string.there_was_an_error) + " : " + message, Toast.LENGTH_SHORT)
								.show();
			}
		});
	}

	/**
	 * Choosing the range that is already active does nothing; otherwise the pager reloads from the
	 * database.
	 */
	private void sortPics(int sort_type) {
		if (currentLimit != sort_type) {
			currentLimit = sort_type;
			checkForCachedPhotos(true);
		}
	}

	private void setModeFriends() {
		mPager.setPagingEnabled(true);
		swapMenus(1);
	}

	private void startTour() {
		testingItOut = true;

		toggleHelpPane();
	}

	/**
	 * Ending the tour also records it as seen, so it does not start by itself on later launches.
	 */
	private void endTour() {
		testingItOut = false;
		helpSeen();
		toggleHelpPane();
	}

	/**
	 * Shows the help pages in place of the login page and pager. Leaving the tour also rewinds the
	 * help pager to its first page.
	 */
	private void toggleHelpPane() {
		Log.e("i", "toggleHelpPane : " + testingItOut);
		if (testingItOut) {
			help_page_con.setVisibility(View.VISIBLE);
			login_page.setVisibility(View.GONE);
			mPager.setVisibility(View.GONE);
		} else {
			help_page_con.setVisibility(View.GONE);
			login_page.setVisibility(View.VISIBLE);
			mPager.setVisibility(View.VISIBLE);
			help_pager.setCurrentItem(0, false);
		}
	}

	/**
	 * Locks the current orientation so that rotation cannot recreate the activity while downloads
	 * are running. The dialog is created once and reused, and it cannot be cancelled.
	 */
	private void showProgDialog() {
		lockOrientation();

		if (progressDialog == null) {
			progressDialog = new ProgressDialog(LoginScreen.this);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getResources().getString(R.string.downloading));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}

		if (!progressDialog.isShowing()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog.show();
				}
			});
		}
	}

	/**
	 * Orientation is always unlocked, even when no dialog is showing.
	 */
	private void hideProgDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog.dismiss();
				}
			});
		}

		unlockOrientation();
	}

	private void lockOrientation() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}
	}

	private void unlockOrientation() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	/**
	 * Persisted so that a fresh launch reads the flag in onCreate and can rely on cached photos.
	 */
	private void savePhotoReqsDone() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LoginScreen.this);
		prefs.edit().putBoolean("allPhotoReqsDone", true).commit();

		allPhotoReqsDone = true;
	}

	boolean hasBeenShown = false;

	/**
	 * Starts the tour on the very first launch, judged by the "help_shown" preference.
	 */
	private void checkIfFirstTime() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LoginScreen.this);
		hasBeenShown = prefs.getBoolean("help_shown", false);

		if (!hasBeenShown)
			startTour();
	}

	private void helpSeen() {
		if (!hasBeenShown) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LoginScreen.this);
			prefs.edit().putBoolean("help_shown", true).commit();

			hasBeenShown = true;
		}
	}

	/**
	 * Likes are not counted, so a refresh can start while a like is pending.
	 */
	private boolean isAnyReqRunning() {
		return friendReqRunning || albumReqRunning || photoReqRunning;
	}

	public int getCurrentLimit() {
		return currentLimit;
	}

	private class SessionStatusCallback implements Session.StatusCallback {

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			updateView();

		}
	}

	/**
	 * An open session marks the session valid, shows the photo UI, stores the token and continues
	 * the download chain. If the session is not open and the tour is on, the flag is cleared and
	 * startTour sets it again, which reshows the help pane.
	 */
	private void updateView() {
		Session session = Session.getActiveSession();

		if (session.isOpened()) {
			Log.e("i", "SESSION IS OPEN FOR BUSINESS");
			isValidSession = true;
			doOnLoginStuff();

			save("token", session.getAccessToken());
			determineNextFBStep();
		} else {
			if (testingItOut) {
				testingItOut = false;
				startTour();
			}
		}
	}

	/**
	 * A session that is neither open nor closed is opened asking for photo and publish
	 * permissions. A closed session goes through openActiveSession, which builds a new one.
	 */
	private void onClickLogin() {
		List<String> perms = new ArrayList<String>();
		perms.add("friends_photos");
		perms.add("publish_actions");

		Session session = Session.getActiveSession();

		if (!session.isOpened() && !session.isClosed()) {
			try {
				session.openForPublish(new Session.OpenRequest(this).setPermissions(perms).setCallback(statusCallback));
			} catch (Exception e) {
				Toast.makeText(LoginScreen.this, R.string.there_was_an_error, Toast.LENGTH_SHORT).show();
			}
		} else {
			Session.openActiveSession(this, true, statusCallback);
		}
	}

	/**
	 * Clears the token and resets the menu, pager and views. A new unopened session is then made
	 * active, so the next login starts from a fresh state.
	 */
	private void tryToLogout() {
		Session session = Session.getActiveSession();

		if (!session.isClosed()) {
			session.closeAndClearTokenInformation();
			Log.e("i", "logging out!");
			poppedPager = false;
			swapMenus(0);
			mPager.setPagingEnabled(false);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					abar.setTitle("FBphotos");
					abar.setSubtitle(null);
					mAdapter.returnToStart();
					isButtonsOpen = false;

					swapViews(false);
				}
			});

			session = new Session.Builder(LoginScreen.this).setApplicationId(APP_ID).build();
			Session.setActiveSession(session);

			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
			}
		}
	}

	/**
	 * Returns true only when an active network is connected. Otherwise it returns false, and also
	 * shows a toast when displayError is set.
	 */
	public static boolean isOnline(Context context, boolean displayError) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		} else {
			if (displayError)
				displayNoConnectionError(context);
			return false;
		}
	}

	public static void displayNoConnectionError(Context context) {
		Toast.makeText(context, R.string.noNetMessage, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Serves the two fixed help pages: page 0's link moves to page 1, and page 1's link ends the
	 * tour. Each page is inflated when requested and added to the pager, and its root view serves
	 * as the page's key object.
	 */
	private class HelpAdapter extends PagerAdapter {

		private ViewPager mHelpPager;

		public HelpAdapter(ViewPager help_pager) {
			this.mHelpPager = help_pager;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public void destroyItem(View v, int i, Object o) {
			((ViewPager) v).removeView((View) o);
		}

		@Override
		public boolean isViewFromObject(View v, Object o) {
			return v == o;
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public Object instantiateItem(View collection, int position) {

			LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup viewGroup;

			if (position == 0) {
				viewGroup = (ViewGroup) inflater.inflate(R.layout.page_help_0, null);
				TextView nextPage = (TextView) viewGroup.findViewById(R.id.nextPage);

				nextPage.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mHelpPager.setCurrentItem(1);
					}
				});
			} else {
				viewGroup = (ViewGroup) inflater.inflate(R.layout.page_help_1, null);
				TextView endTour = (TextView) viewGroup.findViewById(R.id.endTour);

				endTour.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						endTour();
					}
				});
			}

			((ViewPager) collection).addView(viewGroup, 0);

			return viewGroup;
		}
	}
}
