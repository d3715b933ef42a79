/*
 * Shows network images in ImageViews. A bitmap already in memory is set at once. Otherwise the
 * default drawable is shown (when asked for), and a three-thread pool loads the bitmap through an
 * ImageManager shared with LazyImageLoader when the application provides one. The result is posted
 * to the main thread. A static weak map holds the latest url each view asked for, and a posted
 * result is applied only if the view still wants that url, so a reused list cell never takes an
 * older request's image. Images wider than the target width are scaled down, keeping their aspect
 * ratio.
 */
package cn.galvevio.youxi.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.BaseApplication;
import cn.galvevio.youxi.loader.ImageManager;
import cn.galvevio.youxi.loader.LazyImageLoader;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 给 ImageView 显示网络图片：先显示默认图，后台取图(与 LazyImageLoader 共用 ImageManager 的缓存)，
 * 取到后在 UI 线程设置，并确认该 ImageView 仍然要这个 url(列表复用 view 时不会错位)。
 * 取图失败则保留默认图。
 */
public class ImageLoader {

	private static final String TAG = "ImageLoader";

	// 每个 ImageView 当前要显示的 url(不用 setTag，因为 adapter 自己用 tag 放 holder)
	private static final Map<ImageView, String> sWanted = new WeakHashMap<ImageView, String>();

	// 没有 BaseApplication 时用的共享缓存
	private static ImageManager sImageManager;

	private static ExecutorService sExecutor;

	/**
	 * Bound to the main looper, so the posted Runnable calls setImageBitmap on the UI thread
	 * whichever pool thread finished the load.
	 */
	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	private ImageManager mImageManager;

	private int mDefaultRes;

	// 目标宽度(px)，大于 0 时宽于它的图片按比例缩小
	private int mWidth;

	public ImageLoader(Context context) {
		this(context, R.drawable.gamehall_logo_default_60, 0);
	}

	public ImageLoader(Context context, int defaultRes) {
		this(context, defaultRes, 0);
	}

	public ImageLoader(Context context, int defaultRes, int width) {
		mDefaultRes = defaultRes;
		mWidth = width;
		mImageManager = getImageManager(context);
	}

	public void displayImage(String key, String url, ImageView imageView) {
		displayImage(key, url, imageView, true);
	}

	/**
	 * @param showDefault 是否先显示默认图(图片还没显示过时传 true；false 时保留当前图片直到新图到达)
	 */
	public void displayImage(String key, final String url, final ImageView imageView, boolean showDefault) {
		if (imageView == null) {
			return;
		}
		synchronized (sWanted) {
			// Recorded before any early return, so an empty url or a memory hit also overrides an
			// older load still running for this view: when that load posts, it finds a different
			// url here and is dropped.
			sWanted.put(imageView, url);
		}
		if (TextUtils.isEmpty(url)) {
			imageView.setImageResource(mDefaultRes);
			return;
		}
		// 内存里有就直接显示(不做 IO)
		Bitmap cached = scale(mImageManager.getFromMemory(url));
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		if (showDefault) {
			imageView.setImageResource(mDefaultRes);
		}
		getExecutor().execute(new Runnable() {
			public void run() {
				// Runs on a pool thread, where load may do IO; a null result ends here, leaving
				// the default or previous image on the view.
				final Bitmap bitmap = scale(mImageManager.load(url));
				if (bitmap == null) {
					Log.e(TAG, "no image for " + url);
					return;
				}
				sHandler.post(new Runnable() {
					public void run() {
						String wanted;
						synchronized (sWanted) {
							wanted = sWanted.get(imageView);
						}
						// Example: a view is bound to url A and then reused for url B before A
						// arrives; wanted is B, so A's bitmap is dropped, and B's own load sets
						// its image later.
						if (url.equals(wanted)) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private Bitmap scale(Bitmap bitmap) {
		if (bitmap == null || mWidth <= 0 || bitmap.getWidth() <= mWidth) {
			return bitmap;
		}
		// Example: a 400x300 bitmap with mWidth 200 gives 300*200/400 = 150, so the result is
		// 200x150; max(1, ...) keeps a very flat image from getting height 0.
		int height = Math.max(1, bitmap.getHeight() * mWidth / bitmap.getWidth());
		return Bitmap.createScaledBitmap(bitmap, mWidth, height, true);
	}

	/**
	 * Synchronized so that concurrent constructors create at most one fallback manager; the
	 * application's LazyImageLoader manager wins when present, so both loaders share one cache.
	 */
	private static synchronized ImageManager getImageManager(Context context) {
		Context app = context.getApplicationContext();
		if (app instanceof BaseApplication) {
			LazyImageLoader loader = ((BaseApplication) app).getImageLoader();
			if (loader != null) {
				return loader.getImageManager();
			}
		}
		if (sImageManager == null) {
			sImageManager = new ImageManager(app != null ? app : context);
		}
		return sImageManager;
	}

	private static synchronized ExecutorService getExecutor() {
		if (sExecutor == null) {
			// At most three loads run at once and the rest queue; daemon threads do not keep the
			// process alive, and the counter only gives each thread a distinct name.
			sExecutor = Executors.newFixedThreadPool(3, new ThreadFactory() {
				private int count = 0;

				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "ImageLoader-" + (++count));
					t.setDaemon(true);
					return t;
				}
			});
		}
		return sExecutor;
	}
}
