package be.fennetia.diamondloupe.volley;

import android.content.Context;

/**
 * The one Volley entry point of the app: created at application start, it holds the
 * {@link RequestProxy} (request queue and image loader) that every screen shares.
 */
public class RequestManager {

	private static RequestManager instance;

	private final RequestProxy requestProxy;

	private RequestManager(Context context) {
		requestProxy = new RequestProxy(context.getApplicationContext());
	}

	public static synchronized RequestManager getInstance(Context context) {
		if (instance == null) {
			instance = new RequestManager(context);
		}
		return instance;
	}
}
