/*
 * Loads one request's data for a screen by combining the HTTP client with the SQLite cache in
 * CacheDBHelper, and hands the result to a CacheResponse callback. The constructor at once runs
 * the strategy the config picks: network first, cache first with a background refresh, cache until
 * older than the config's update time, or cache with network fallback. Network results arrive in
 * the task listener, which rewrites the cache row and the remembered CacheModel before calling
 * back. Retry listeners are shared per Context in a static map so one retry button refreshes every
 * manager on an offline screen, and destroy takes them out again.
 */
package cn.galvevio.youxi.cache;

import android.content.Context;
import android.os.AsyncTask.Status;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.database.Page;
import cn.galvevio.youxi.http.HttpClient;
import cn.galvevio.youxi.http.HttpException;
import cn.galvevio.youxi.http.Response;
import cn.galvevio.youxi.task.GenericTask;
import cn.galvevio.youxi.task.TaskAdapter;
import cn.galvevio.youxi.task.TaskParams;
import cn.galvevio.youxi.task.TaskResult;
import cn.galvevio.youxi.util.Log;
import cn.galvevio.youxi.util.NetWorkHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

public class CacheManager {
	/**
	 * Cleared by noCallbackLoadNet so a refresh behind already shown cache data only rewrites the
	 * cache; it is read when the task finishes, not when it starts.
	 */
	private boolean isNetCallback = true;
	private Context context;
	private CacheConfig config;
	private HttpClient httpClient;
	private CacheDBHelper cacheDB;
	/**
	 * Memo of the cached row for the current config, filled by getCacheModel and cleared when the
	 * parameters change.
	 */
	private CacheModel cacheModel;
	private CacheResponse cacheResponse;
	/**
	 * When true, the BaseActivity page calls are skipped on the load and task paths and the
	 * offline retry page is never shown; when false the context must be a BaseActivity for those
	 * casts.
	 */
	private boolean backload = false;
	private static Map<Context, ArrayList<OnClickListener>> listenerMap;
	/** This manager's retry listener in listenerMap, taken out again by destroy. */
	private OnClickListener retryListener;

	public CacheManager(Context context, CacheConfig config, CacheResponse cacheResponse) {
		this(context, config, cacheResponse, false);
	}

	/**
	 * The response callback may run before the constructor returns, because cached data is
	 * delivered synchronously by execute.
	 */
	public CacheManager(Context context, CacheConfig config, CacheResponse cacheResponse, boolean backload) {
		this.config = config;
		this.context = context;
		this.cacheResponse = cacheResponse;
		this.backload = backload;
		this.httpClient = new HttpClient();
		this.cacheDB = CacheDBHelper.getInstance(context);
		if(listenerMap == null){
			listenerMap = new HashMap<Context, ArrayList<OnClickListener>>();
		}
		if(listenerMap.get(context) == null){
			listenerMap.put(context, new ArrayList<OnClickListener>());
		}
		execute();
	}

	/**
	 * Strategy numbers 0 to 3 map to strategy1 to strategy4; any other value loads nothing.
	 */
	private void execute() {
		if (this.config.getStrategy() == 0) {
			strategy1();
		} else if (this.config.getStrategy() == 1) {
			strategy2();
		} else if (this.config.getStrategy() == 2) {
			strategy3();
		} else if (this.config.getStrategy() == 3) {
			strategy4();
		}
	}

	private void strategy1() {
		if (NetWorkHelper.isNetAvailable(context)) {
			loadNet();
		} else {
			loadCache();
		}
	}

