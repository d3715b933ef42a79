/*
 * Builds a ListView of the installed games whose server version differs from the one on the
 * device. The constructor collects installed packages that are keys of AdapterCache. It sets up
 * the adapter, the handler and the listeners only when at least one such package exists. Server
 * responses arrive through the CacheManager callback and are parsed by adapterLoadJson, which
 * keeps only packages whose installed version differs. The result is posted to mHandler, so the
 * adapter changes on the handler's thread. Scrolling to the end asks for the next page, and
 * visible rows get their icons from the LazyImageLoader, whose callback triggers a redraw.
 */
package cn.galvevio.youxi.app.gameupdate;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.AppConfig;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.game.AdapterCache;
import cn.galvevio.youxi.app.game.GameListAdapter;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.app.game.ListviewCallback;
import cn.galvevio.youxi.cache.CacheConfig;
import cn.galvevio.youxi.cache.CacheManager;
import cn.galvevio.youxi.cache.CacheResponse;
import cn.galvevio.youxi.database.Page;
import cn.galvevio.youxi.loader.LazyImageLoader;
import cn.galvevio.youxi.task.TaskResult;
import cn.galvevio.youxi.util.GameUtils;
import cn.galvevio.youxi.util.InstalledUtils;
import cn.galvevio.youxi.util.Log;
import cn.galvevio.youxi.util.StringUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameUpdateListView extends LinearLayout implements AdapterView.OnItemClickListener {
	/**页面分布**/
	public View addMoreView;
	private GameListAdapter adapter;
	public ListView listView;
	public LazyImageLoader loader;
	/**
	 * Message codes handled by mHandler: redraw, append parsed rows, and load icons for visible
	 * rows.
	 */
	private static final int UPDATE_LISTVIEW = 0;
	private static final int ADD_DATASOURCE = 1;
	private static final int LOAD_IMAGEICON = 2;
	/**
	 * Adapter position near the bottom of the screen, updated by onScroll and checked when
	 * scrolling stops.
	 */
	private int lastItem;
	private ListviewCallback gameUpdateListviewCallback;
    
	/**
	 * 数据加载使用相关
	 */
	public CacheManager cacheManager;
	private Page page;
	
	/**
	 * 数据处理
	 */
	private BaseActivity context;
	/**
	 * Package name mapped to installed versionCode as a string, for installed packages found in
	 * AdapterCache only.
	 */
	public HashMap<String, String> localGameMap;

	/**
	 * 图片回调
	 */
	private LazyImageLoader.ImageLoaderCallback callback = new LazyImageLoader.ImageLoaderCallback() {

		// The bitmap and path are ignored; a redraw lets getView pick up the image that has now
		// been loaded.
		public void refresh(String filePath, Bitmap bitmap) {
			Message msg = Message.obtain();
			msg.what = UPDATE_LISTVIEW;
			mHandler.sendMessage(msg);
		}
	};
	public GameUpdateListView(Context mContext, CacheConfig config,ListviewCallback gameListviewcallback) {
		this(mContext, null,config,gameListviewcallback);
	}
	public GameUpdateListView(Context mContext, CacheConfig config) {
		this(mContext,null,config,null);
	}
	public GameUpdateListView(Context mContext, String mUrl) {
		this(mContext, null, mUrl);
	}
	public GameUpdateListView(Context context, AttributeSet attrs, String mUrl) {
		this(context, attrs, new CacheConfig(mUrl),null);
	}
	
	/**
	 * True when no installed package matched, so no adapter or request was set up.
	 */
	public boolean listIsEmpty(){
		return localGameMap==null||localGameMap.size()==0;
	}
	
	public GameUpdateListView(Context mContext, AttributeSet attrs,
			CacheConfig config,ListviewCallback gameListviewcallback) {
		super(mContext, attrs);

		page = new Page(50, 1, 100);
		// Page size and number are added to the request before it is handed to CacheManager.
		config.addParams("s", page.getSize());
		config.addParams("p", page.getNum());
		
		gameUpdateListviewCallback = gameListviewcallback;
		
		// The context must be a BaseActivity, because the image loader and the inflater come from
		// it; any other context throws ClassCastException.
		this.context = (BaseActivity) mContext;
		
		initLocalGameMap();
		
		loader = this.context.getBaseApplication().getImageLoader();
		LayoutInflater.from(this.context).inflate(R.layout.gamehall_game_list,
				this, true);

		listView = (ListView) findViewById(R.id.gamehall_listView);
		
		// With no matching package the list stays bare: mHandler, adapter and cacheManager remain
		// null.
		if(localGameMap.size()!=0){

			this.addMoreView = this.context.getLayoutInflater().inflate(R.layout.gamehall_listfooter_more, null);
			listView.addFooterView(addMoreView);
			adapter = new GameListAdapter(this.context);
			adapter.setIsUpdateListView(true);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
			// Created in the constructor, so it handles messages on the thread that builds this
			// view.
			mHandler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case UPDATE_LISTVIEW: {
						adapter.notifyDataSetChanged();
						break;
					}
					case ADD_DATASOURCE: {
						Bundle b = msg.getData();
						ArrayList<GameModel> list = b.getParcelableArrayList("list");
						adapter.addDataSource(list);
						break;
					}
					case LOAD_IMAGEICON: {
						pageImgLoad();
						break;
					}
					}
				}
			};// end handle
			listView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {

				@Override
				public void onChildViewRemoved(View parent, View child) {
				}

				@Override
				public void onChildViewAdded(View parent, View child) {
					Message msg = Message.obtain();
					msg.what = LOAD_IMAGEICON;
					mHandler.sendMessage(msg);
				}
			});
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						Message msg = Message.obtain();
						msg.what = LOAD_IMAGEICON;
						mHandler.sendMessage(msg);
						// Example: rows 0–16 and the footer at 17 are on screen with first = 10
						// and visible = 8, so lastItem = 16, which equals adapter.getCount() - 1
						// and loads the next page.
						if (lastItem >= adapter.getCount() - 1)
							addMoreData();
						}
				}

				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
						// Subtracting 2 rather than 1 leaves out the footer row, which is not
						// counted by adapter.getCount().
						lastItem = firstVisibleItem - 2 + visibleItemCount;
					    }
			});
			// 取缓存manager类的数据，设定缓存配置，再设定默认的回调
			cacheManager = new CacheManager(this.context, config,new CacheResponse() {

				@Override
				public void doResonse(Object resonse) {
					JSONObject root = (JSONObject) resonse;
					
					try {
						int total = root.optInt("total_number");
						// A total of 0 removes the footer and calls doSthInEmpty, then returns
						// before doSthInResponse.
						if (total == 0)  {
							doDataEmpty();
							if(gameUpdateListviewCallback!=null){
								gameUpdateListviewCallback.doSthInEmpty();
							}
							return ;
						}
						JSONArray json = root.optJSONArray("apps");
						// An empty apps array also removes the footer but skips doSthInEmpty.
						if (json == null || json.length() == 0)  {
							doDataEmpty();
							return ;
						}
						Log.i("json length"+json.length());
						page.setRowCount(total);
						adapterLoadJson(adapter, json);
						// 数据是否小于总数
						if (total <= json.length()) {
							doDataEmpty();
						}
					} catch (Exception e) {
						e.printStackTrace();
						doError(new TaskResult());
					}

					if(gameUpdateListviewCallback!=null){
						gameUpdateListviewCallback.doSthInResponse();
					}
					
				}

				@Override
				public void doError(TaskResult result) {
					addMoreView.setVisibility(GONE);
					if(gameUpdateListviewCallback!=null){
						gameUpdateListviewCallback.doSthInError();
					}
				}

				@Override
				public void doDataEmpty() {
					// The footer is removed, not only hidden, so the last real row becomes the
					// list's last position.
					addMoreView.setVisibility(GONE);
					listView.removeFooterView(addMoreView);
				}

			});}//if(localGameMap.size()!=0)
		
		
	}

	public GameListAdapter getAdapter() {
		return adapter;
	}
	
	private void addMoreData() {
		// page carries the paging state into the request for the next page.
		cacheManager.loadNext(page);
	}

	// 图片加载设置
	private void pageImgLoad() {
		int start = listView.getFirstVisiblePosition();
		int end = listView.getLastVisiblePosition();
		// Clamps end to the last position when the visible range reaches past the list.
		if (end >= listView.getCount()) {
			end = listView.getCount() - 1;
		}
		int j = 0;
		int i;
		// j is the child index matched to adapter position i; it starts past any header views.
		if (listView.getHeaderViewsCount() > 0) {
			j = listView.getHeaderViewsCount();
		}
		for (i = start; i <= end; i++) {
			try {
				GameModel item = (GameModel) adapter.getItem(i);
				if (item != null) {
					if(!TextUtils.isEmpty(item.getLogo())){
						
						ViewGroup convertView = (ViewGroup) listView.getChildAt(j);
						if(convertView!=null){
							ImageView imageView = (ImageView) convertView.findViewById(R.id.gamehall_logo);
							// Returns the bitmap if it is available now; otherwise callback later
							// triggers a redraw.
							Bitmap bitmap = loader.get(this.context.getBaseApplication().defaultBitmap, item
									.getLogo(), callback);
							if (imageView!=null&&bitmap!=null) {
								imageView.setImageBitmap(bitmap);
							}
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Incremented outside the try so a failed row does not shift the rows after it.
			j++;
		}
	}
	
	/** 
	 * 生成本地游戏哈希数组 
	 * @return 
	 */ 
	private HashMap<String, String> initLocalGameMap() {
		localGameMap = new HashMap<String, String>();
		ArrayList<PackageInfo> list = InstalledUtils.getAllApps(context.getApplicationContext());

		for (PackageInfo packageInfo : list) {
			// Only packages that AdapterCache already holds count as games.
			if(AdapterCache.adapterCache.containsKey(packageInfo.packageName)){
				localGameMap.put(packageInfo.packageName, String.valueOf(packageInfo.versionCode));
			}
		}
		return localGameMap;
	}
	
    private DecimalFormat df = new DecimalFormat();  
	{
		// Runs before the constructor body, so df is ready for adapterLoadJson; for example,
		// 12.345 is formatted as "12.3M".
		df.applyPattern("0.0M");  
	}

	/**
	 * 对接口返回来数据进行解析加入到adapter中
	 * @param adapter
	 * @param json
	 * @throws JSONException
	 */
	public void adapterLoadJson(final GameListAdapter adapter,final JSONArray json) throws JSONException {
		ArrayList<GameModel> list = new ArrayList<GameModel>(); //更新数据集合
		for (int i = 0; i < json.length(); i++) {
			JSONObject item = json.optJSONObject(i);
			// Only the first apk of each item is read; if apks is missing this throws, and
			// doResonse catches it.
			JSONObject apkItem = item.optJSONArray("apks").getJSONObject(0);
			GameModel model = new GameModel();
			model.setAid(item.optString("aid"));
			model.setBizid(item.optString("bizid"));
			model.setExtid(item.optString("extid"));
			model.setCategory(item.optString("category"));
			model.setName(item.optString("name"));
			model.setLogo(StringUtils.encodeUrl(item.optString("logo")));
			model.setDescription(extractDescription(item.optString("description")));
			
			String pkgNm = apkItem.optString("appidentity");
			model.setAppidentity(pkgNm);
			model.setDownloadUrl(GameUtils.getDownloadUrl(context, item.optLong("aid"),item.optLong("bizid"),
							apkItem.optString("kind"),apkItem.optString("downloadurl")));
			model.setKind(apkItem.optString("kind"));
			// Web games get a label instead of a size; any other size string must parse as a
			// float.
			if (model.getKind().equals(AppConfig.KIND_WEB)) {
				model.setSize("网页游戏");
			} else {
				model.setSize(df.format(Float.valueOf(apkItem.optString("size"))));
			}
			
			//前台验证
			if(localGameMap.containsKey(pkgNm)&&!localGameMap.get(pkgNm).equals(apkItem.optString("version"))){
				
				list.add(model);
			}
		}
		
		// Posted rather than applied directly so addDataSource runs on the handler's thread.
		Message msg = Message.obtain();
		msg.what = ADD_DATASOURCE;
		Bundle b = new Bundle();
		b.putParcelableArrayList("list", list);
		msg.setData(b);
		mHandler.sendMessage(msg);
		
	}

	/**
	 * 描述信息截断
	 * @param description
	 * @return
	 */
	private String extractDescription(String description) {
		// Descriptions over 16 characters keep the first 16 and gain " ..."; a 20-character text
		// shows 16 of them.
		if (description.length() <= 16) {
			return description;
		}
		return description.substring(0, 16) + " ...";
	}
	
	public void destroy() {
		// Both members may be null when no matching game was found, so each is checked.
		if (cacheManager != null) {
			cacheManager.destroy();
		}
		if (loader != null) {
			loader.destroy();
		}
	}

	public void cancel() {
		if (cacheManager != null) {
			cacheManager.cancel();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
	}

	private Handler mHandler;

}
