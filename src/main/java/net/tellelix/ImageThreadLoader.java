/*
 * Loads bitmaps from URLs into a process-wide LRU memory cache whose size is counted in kilobytes.
 * loadImage returns a cached bitmap at once and calls the listener on the caller's thread.
 * Otherwise it queues the request, starts or restarts one worker thread, and returns null. The
 * worker drains the shared queue, downloads each image with readBitmapFromNetwork, caches it, and
 * posts the listener call through a Handler tied to the thread that built the loader.
 */
package net.tellelix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImageThreadLoader {
	private static final String TAG = "ImageThreadLoader";
	/**
	 * Static, so every instance shares one cache keyed by the URL string; only the first
	 * constructor call creates and sizes it.
	 */
	private static LruCache<String, Bitmap> mMemoryCache = null;

	/**
	 * Shared by loadImage callers and the worker; each add and remove is atomic, and the worker
	 * takes from the front, so requests run in arrival order.
	 */
	private final List<QueueItem> queue = Collections.synchronizedList(new ArrayList<QueueItem>());
	private final Handler handler = new Handler();
	private QueueRunner runner = new QueueRunner();

	/**
	 * A thread can be started only once, so loadImage swaps in a new Thread over the same runner
	 * after this one ends.
	 */
	private Thread thread = new Thread(runner);

	public ImageThreadLoader() {
		// Get max available VM memory, exceeding this amount will throw an OutOfMemory exception.
		// Stored in kilobytes as LruCache takes an int in its constructor.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = maxMemory / 8;
		// Example: a 64 MB heap gives maxMemory 65536 KB and a 8192 KB cache; later instances
		// compute cacheSize but never use it.
		if (mMemoryCache == null) {
			mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					// The cache size will be measured in kilobytes rather than number of items.
					return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
				}
			};
		}

	}

	/**
	 * A bad URL throws before anything is queued. On a cache miss the listener fires later on the
	 * handler's thread, and never if the download fails.
	 */
	public Bitmap loadImage(String url, ImageLoadedListener listener) throws MalformedURLException {
		Bitmap bmp = null;

		if (mMemoryCache.get(url) != null) {
			bmp = mMemoryCache.get(url);
			if (listener != null)
				listener.imageLoaded(bmp);
		} else {
			QueueItem item = new QueueItem();
			item.url = new URL(url);
			item.listener = listener;
			// An item added just as the worker finds the list empty may wait until the next call
			// restarts the thread.
			queue.add(item);

			// While the worker is running, its loop picks up the new item, so only NEW and
			// TERMINATED need a start.
			if (thread.getState() == Thread.State.NEW) {
				thread.start();
			} else if (thread.getState() == Thread.State.TERMINATED) {
				thread = new Thread(runner);
				thread.start();
			}
		}

		return bmp;
	}

	private class QueueRunner implements Runnable {

		/**
		 * The lock is on the shared runner, so an old and a replacement thread cannot drain the
		 * queue at the same time; the thread ends once the queue is empty.
		 */
		public void run() {
			synchronized (this) {
				while (queue.size() > 0) {
					final QueueItem item = queue.remove(0);

					// The same URL can be queued twice, or loaded after it was queued; this check
					// skips a second download.
					if (mMemoryCache.get(item.url.toString()) != null) {
						// already in Cache
						handler.post(new Runnable() {
							public void run() {
								if (item.listener != null)
									item.listener.imageLoaded(mMemoryCache.get(item.url.toString()));
							}
						});
						continue;
					} else {
						// Blocks this thread on the network; on null the item is dropped and no
						// callback runs.
						final Bitmap bmp = readBitmapFromNetwork(item.url);
						if (bmp != null) {
							// Cached before the callback is posted, so a loadImage call made from
							// inside the listener already hits the cache.
							mMemoryCache.put(item.url.toString(), bmp);
							handler.post(new Runnable() {
								public void run() {
									if (item.listener != null)
										item.listener.imageLoaded(bmp);
								}
							});
						}
					}
				}
			}

		}
	}

	public interface ImageLoadedListener {
		public void imageLoaded(Bitmap imageBitmap);
	}

	final private class QueueItem {
		public URL url;
		public ImageLoadedListener listener;
	}

	/**
	 * Returns null on I/O failure, and also when BitmapFactory cannot decode the data; it blocks
	 * the calling thread.
	 */
	public static Bitmap readBitmapFromNetwork(URL url) {
		InputStream is = null;
		BufferedInputStream bis = null;
		try {
			URLConnection conn = url.openConnection();
			conn.connect();
			is = conn.getInputStream();
			bis = new BufferedInputStream(is);
			return BitmapFactory.decodeStream(bis);
		} catch (MalformedURLException e) {
			Log.d(TAG, "Bad ad URL", e);
			return null;
		} catch (IOException e) {
			Log.d(TAG, "Could not get remote ad image", e);
			return null;
		} finally {
			// A failure while closing is only logged, so the decoded bitmap is still returned.
			try {
				if (is != null) {
					is.close();
				}

				if (bis != null) {
					bis.close();
				}
			} catch (IOException e) {
				Log.w(TAG, "Error closing stream.");
			}
		}
	}
}