	/**
	 * Cache first: shown cache data is followed by a silent network refresh, and with no cache the
	 * network result is delivered instead. Offline with nothing cached, a first page shows the
	 * network-error page with a retry button, and a later page reports empty data.
	 */
	private void strategy2() {
		boolean loadCache = loadCache();
		if (NetWorkHelper.isNetAvailable(context)) {
			if (loadCache) {
				noCallbackLoadNet();
			} else {
				try {
					isFirstPage();
				} catch (Exception e) {
					e.printStackTrace();
				}
				loadNet();
			}
		} else {
			try {
				if (!backload && !loadCache) {
					if (isFirstPage()) {
						((BaseActivity)context).showNetPage();
						Button btn = (Button) ((BaseActivity)context).netPage.findViewById(R.id.button2);
						retryListener = new OnClickListener() {
							
							@Override
							public void onClick(View v) {
							    refresh();	
							}
						};
						// The retry listener is kept per Context so that one button runs refresh
						// on every manager created for that screen, until the manager is destroyed.
						if (listenerMap.get(context) == null) {
							listenerMap.put(context, new ArrayList<OnClickListener>());
						}
						listenerMap.get(context).add(retryListener);
						// The button runs doRefresh, which fires every retry listener stored for
						// this Context, not only this manager's.
						btn.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								doRefresh();
							}
						});
					} else {
						cacheResponse.doDataEmpty();
					}
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}

		}
	}

	/**
	 * Uses the network once the cached row's age reaches the update interval, else the cache.
	 * Example: lastTime 1000, now 61000 and interval 60000 give 60000 >= 60000, so strategy1 runs.
	 * With no cached row the null model throws, and the catch falls back to strategy1.
	 */
	public void strategy3() {
		try {
			long lastUpdataTime = getCacheModel(config.getType(),
					config.getUrl(), config.getParamsStr()).getLastTime();
			long currentTime = System.currentTimeMillis();
			if (currentTime - lastUpdataTime >= this.config.getUpdataTime()) {
				strategy1();
			} else {
				strategy4();
			}
		} catch (Exception e) {
			e.printStackTrace();
			strategy1();
		}
	}

	/**
	 * Cache only, falling back to strategy1 when nothing is stored or the stored body cannot be
	 * parsed.
	 */
	public void strategy4() {
		boolean isCacheExist = loadCache();

		if (!isCacheExist) {
			strategy1();
		}
	}

	/**
	 * The stored body must parse as a JSON array; a parse failure reports doError with an empty
	 * TaskResult and returns false, so callers fall back to the network. The main page is shown
	 * even on a cache miss.
	 */
	private boolean loadCache() {
		boolean isCacheExist = false;
		try {
			CacheModel cache = getCacheModel(config.getType(),
					config.getUrl(), config.getParamsStr());
			if (cache != null) {
				JSONArray json = new JSONArray(cache.getBody());
				cacheResponse.doResonse(json);
				isCacheExist = true;
			}
			if (!backload) {
				((BaseActivity) context).showMainPage();
			}
		} catch (Exception e) {
			e.printStackTrace();
			cacheResponse.doError(new TaskResult());
		}
		return isCacheExist;
	}

	private void noCallbackLoadNet() {
		isNetCallback = false;
		// If a task is still running no new one starts, but the flag has already changed, so the
		// running task's result is handled by the new flag.
		if (task == null || task.getStatus() != Status.RUNNING) {
			
			task = new CacheTask();
		
				task.setListener(taskListener);
				
			

			task.execute();
		}
	}

	private void loadNet() {
		isNetCallback = true;
		if (task == null || task.getStatus() != Status.RUNNING) {
			
			task = new CacheTask();
			
				task.setListener(taskListener);
				
			

			task.execute();
		}
	}
	
	/**
	 * Only a non-null row is remembered; after that the arguments are ignored until
	 * updateUrlParams clears the memo, while a miss queries the database again on each call.
	 */
	public CacheModel getCacheModel(String type, String url, String param){
		if(cacheModel == null){
			cacheModel = cacheDB.getCache(type, url, param);
		}
		return cacheModel;
	}

	CacheTask task;

	class CacheTask extends GenericTask {

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			Response response;

			try {
				if (config.getType().equals("get")) {
					response = httpClient.get(config.getUrl(),
							config.getParams());

				} else {
					response = httpClient.post(config.getUrl(),
							config.getParams());

				}
				return response.asTaskResult();
			} catch (HttpException e) {
				TaskResult result = new TaskResult();
				result.resultCode = TaskResult.FAILED;
				return result;
			}

		}

	}

	private TaskAdapter taskListener = new TaskAdapter() {

		@Override
		public String getName() {
			return "CacheTask";
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			try {
				if (result.resultCode == TaskResult.OK) {
					if(!backload){
						((BaseActivity) context).showMainPage();
					}
					Object data = result.resultObject;
					String body = data.toString();
					String param = config.getParamsStr();
					cacheDB.add(config.getType(), config.getUrl(),
							param, body);
					if(cacheModel != null){
						cacheModel.setLastTime(System.currentTimeMillis());
						cacheModel.setBody(body);
						cacheModel.setParam(param);
					}
					if (isNetCallback) {
						cacheResponse.doResonse(data);
					}

				} else {
					cacheResponse.doError(result);
				}
			} catch (Exception e) {
				e.printStackTrace();
				cacheResponse.doError(result);
			} finally {
				if(!backload){
					((BaseActivity) context).hideNetPage();
					((BaseActivity) context).showMainPage();
				}
			}
		}

		@Override
		public void onPreExecute(GenericTask task) {

		}
	};

	/**
	 * Rebuilds the parameter list without any "p" entry, advances the page and requests it.
	 * Example: next 3 and count 2 make num 3, which exceeds count, so doDataEmpty is called and
	 * false returned; with count 5, p=3 is added and the strategy runs again.
	 */
	public boolean loadNext(Page page) {
		boolean isLoadNext = true;
		ArrayList<BasicNameValuePair> newParams = new ArrayList<BasicNameValuePair>();
		ArrayList<BasicNameValuePair> oldParams = config.getParams();
		if (oldParams != null) {
			for (int i = 0; i < oldParams.size(); i++) {
				BasicNameValuePair param = oldParams.get(i);
				if (!"p".equals(param.getName())) {
					newParams.add(param);
				}
			}
		}

		page.setNum(page.getNext());
		page.setNext(page.getNum() + 1);
		if (page.getNum() > page.getCount()) {

			cacheResponse.doDataEmpty();
			isLoadNext = false;
		} else {
			Log.i("page:" + page.getNum());

			newParams.add(new BasicNameValuePair("p", String.valueOf(page
					.getNum())));

			updateUrlParams(newParams);

		}
		return isLoadNext;
	}

	// 刷新参数
	public void updateUrlParams(ArrayList<BasicNameValuePair> params) {
		config.setParams(params);
		cacheModel = null;
		execute();
		
	}
	
	/**
	 * Also swaps the callback, so the new request's results, and those of a task still running, go
	 * to the new response.
	 */
	public void updateUrlParams(ArrayList<BasicNameValuePair> params, CacheResponse response){
		config.setParams(params);
		cacheResponse = response;
		cacheModel = null;
		execute();
	}

	public void clear() {
		this.cacheDB.delAll();
	}
	
	/**
	 * Unlike the strategies this never reads the cache; offline it only shows the network page
	 * when on the first page.
	 */
	public void refresh(){
		if (NetWorkHelper.isNetAvailable(context)) {
			loadNet();
		} else {
			try {
				if (isFirstPage()) {
					((BaseActivity)context).showNetPage();
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * A throwaway Button is given each stored listener in turn and clicked, so every manager
	 * registered for this Context runs its own refresh.
	 */
	public void doRefresh(){
		Button btn = new Button(context);
		ArrayList<OnClickListener> listeners = listenerMap.get(context);
		if(listeners != null){
			for(int i=0; i<listeners.size(); i++){
				btn.setOnClickListener(listeners.get(i));
				btn.performClick();
			}
			
		}
	}
	
	/**
	 * Cancels a running request, then takes this manager's retry listener out of the shared list.
	 */
	public void destroy() {
		if (task != null && task.getStatus() == Status.RUNNING) {
			task.cancel(true);
		}
		// The screen's entry goes with its last manager, so the map keeps no closed screen.
		ArrayList<OnClickListener> listeners = listenerMap.get(context);
		if (listeners != null) {
			listeners.remove(retryListener);
			if (listeners.isEmpty()) {
				listenerMap.remove(context);
			}
		}

	}

	/**
	 * Looks for the first "p" parameter written as ?p= or &p= followed by digits. Example:
	 * "?a=1&p=3" matches "&p=3", giving page 3 and false. No match, or a number too large to
	 * parse, leaves the answer true.
	 */
	private boolean isFirstPage() throws UnsupportedEncodingException {
		boolean isFirstPage = true;
		try {
			Pattern p = Pattern.compile("[?&]p=\\d+");
			Matcher m = p.matcher(config.getParamsStr());
			if (m.find()) {
				// The start offset skips the three characters of "?p=" or "&p=".
				int pageNo = Integer.parseInt(config.getParamsStr().substring(m.start() + 2 + "p".length(), m.end()));
				if (pageNo > 1) {
					isFirstPage = false;
				}
			}
		} catch (Exception e) {
		}
		return isFirstPage;
	}
	
	/**
	 * Unlike destroy, this leaves the retry listener registered.
	 */
	public void cancel(){
		if (task != null && task.getStatus() == Status.RUNNING) {
			task.cancel(true);
		}
	}

}
