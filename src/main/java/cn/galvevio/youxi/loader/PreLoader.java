/*
 * Preloads a batch of cached JSON requests and images, reporting progress to a LoadListener.
 * Callers queue items with addJson and addImage, then call start. When the network is available,
 * start issues every queued request at once, and each callback bumps the shared currentCount.
 * Completion is signalled when currentCount reaches the combined size of both lists.
 * getPreLoadJsonStr separately reads a single cached body.
 */
package cn.galvevio.youxi.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import cn.galvevio.youxi.app.BaseApplication;
import cn.galvevio.youxi.cache.CacheConfig;
import cn.galvevio.youxi.cache.CacheManager;
import cn.galvevio.youxi.cache.CacheModel;
import cn.galvevio.youxi.cache.CacheResponse;
import cn.galvevio.youxi.task.TaskAdapter;
import cn.galvevio.youxi.task.TaskResult;
import cn.galvevio.youxi.util.NetWorkHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PreLoader {
	
	private Context context;
	
	/**
	 * Request configs queued by either addJson overload; their count is half of the progress
	 * total.
	 */
	private List<CacheConfig> jsonUrls;
	
	private List<String> imageUrls;
	
	private LazyImageLoader loader;
	
	CacheResponse cacheResponse;
	TaskAdapter taskAdapter;
	
	/**
	 * Shared by the JSON success, JSON error and image refresh callbacks, which all advance it by
	 * one.
	 */
	private int currentCount;
	
	/**
	 * Builds a default config for the url and asks CacheManager for the stored model, returning
	 * its body, or null when no model comes back; the callbacks do nothing here.
	 */
	public String getPreLoadJsonStr(String url){
		CacheConfig config =new CacheConfig();
		config.setUrl(url);
		CacheManager cacheManager = new CacheManager(context, config,  new CacheResponse() {

			@Override
			public void doResonse(Object json) {

			}

			@Override
			public void doError(TaskResult result) {
				
			}

			@Override
			public void doDataEmpty() {
				
			}
		});
		CacheModel cacheModel = cacheManager.getCacheModel(config.getType(), url,null);
		return cacheModel!=null?cacheModel.getBody():null;
	}
	
	/**
	 * start also zeroes this itself, so this is only needed for a reset outside a run.
	 */
	public void resetCurrentCount(){
		currentCount=0;
	}

	public PreLoader(Context context,LoadListener listener){
		this.context = context;
		this.listener = listener;
		jsonUrls = new ArrayList<CacheConfig>();
		imageUrls = new ArrayList<String>();
		// The context's application must be a BaseApplication, or this cast throws
		// ClassCastException.
		loader = ((BaseApplication) context.getApplicationContext()).getImageLoader();
	}

	private LoadListener listener;

	public void addJson(CacheConfig config) {
		jsonUrls.add(config);
	}
	/**
	 * Wraps the url in a CacheConfig whose other settings are left at their defaults.
	 */
	public void addJson(String url) {
		CacheConfig conf=new CacheConfig();
		conf.setUrl(url);
		addJson(conf);
	}

	public void addImage(String url) {
		imageUrls.add(url);
	}

	/*
	 * 开始加载：单个请求失败也计入进度，只有网络不可用时才返回失败
	 */
	public void start() {

		// Reset so that a repeated start counts from zero; the queued lists are not cleared, so
		// every item is requested again.
		currentCount=0;
		if(NetWorkHelper.isNetAvailable(context)){
			Iterator<CacheConfig> itr = jsonUrls.iterator();
			while (itr.hasNext()) {
				CacheConfig next = itr.next();
				new CacheManager(context, next,   new CacheResponse() {

					@Override
					public void doResonse(Object json) {
						currentCount++;
						// The total is recomputed from both list sizes on each callback. For
						// example, with 2 JSON requests and 3 images, onComplete fires on the
						// fifth callback.
						listener.onProgress(currentCount, getLoadJsonTotalCount() + getLoadPicTotalCount());

						// Json and image callbacks share currentCount, so completion waits for both
						// lists.
						if (currentCount == getLoadJsonTotalCount() + getLoadPicTotalCount()) {
							listener.onComplete();
						}
					}

					@Override
					public void doError(TaskResult result) {
						// A failed request still advances progress, so one failure cannot stall
						// completion.
						currentCount++;
						listener.onProgress(currentCount, getLoadJsonTotalCount() + getLoadPicTotalCount());
						if (currentCount == getLoadJsonTotalCount() + getLoadPicTotalCount()) {
							listener.onComplete();
						}
					}

					@Override
					public void doDataEmpty() {
						
					}
				}, true);
			}

			Iterator<String> imageItr = imageUrls.iterator();
			while (imageItr.hasNext()) {
				String next = imageItr.next();
				
				loader.load(next, new LazyImageLoader.ImageLoaderCallback() {
					
					@Override
					public void refresh(String url, Bitmap bitmap) {
						currentCount++;
						listener.onProgress(currentCount, getLoadJsonTotalCount() + getLoadPicTotalCount());
						Log.e("预加载广告图片", "正在加载滴"+currentCount+"个广告图");
						if (currentCount == getLoadJsonTotalCount() + getLoadPicTotalCount()) {
							Log.e("预加载广告图片", "加载完毕，共 "+getLoadPicTotalCount()+"张");
							listener.onComplete();
						}
					}
				});
			}
			// Nothing to load: the batch is complete at once.
			if (getLoadJsonTotalCount() + getLoadPicTotalCount() == 0) {
				listener.onComplete();
			}

		}else{
			// With no network, nothing is requested and only onError is reported.
			listener.onError();
		}

	}

	/**
	 * Together with getLoadPicTotalCount, this gives the total that the callbacks compare against.
	 */
	public int getLoadJsonTotalCount() {
		return jsonUrls.size();
	}

	public int getLoadPicTotalCount() {
		return imageUrls.size();
	}

	public void destroy() {
		
	}
}
