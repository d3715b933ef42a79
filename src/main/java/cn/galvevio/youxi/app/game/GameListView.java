/*
 * Shows a scrolling list of games, one page at a time, with a "more" footer. It gets each page as
 * JSON through a CacheManager and turns the entries into GameModel objects. A Handler runs three
 * kinds of work on the thread that built the view: redrawing rows, appending a page and dropping
 * the footer, and loading icons for visible rows. Icons load when rows are first added or when
 * scrolling stops. When scrolling stops on the last item, the next page is requested with the
 * shared Page object. An optional ListviewCallback hears about empty, successful and failed
 * responses.
 */
package cn.galvevio.youxi.app.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.cache.CacheConfig;
import cn.galvevio.youxi.cache.CacheManager;
import cn.galvevio.youxi.cache.CacheResponse;
import cn.galvevio.youxi.database.Page;
import cn.galvevio.youxi.loader.LazyImageLoader;
import cn.galvevio.youxi.task.TaskResult;
import cn.galvevio.youxi.util.GameInfoUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏列表视图
 */
public class GameListView extends LinearLayout implements AdapterView.OnItemClickListener,View.OnTouchListener{

    /**
     * Public so callers can reach the fetcher; destroy and cancel forward to it.
     */
    public CacheManager cacheManager;

    /**
     * Footer row; hidden and detached once a page is appended or the response is empty, only
     * hidden on error.
     */
    public View addMoreView;

    /**
     * Index of the last visible row, written by onScroll and read when scrolling goes idle.
     */
    private int lastItem;

    public ListView listView;

    private GameListAdapter adapter;

    private BaseActivity context;

    private Handler mHandler;

    /**
     * Message codes handled by mHandler; the three must stay distinct.
     */
    private final static int UPDATE_LISTVIEW = 0x0;

    private final static int ADD_DATASOURCE = 0x01;

    private final static int LOAD_IMAGEICON = 0x02;

    /**
     * Image loader obtained from the application in the constructor.
     */
    public LazyImageLoader loader;

    /**
     * Loading panel, hidden the first time the list is touched.
     */
    private LinearLayout progressBar;

    private ListviewCallback gameListviewCallback;

    /**
     * The bitmap and url are ignored: a late image only triggers a redraw, so the adapter rebinds
     * visible rows.
     */
    private LazyImageLoader.ImageLoaderCallback callback = new LazyImageLoader.ImageLoaderCallback() {

        public void refresh(String url, Bitmap bitmap) {
            Message msg = Message.obtain();
            msg.what = UPDATE_LISTVIEW;
            mHandler.sendMessage(msg);
        }
    };

    public GameListAdapter getGameListAdapter(){
        return adapter;
    }

    /**
     * Page state handed to every loadNext call; its size and number are also sent as the s and p
     * parameters.
     */
    private Page page = new Page(50, 1, 100);

    public GameListView(Context mContext,CacheConfig config, ListviewCallback gameListviewCallback) {
        this(mContext, null, config, gameListviewCallback);
    }

    public GameListView(Context mContext, CacheConfig config) {
        this(mContext, null, config, null);
    }

    public GameListView(Context mContext, AttributeSet attrs,String cacheKey) {
        this(mContext, attrs, new CacheConfig(cacheKey),null);
    }

