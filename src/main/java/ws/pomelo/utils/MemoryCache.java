/*
 * Thin wrapper over one synchronized map; get cannot tell a url stored with a null bitmap from one
 * never stored, because both return null.
 */
package ws.pomelo.utils;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * ImageLoader's bitmaps by url. The map is synchronized because the loader threads write to it
 * while the UI thread reads; a failed load is stored as null.
 */
public class MemoryCache {
	private Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	public Bitmap get(String url) {
		return cache.get(url);
	}

	public void put(String url, Bitmap bitmap) {
		cache.put(url, bitmap);
	}

	public void clear() {
		cache.clear();
	}
}
