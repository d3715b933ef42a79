/*
 * Builds the scrolling event list. It has a header banner of three auto-flipping pages with a page
 * indicator, the event rows from ActivityListAdapter, and a "more" footer. CacheManager fetches
 * pages using the paging parameters added to the config, and each JSON response becomes
 * ActivityModel objects posted to mHandler, which appends them to the adapter on the thread that
 * built this view. Scroll-idle and child-added events post LOAD_IMAGEICON to fill visible logos,
 * and reaching the end asks for the next page. Banner touches go to a GestureDetector, so
 * horizontal flings switch pages.
 */
package cn.galvevio.youxi.app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.game.ListviewCallback;
import cn.galvevio.youxi.cache.CacheConfig;
import cn.galvevio.youxi.cache.CacheManager;
import cn.galvevio.youxi.cache.CacheResponse;
import cn.galvevio.youxi.database.Page;
import cn.galvevio.youxi.downloader.DownloadManager;
import cn.galvevio.youxi.loader.LazyImageLoader;
import cn.galvevio.youxi.scrollview.PageControlView;
import cn.galvevio.youxi.task.TaskResult;
import cn.galvevio.youxi.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityListView extends LinearLayout implements AdapterView.OnItemClickListener,GestureDetector.OnGestureListener,View.OnTouchListener{
    
    /**
     * Message codes for mHandler: redraw the rows, append a parsed batch, and set logos on the
     * visible rows.
     */
    private static final int UPDATE_LISTVIEW = 0;
    private static final int ADD_DATASOURCE = 1;
    private static final int LOAD_IMAGEICON = 2;
    public LazyImageLoader loader;
    private BaseActivity context;
    public ListView listView;
    private ActivityListAdapter adapter;
    public View addMoreView;
    private GestureDetector detector;
    private ViewFlipper flipper;
    private Animation push_left_in = null;
    private Animation push_left_out = null ;
    private Animation push_right_in = null ;
    private Animation push_right_out = null;
    private Page page;
    private PageControlView pagecontrolview;
    /**
     * Holds one less than the last visible list position, which is the adapter index of the last
     * visible data row. onScroll updates it and the idle check compares it to decide whether to
     * load more.
     */
    private int lastItem;
    /**
     * Attached only to the two incoming animations, so the page indicator refreshes once per flip,
     * after the new page has slid in.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            pagecontrolview.refreshPageControl(flipper.getDisplayedChild());
            Log.e("fuck the shit", "onAnimationEnd flipper.getDisplayedChild()->" + flipper.getDisplayedChild());
        }
    };
    /**
     * Created in the constructor without a Looper, so it runs on the thread that built this view;
     * the image callback and adapterLoadJson post here instead of changing the adapter directly.
     */
    private Handler mHandler;
    
    public CacheManager cacheManager;
    private ListviewCallback listviewCallback;

    /**
     * Given to loader.get in pageImgLoad. When refresh is called it ignores url and bitmap and
     * only posts UPDATE_LISTVIEW, so the rows are redrawn through the adapter.
     */
    private LazyImageLoader.ImageLoaderCallback callback = new LazyImageLoader.ImageLoaderCallback() {

        @Override
        public void refresh(String url, Bitmap bitmap) {
            Message msg = Message.obtain();
            msg.what = UPDATE_LISTVIEW;
            mHandler.sendMessage(msg);
        }

    };

    public ActivityListView(Context mContext, AttributeSet attrs, CacheConfig normalConfig, ListviewCallback gameListviewCallback){
        super(mContext,attrs);
        // The context must be a BaseActivity; any other Context fails this cast with a
        // ClassCastException.
        context = (BaseActivity)mContext;
        push_left_in = AnimationUtils.loadAnimation(context,R.anim.gamehall_push_left_in);   
        push_left_out = AnimationUtils.loadAnimation(context,R.anim.gamehall_push_left_out);   
        push_right_in = AnimationUtils.loadAnimation(context, R.anim.gamehall_push_right_in);   
        push_right_out = AnimationUtils.loadAnimation(context,R.anim.gamehall_push_right_out);
        push_left_in.setAnimationListener(animationListener);
        push_right_in.setAnimationListener(animationListener);
        page = new Page(50, 1, 100);
    
        // The paging parameters are written into the caller's config before CacheManager is
        // created from it, so CacheManager receives a config that already carries them.
        normalConfig.addParams("s",page.getSize());//pageSize
        normalConfig.addParams("p",page.getNum());//pageNum
        this.listviewCallback = gameListviewCallback;
        loader = context.getBaseApplication().getImageLoader();
        LayoutInflater.from(context).inflate(R.layout.gamehall_game_list, this,true);      

        DownloadManager.Query downloadingQuery = new DownloadManager.Query();
        downloadingQuery.setFilterByIsWithOutDelete(true);
        listView = (ListView) findViewById(R.id.gamehall_listView);
        addMoreView = context.getLayoutInflater().inflate(R.layout.gamehall_listfooter_more, null);
        listView.addFooterView(addMoreView);  
        detector = new GestureDetector(this); 
            
        FrameLayout activitybanner = (FrameLayout) context.getLayoutInflater().inflate(R.layout.gamehall_activitybanner_layout,null);
        Drawable background = context.getResources().getDrawable(R.drawable.gamehall_home_bg);
        background.setAlpha(102);
        activitybanner.setBackgroundDrawable(background);
        flipper = (ViewFlipper) activitybanner.findViewById(R.id.gamehall_flipper);  
        // The tags "1" and "2" are how onTouch tells the list apart from the banner flipper.
        flipper.setTag("2");
        flipper.setOnTouchListener(this);
        flipper.setLongClickable(true);  
        // Builds three banner pages; each page's attend button opens ActivityDetailActivity.
        for(int i=0; i<3; i++) {  
            RelativeLayout relativeLayout = (RelativeLayout) context.getLayoutInflater().inflate(R.layout.gamehall_recommandactivityitem,null);
             Button button = (Button) relativeLayout.findViewById(R.id.gamehall_attendactivity);
            button.setOnClickListener(new OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        context.nextLoadPage(ActivityDetailActivity.class);                
                    }
                });
            flipper.addView(relativeLayout);
        }
        // Flips automatically every 5000 ms using whichever in and out animations are currently
        // set. onFling replaces them, so after a right swipe the automatic flips also slide right
        // until the next left swipe.
        flipper.setAutoStart(true);  
        flipper.setFlipInterval(5000);   
        flipper.setInAnimation(push_left_in);   
        flipper.setOutAnimation(push_left_out); 
        flipper.startFlipping();  
        pagecontrolview = (PageControlView) activitybanner.findViewById(R.id.gamehall_pagecontrolview);
        // The indicator's count is set to the flipper's page count, three here, before
        // generatePageControl runs.
        pagecontrolview.count = flipper.getChildCount();
        pagecontrolview.generatePageControl();      
        listView.setOnTouchListener(this);
        listView.setTag("1");
        // The header and footer are both added before setAdapter, which older ListView versions
        // require.
        listView.addHeaderView(activitybanner);
        
        adapter = new ActivityListAdapter(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        
        // Created before the hierarchy and scroll listeners below are registered, since both of
        // them post to it.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case UPDATE_LISTVIEW:
                        adapter.notifyDataSetChanged();
                        break;
                    case ADD_DATASOURCE:
                        Bundle bundle = msg.getData();
                        // The batch built by adapterLoadJson arrives in the Bundle under the key
                        // "list".
                        ArrayList<ActivityModel> list = bundle.getParcelableArrayList("list");
                        adapter.addDataSource(list);
                        break;
                    case LOAD_IMAGEICON:
                        pageImgLoad();
                        break;
                    default:
                        break;
                }
            }
        };
        // Each row view added to the list, for example when scrolling brings a new row in,
        // triggers another logo pass over the visible rows.
        listView.setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
            public void onChildViewRemoved(View parent, View child){
            
            }
            public void onChildViewAdded(View parent, View child){
                Message msg = Message.obtain();
                msg.what = LOAD_IMAGEICON;
                mHandler.sendMessage(msg);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Logos are loaded only once scrolling stops, not while it is in progress.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    Message msg = Message.obtain();
                    msg.what = LOAD_IMAGEICON;
                    mHandler.sendMessage(msg);
                    // Worked example with 10 items, the header at position 0 and the footer at 11:
                    // with firstVisibleItem 6 and 6 rows visible, onScroll sets lastItem to 10.
                    // That is at least 9, so the next page is requested, and this repeats on every
                    // idle stop while the end stays in view.
                    if (lastItem >= adapter.getCount()-1) {
                        addMoreData();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                //判断滑动到最后一页  
                lastItem = firstVisibleItem - 2 + visibleItemCount;  
            }

        });

        cacheManager = new CacheManager(context, normalConfig , new CacheResponse() {
        
            @Override
            public void doResonse(Object json) {       
                JSONArray jsonArray = (JSONArray)json;      
                // Any exception while parsing goes to doError, which hides the footer, and
                // doSthInResponse is then skipped. One example is an element that is not an
                // object, for which optJSONObject gives null.
                try {
                    int total = jsonArray.length();
                    // An empty array, on the first page or any later one, hides and removes the
                    // footer and skips setRowCount and parsing.
                    if(total == 0){
                        doDataEmpty();
                        if(listviewCallback != null){
                            listviewCallback.doSthInEmpty();
                        }             
                        return;
                    }
                    page.setRowCount(total);
                    adapterLoadJson(adapter, jsonArray);
                } catch (Exception e) {
                    e.printStackTrace();
                    this.doError(new TaskResult());
                    return;
                }
                if(listviewCallback != null){
                    listviewCallback.doSthInResponse();
                }
            }
        
            @Override
            public void doError(TaskResult result) {
                // Hides the footer but leaves it in the list, unlike doDataEmpty.
                addMoreView.setVisibility(View.GONE);
                if(listviewCallback != null){
                    listviewCallback.doSthInError();
                }
            }
        
            @Override
            public void doDataEmpty() {
                addMoreView.setVisibility(View.GONE);
                listView.removeFooterView(addMoreView);
                Log.i("cc adapter", "adapter " + ActivityListView.this.adapter.getDataSource().size());
            }
        });
    }
    
    public ActivityListView(Context mContext, CacheConfig normalConfig, ListviewCallback gameListviewCallback) {
        this(mContext,null,normalConfig, gameListviewCallback);
    }
    
    public ActivityListView(Context mContext, CacheConfig normalConfig) {
        this(mContext,null,normalConfig, null);
    }

    public ActivityListAdapter getAdapter() {
        return adapter;
    }
    
    /**
     * Passes the shared page object to CacheManager.loadNext; its results come back through the
     * same doResonse callback as the first load.
     */
    private void addMoreData() {
        cacheManager.loadNext(page);
    }
    
    /**
     * Sets logos on the rows now on screen. end is clamped to listView.getCount() - 1, i walks the
     * positions from first to last visible, and the child index j starts at the number of header
     * views. A logo is set only when the model has a non-empty logo, the row and its ImageView
     * exist, and loader.get returns a bitmap. An exception on one row is printed and the loop
     * moves on to the next.
     */
    private void pageImgLoad() {
       
        int start  = listView.getFirstVisiblePosition();
        int end = listView.getLastVisiblePosition();
        if(end >= listView.getCount()) {
            end = listView.getCount() -1;
        }
        int j = 0;
        if(listView.getHeaderViewsCount()>0) {
            j = listView.getHeaderViewsCount();
        }
        
        for (int i = start; i <= end; i++,j++) {
            try {
                ActivityModel model = (ActivityModel) adapter.getItem(i);
                if (model != null && !TextUtils.isEmpty(model.getLogo())) {
                    ViewGroup viewGroup = (ViewGroup) listView.getChildAt(j);
                    if (viewGroup != null) {
                        ImageView logo = (ImageView) viewGroup.findViewById(R.id.gamehall_activityimage);
                        Bitmap bm = loader.get(context.getBaseApplication().defaultBitmap, model.getLogo(),callback);
                        if(logo != null && bm != null) { 
                            logo.setImageBitmap(bm);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
        }
    }
    
    /**
     * Turns each element into an ActivityModel, copying its fields as strings through optString,
     * which gives an empty string for a missing key; awards is stored as JSON text only when
     * present. The batch is posted as ADD_DATASOURCE rather than added here, so the adapter
     * changes on mHandler's thread. putParcelableArrayList needs ActivityModel to be Parcelable.
     */
    public void adapterLoadJson(ActivityListAdapter adapter,JSONArray json) throws JSONException{
        ArrayList<ActivityModel> modelList = new ArrayList<ActivityModel>();
        for(int i = 0; i<json.length(); i++){
            JSONObject obj = json.optJSONObject(i);
            ActivityModel model = new ActivityModel();
            model.setId(obj.optString("id"));
            model.setEvttype(obj.optString("evttype"));
            model.setEvtname(obj.optString("evtname"));
            model.setEvtdesc(obj.optString("evtdesc"));
            model.setValidfrom(obj.optString("validfrom"));
            model.setValidto(obj.optString("validto"));
            model.setStatus(obj.optString("status"));
            model.setLogo(obj.optString("logo"));
            JSONArray jsonArray = obj.optJSONArray("awards");
            if(jsonArray != null){
                model.setAwardsJsonStr(jsonArray.toString());
            }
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
     * Releases both cacheManager and the image loader, whereas cancel only forwards to
     * cacheManager and allows it to be null.
     */
    public void destroy(){
        cacheManager.destroy();
        loader.destroy();
    }
    
    public void cancel(){
        if(cacheManager != null){
            cacheManager.cancel();
        }
    }

    /**
     * Whichever row is clicked, the same ActivityDetailActivity opens; position and id are not
     * passed on.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        context.nextLoadPage(ActivityDetailActivity.class);
    }
    
    @Override
    public boolean onDown(MotionEvent e) {
        Log.e("测试Listview", "onDown()");
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        Log.e("测试Listview", "onFling()");
        if (e1 != null && e2 != null) {
            // A fling counts only when the horizontal travel exceeds 120 pixels. Moving from x 400
            // to 200 is 200 leftward, so the next page shows with the left animations; moving from
            // 200 to 400 shows the previous page with the right animations. Returning false leaves
            // the event unconsumed.
            if (e1.getX() - e2.getX() > 120) {
                flipper.setInAnimation(push_left_in);   
                flipper.setOutAnimation(push_left_out); 
                flipper.showNext();   
            } else if (e2.getX() - e1.getX() > 120) {   
                flipper.setInAnimation(push_right_in);   
                flipper.setOutAnimation(push_right_out);
                flipper.showPrevious();   
            }
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        Log.e("测试Listview", "onLongPress()");
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        Log.e("测试Listview", "onScroll()");
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        Log.e("测试Listview", "onShowPress()");
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        Log.e("测试Listview", "onSingleTapUp()");
        
        // A tap on the banner opens the event detail page.
        context.nextLoadPage(ActivityDetailActivity.class);
        
        return false;
    }

    /**
     * Registered on both the list and the flipper. On the list, a touch at position 0, the banner
     * header, stops the flipper's parents (the list among them) from intercepting and hands the
     * event to the gesture detector; any other row allows interception again. Touches on the
     * flipper always go to the detector. Every other case falls back to this layout's
     * onTouchEvent.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        Log.e("测试Listview", "onTouch()");
        if(view.getTag().equals("1")) {
            int x = (int)event.getX();   
            int y = (int)event.getY(); 
            int position = listView.pointToPosition(x,y);
            if(position == 0) {
                Log.e("测试Listview", "onTouch() position == 0");
                flipper.requestDisallowInterceptTouchEvent(true);
                return detector.onTouchEvent(event);
            }else {
                flipper.requestDisallowInterceptTouchEvent(false);
            }
        }else if(view.getTag().equals("2")) {
            flipper.requestDisallowInterceptTouchEvent(true);
            return detector.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }
    
    
}
