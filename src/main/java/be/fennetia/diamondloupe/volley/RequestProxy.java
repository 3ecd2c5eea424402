/*
 * Holds one Volley RequestQueue created from the given context, and on the first image request
 * adds an ImageLoader backed by a BitmapLruCache whose size comes from the device memory class.
 * Callers fetch images through loadImage and cancel queued requests by tag through cancelAll.
 */
package be.fennetia.diamondloupe.volley;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import be.fennetia.diamondloupe.util.BitmapLruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class RequestProxy {
	private RequestQueue requestQueue;
	private Context context;
	private ImageLoader imageLoader;

	RequestProxy(Context context) {
		this.context = context;
		requestQueue = Volley.newRequestQueue(context);
	}

	/**
	 * Cancels each queued request whose tag equals the given object.
	 */
	public void cancelAll(Object tag) {
		requestQueue.cancelAll(tag);
		Log.d("RequestProxy", "cancelAll: " + tag);
	}

	public ImageLoader.ImageContainer loadImage(String url, ImageLoader.ImageListener listener) {
		// The loader and its cache are built on first use and then reused, so every later image
		// request shares one cache.
		if (imageLoader == null) {
			imageLoader = new ImageLoader(requestQueue, new BitmapLruCache(getDefaultCacheSize()));
		}
		
		// Asks the loader to scale decoded bitmaps to at most 500 by 500 pixels.
		return imageLoader.get(url, listener, 500,
				500);
	}

    /**
	 * Returns the default cache size, 1/8 of the available memory
	 * for this memory class.
	 */
	public int getDefaultCacheSize() {
	    final ActivityManager am =
	            ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));

	    // getMemoryClass is in megabytes; e.g. a class of 64 gives 1024*1024*64/8 = 8388608, an
	    // eighth of that memory counted in bytes.
	    return 1024 * 1024 * am.getMemoryClass() / 8;
	}

}
