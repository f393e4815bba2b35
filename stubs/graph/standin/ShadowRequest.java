/*
 * Part of the Graph API stand-in: the SDK's Request.createConnection without its
 * setChunkedStreamingMode(0), with which the JDK's HttpURLConnection (the SDK's HTTP stack on
 * Android is another) refuses every GET. Registered in robolectric.properties.
 */
package standin;

import com.facebook.Request;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(Request.class)
public class ShadowRequest {

	@Implementation
	protected static HttpURLConnection createConnection(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestProperty("User-Agent", ReflectionHelpers.<String>callStaticMethod(Request.class, "getUserAgent"));
		connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
		return connection;
	}
}
