/*
 * Stand-in for Facebook's login, which can't run here. It signs in through the SDK's own paths
 * with a token that the Graph stand-in accepts: cacheToken leaves the token in the SDK's token
 * cache as an earlier login would; answer runs the login activity that the SDK started and gives
 * its web dialog the redirect that Facebook's login page ends with, then hands the activity's
 * result back to the app.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;

import java.util.Arrays;
import java.util.Date;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class FacebookLogin {

	private static final long SIXTY_DAYS_MS = 60L * 24 * 60 * 60 * 1000;

	public static void cacheToken(Context app, String token) {
		Bundle bundle = new Bundle();
		TokenCachingStrategy.putToken(bundle, token);
		TokenCachingStrategy.putExpirationDate(bundle, new Date(System.currentTimeMillis() + SIXTY_DAYS_MS));
		TokenCachingStrategy.putLastRefreshDate(bundle, new Date());
		TokenCachingStrategy.putSource(bundle, AccessTokenSource.WEB_VIEW);
		// Every cached token carries both permissions whatever a user would grant, while a real
		// Facebook login caches only the permissions that were accepted.
		TokenCachingStrategy.putPermissions(bundle, Arrays.asList("friends_photos", "publish_actions"));
		new SharedPreferencesTokenCachingStrategy(app.getApplicationContext()).save(bundle);
	}

	/** Answers the login that app started: signs in with token, or cancels when token is null. */
	public static void answer(Activity app, String token) {
		ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, started.intent);
		shadowOf(controller.get()).setCallingPackage(app.getPackageName());
		Activity login = controller.setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView webView = ReflectionHelpers.getField(dialog, "webView");
		String redirect = token == null ? "fbconnect://cancel"
				: "fbconnect://success#access_token=" + token + "&expires_in=" + SIXTY_DAYS_MS / 1000;
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(app).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
	}
}