    /**
     * mContext must be a BaseActivity, because of the cast below. The page parameters are added to
     * config before the CacheManager is built from it at the end.
     */
    public GameListView(Context mContext, AttributeSet attrs,CacheConfig config, ListviewCallback gameListviewCallback) {
        super(mContext, attrs);

        config.addParams("s", page.getSize());
        config.addParams("p", page.getNum());

        this.gameListviewCallback = gameListviewCallback;

        context = (BaseActivity)mContext;
        loader = context.getBaseApplication().getImageLoader();

        LayoutInflater.from(context).inflate(R.layout.gamehall_game_list1, this, true);
        listView =  (ListView)this.findViewById(R.id.gamehall_listView);

        // Inflated without a parent, so it is added only as the list footer.
        addMoreView = context.getLayoutInflater().inflate(R.layout.gamehall_listfooter_more, null);

        progressBar = (LinearLayout)findViewById(R.id.gamehall_gamelist1_loadingview);
        // 添加listview页脚
        listView.addFooterView(addMoreView);
        // The footer is added before setAdapter, which older ListView versions require.
        adapter = new GameListAdapter(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnTouchListener(this);

        // A Handler with no Looper argument binds to the constructing thread, so adapter changes
        // posted from callbacks run there.
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case UPDATE_LISTVIEW: {
                        adapter.notifyDataSetChanged();
                        break;
                    }
                    // Appends the page, then removes the footer, so after the first page the list
                    // holds data rows only.
                    case ADD_DATASOURCE:
                        Bundle bundle = msg.getData();
                        ArrayList<GameModel> modelList = bundle.getParcelableArrayList("list");
                        adapter.addDataSource(modelList);
                        addMoreView.setVisibility(View.GONE);
                        listView.removeFooterView(addMoreView);
                        break;
                    case LOAD_IMAGEICON:
                        pageImgLoad();
                        break;
                }
            }
        };

        // Every child row added during layout posts an icon load. This covers the first screen,
        // before any scroll has happened.
        listView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {

            public void onChildViewRemoved(View parent, View child) {

            }
            public void onChildViewAdded(View parent, View child) {
                Message msg = Message.obtain();
                msg.what = LOAD_IMAGEICON;
                mHandler.sendMessage(msg);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    // For example, with 50 items and lastItem 49, the test 49 >= 49 holds and the
                    // next page is requested.
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
                        Message msg = Message.obtain();
                        msg.what = LOAD_IMAGEICON;
                        mHandler.sendMessage(msg);
                        if (lastItem >= (adapter.getCount() - 1) ) {
                            addMoreData();
                        }
                        break;
                    }
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: {
                        // Dropped at the first finger scroll and never set again here; from then
                        // on only idle scrolls load icons.
                        listView.setOnHierarchyChangeListener(null);
                        break;
                    }
                    default:
                        break;
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
                // Subtracts 1 to turn a count into an index (the footer is gone once a page has
                // arrived); e.g. first 10 with 8 visible gives 17.
                lastItem = firstVisibleItem -1 + visibleItemCount;
            }
        });

        // Built last, so config already carries the page parameters. The response is cast to
        // JSONArray before the try block.
        cacheManager = new CacheManager(context, config, new CacheResponse(){
            public void doResonse(Object response) {
                JSONArray json = (JSONArray)response;
                try{
                    int total = json.length();
                    // An empty array removes the footer and calls doSthInEmpty, but not
                    // doSthInResponse.
                    if(total == 0){
                        doDataEmpty();
                        if(gameListviewCallback!=null){
                            gameListviewCallback.doSthInEmpty();
                        }
                        return;
                    }
                    page.setRowCount(total);
                    // Models are appended later, on the handler thread, not inside this call.
                    adapterLoadJson(adapter, json);
                    if(total < json.length()){
                        doDataEmpty();
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    doError(new TaskResult());
                    return;
                }

                if(gameListviewCallback!=null){
                    gameListviewCallback.doSthInResponse();
                }
            }
            // Hides the footer but leaves it attached, unlike doDataEmpty.
            public void doError(TaskResult result) {
                addMoreView.setVisibility(View.GONE);
                if(gameListviewCallback!=null){
                    gameListviewCallback.doSthInError();
                }
            }
            public void doDataEmpty() {
                addMoreView.setVisibility(View.GONE);
                listView.removeFooterView(addMoreView);
            }
        });
    }

    public GameListAdapter getAdapter() {
        return adapter;
    }

    private void addMoreData(){
        cacheManager.loadNext(page);
    }

    /**
     * Loads logos only for rows on screen. The adapter position i and child index j advance
     * together, and j starts at the header count. For example, with positions 3 to 9 and no
     * headers, children 0 to 6 are filled. end is clamped to the list count, which includes the
     * footer, and each row has its own try block, so a failing row is skipped.
     */
    private void pageImgLoad(){
        int start = listView.getFirstVisiblePosition();
        int end = listView.getLastVisiblePosition();
        if(end >= listView.getCount()) {
            end = listView.getCount()-1;
        }
        int j = 0;
        if(listView.getHeaderViewsCount() > 0) {
            j = listView.getHeaderViewsCount();
        }
        for(int i = start ; i <= end ; i++,j++){
            try{
                GameModel model = (GameModel)adapter.getItem(i);
                if(model != null && !TextUtils.isEmpty(model.getLogo())) {
                    ViewGroup viewGroup = (ViewGroup)listView.getChildAt(j);
                    if(viewGroup != null){
                        ImageView logo = (ImageView)viewGroup.findViewById(R.id.gamehall_logo);
                        // A non-null bitmap is set now. The callback asks for a redraw once a
                        // pending image arrives.
                        Bitmap bitmap = loader.get(context.getBaseApplication().defaultBitmap, model.getLogo(), callback);
                        if(logo != null && bitmap != null){
                            logo.setImageBitmap(bitmap);
                        }
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds one GameModel per entry; optJSONObject yields null for entries that are not objects.
     * The list travels in a Bundle, so GameModel must be Parcelable.
     */
    public void adapterLoadJson(GameListAdapter adapter, JSONArray json) throws JSONException {
        ArrayList<GameModel> modelList = new ArrayList<GameModel>();
        for(int i =0; i < json.length(); i++){
            JSONObject obj = json.optJSONObject(i);
            GameModel model = GameInfoUtils.getGameModelFromInfo(context, obj);
            modelList.add(model);
        }

        Message msg = Message.obtain();
        msg.what = ADD_DATASOURCE;
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("list", modelList);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * Releases the fetcher and the loader taken from the application; the view must not load
     * afterwards.
     */
    public void destroy(){
        cacheManager.destroy();
        loader.destroy();
    }

    public void cancel(){
        if(cacheManager!=null){
            cacheManager.cancel();
        }
    }

    /**
     * Any exception, such as a position past the data, is swallowed, so the click does nothing.
     */
    @SuppressWarnings("unchecked")
    public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
        try{
            context.nextPage(GameDetailsActivity.class, adapter.getDataSource().get(position), "gameModel");
        }catch(Exception e){
        }
    }

    /**
     * Returns false, so scrolling and item clicks still reach the list.
     */
    public boolean onTouch(View v, MotionEvent event) {
        if(event.getAction()==MotionEvent.ACTION_DOWN){
            if(progressBar.getVisibility()==View.VISIBLE){
                progressBar.setVisibility(View.GONE);
            }
        }
        return false;
    }
}
