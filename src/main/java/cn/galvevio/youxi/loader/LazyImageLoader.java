package cn.galvevio.youxi.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 异步图片加载：get() 立即返回已缓存的图片(没有则返回默认图)，
 * 其余的在后台线程下载，完成后在 UI 线程回调 ImageLoaderCallback。
 * 同一个 url 同时只下载一次。下载失败时回调的 bitmap 为 null。
 */
public class LazyImageLoader {

	public interface ImageLoaderCallback {
		void refresh(String url, Bitmap bitmap);
	}

	private static final int THREAD_COUNT = 3;

	private ImageManager mImageManager;

	private Handler mHandler = new Handler(Looper.getMainLooper());

	private ExecutorService mExecutor;

	// 正在下载的 url -> 等待回调的列表；只在 UI 线程 / 加锁下访问
	private final HashMap<String, List<ImageLoaderCallback>> mPending = new HashMap<String, List<ImageLoaderCallback>>();

	public LazyImageLoader(Context context) {
		mImageManager = new ImageManager(context);
	}

	public ImageManager getImageManager() {
		return mImageManager;
	}

	/**
	 * 返回内存里已有的图片，否则返回 defaultBitmap 并在后台加载，加载完成后回调 callback。
	 */
	public Bitmap get(Bitmap defaultBitmap, String url, ImageLoaderCallback callback) {
		if (TextUtils.isEmpty(url)) {
			return defaultBitmap;
		}
		Bitmap bitmap = mImageManager.getFromMemory(url);
		if (bitmap != null) {
			return bitmap;
		}
		enqueue(url, callback);
		return defaultBitmap;
	}

	/**
	 * 预加载：总是在 UI 线程回调一次(已缓存的也回调，失败时 bitmap 为 null)。
	 */
	public void load(String url, final ImageLoaderCallback callback) {
		final String u = url;
		final Bitmap bitmap = TextUtils.isEmpty(url) ? null : mImageManager.getFromMemory(url);
		if (bitmap != null || TextUtils.isEmpty(url)) {
			mHandler.post(new Runnable() {
				public void run() {
					if (callback != null) {
						callback.refresh(u, bitmap);
					}
				}
			});
			return;
		}
		enqueue(url, callback);
	}

	/**
	 * 丢弃排队中的下载和所有待回调；加载器之后仍可继续使用(它由 BaseApplication 共享)。
	 */
	public void destroy() {
		synchronized (this) {
			mPending.clear();
			if (mExecutor != null) {
				mExecutor.shutdownNow();
				mExecutor = null;
			}
		}
	}

	private void enqueue(final String url, ImageLoaderCallback callback) {
		synchronized (this) {
			List<ImageLoaderCallback> callbacks = mPending.get(url);
			if (callbacks != null) {
				// 已在下载，只登记回调
				if (callback != null && !callbacks.contains(callback)) {
					callbacks.add(callback);
				}
				return;
			}
			callbacks = new ArrayList<ImageLoaderCallback>();
			if (callback != null) {
				callbacks.add(callback);
			}
			mPending.put(url, callbacks);
			final List<ImageLoaderCallback> mine = callbacks;
			getExecutor().execute(new Runnable() {
				public void run() {
					final Bitmap bitmap = mImageManager.load(url);
					mHandler.post(new Runnable() {
						public void run() {
							deliver(url, mine, bitmap);
						}
					});
				}
			});
		}
	}

	private void deliver(String url, List<ImageLoaderCallback> callbacks, Bitmap bitmap) {
		List<ImageLoaderCallback> toCall;
		synchronized (this) {
			// destroy() 之后的旧任务不再回调
			if (mPending.get(url) != callbacks) {
				return;
			}
			mPending.remove(url);
			toCall = new ArrayList<ImageLoaderCallback>(callbacks);
		}
		for (ImageLoaderCallback cb : toCall) {
			cb.refresh(url, bitmap);
		}
	}

	private ExecutorService getExecutor() {
		if (mExecutor == null) {
			mExecutor = Executors.newFixedThreadPool(THREAD_COUNT, new ThreadFactory() {
				private int count = 0;

				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "LazyImageLoader-" + (++count));
					t.setDaemon(true);
					t.setPriority(Thread.NORM_PRIORITY - 1);
					return t;
				}
			});
		}
		return mExecutor;
	}
}
