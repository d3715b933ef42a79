/*
 * Shows three game lists stacked in one FrameLayout. A RadioGroup makes the chosen list visible
 * and the rest invisible. Each list fetches the same service with its own lid parameter. The lists
 * and their configs are static and built lazily by prepareGameMainActivity, so a page may reuse
 * lists that already exist; onCreate detaches them from any earlier parent before adding them.
 * onResume swaps in a no-network panel when needed, and onDestroy tears the lists down only while
 * they still sit in this page's container.
 */
package cn.galvevio.youxi.app.game;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.GameHallMainActivity;
import cn.galvevio.youxi.cache.CacheConfig;
import cn.galvevio.youxi.util.NetWorkHelper;

import java.util.ArrayList;

public class GameMainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener{
    private Context mContext;
    private ViewGroup mWapperView;
    private ViewGroup mNoNetworkView;
    /**
     * Starts true, so the first resume with a network shows the main view and selects the first
     * tab.
     */
    private boolean lasttimeisnonetpage = true;

    RadioButton button1;
    RadioButton button2;
    RadioButton button3;

    /**
     * These are static, so other classes can look up the games listed; onDestroy drops the views,
     * so each page builds its own.
     */
    static CacheConfig config1;
    static CacheConfig config2;
    static CacheConfig config3;

    static GameListView view1;
    static GameListView view2;
    static GameListView view3;
    /**
     * Kept in the order view1, view2, view3; rebuilt in onCreate and returned by getGameListView.
     */
    static ArrayList<GameListView>  views = new ArrayList<GameListView>();

    private FrameLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.gamehall_gamepage);
        mContext = getApplicationContext();

        mNoNetworkView =  (ViewGroup) findViewById(R.id.gamehall_network_error_view);
        mWapperView = (ViewGroup) findViewById(R.id.gamehall_mainview);

        container = (FrameLayout)findViewById(R.id.gamehall_gamelist_container);

        button1 = (RadioButton)findViewById(R.id.gamehall_Button1);
        button2 = (RadioButton)findViewById(R.id.gamehall_Button2);
        button3 = (RadioButton)findViewById(R.id.gamehall_Button3);

        RadioGroup group = (RadioGroup)findViewById(R.id.gamehall_radiogroup);
        group.setOnCheckedChangeListener(this);

        // Must run before the loop below, which dereferences all three views.
        prepareGameMainActivity(this);

        // The lists outlive an earlier page (a new tab frame): take them off it, and list each once.
        for (GameListView view : new GameListView[] { view1, view2, view3 }) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
        // Cleared before re-adding, so each list appears once.
        views.clear();
        container.addView(view1);
        views.add(view1);
        container.addView(view2);
        views.add(view2);
        container.addView(view3);
        views.add(view3);
        // Goes through onCheckedChanged, which shows view1 and hides the other two.
        button1.setChecked(true);
    }

    /**
     * Rebuilds only the lists that are null. mContext must be a BaseActivity, because GameListView
     * casts it.
     */
    public static void prepareGameMainActivity(Context mContext){

        if(view1==null){
            config1 = new CacheConfig("http://portal.example/appsvc/appsvc.php");
            config1.addParams("lid", "21");
            config1.addParams("cmd", "listinbiz");
            config1.addParams("detail", "1");
            view1 = new GameListView(mContext,config1);
        }
        if(view2==null){
            config2 = new CacheConfig("http://portal.example/appsvc/appsvc.php");
            config2.addParams("lid", "20");
            config2.addParams("cmd", "listinbiz");
            config2.addParams("detail", "1");
            view2 = new GameListView(mContext,config2);
        }
        if(view3==null){
            config3 = new CacheConfig("http://portal.example/appsvc/appsvc.php");
            config3.addParams("lid", "19");
            config3.addParams("cmd", "listinbiz");
            config3.addParams("detail", "1");
            view3 = new GameListView(mContext,config3);
        }
    }

    public static  ArrayList<GameListView> getGameListView() {

        return views;
    }

    /**
     * 检查网络是否可用
     */
    private void checkNetWork() {
        if(!NetWorkHelper.isNetAvailable(mContext)){
            mWapperView.setVisibility(View.GONE);
            mNoNetworkView.setVisibility(View.VISIBLE);
            lasttimeisnonetpage = true;
            // The retry listener is set again on each resume that finds no network.
            Button button = (Button)mNoNetworkView.findViewById(R.id.button2);
            button.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    if(NetWorkHelper.isNetAvailable(mContext)){
                        mWapperView.setVisibility(View.VISIBLE);
                        mNoNetworkView.setVisibility(View.GONE);
                        lasttimeisnonetpage = false;
                        TextView gamehall_pagename = (TextView)findViewById(R.id.gamehall_pagename);
                        gamehall_pagename.setText(getString(R.string.gamehall_gamelist_title));
                        // Rebuilds only the lists onDestroy has cleared; existing ones are kept.
                        prepareGameMainActivity(GameMainActivity.this);
                        button1.setChecked(true);
                    }else{
                        Toast.makeText(mContext, mContext.getString(R.string.gamehall_network_null),Toast.LENGTH_LONG).show();
                    }
                }
            });
        }else{
            // Acts only when leaving the no-network panel, so an ordinary resume keeps the chosen
            // tab.
            if(lasttimeisnonetpage) {
                mWapperView.setVisibility(View.VISIBLE);
                mNoNetworkView.setVisibility(View.GONE);
                lasttimeisnonetpage = false;
                TextView gamehall_pagename = (TextView)findViewById(R.id.gamehall_pagename);
                gamehall_pagename.setText(getString(R.string.gamehall_gamelist_title));
                button1.setChecked(true);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        initLoginView();
        checkNetWork();
        if(GameHallMainActivity.mainTab.getCheckedRadioButtonId() != R.id.tab2) {
            GameHallMainActivity.focusTab();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Destroys the static views and drops them, so a later onCreate builds new ones for its
        // own page instead of reusing destroyed views that hold this one. Lists a newer page has
        // already taken over are its to destroy.
        if (view1 != null && view1.getParent() == container) {
            view1.destroy();
            view2.destroy();
            view3.destroy();
            view1 = null;
            view2 = null;
            view3 = null;
            views.clear();
        }
        super.onDestroy();
    }

    /**
     * An unknown id leaves view null, so the loop hides every list.
     */
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        GameListView view = null;

        // 根据选中的按钮显示对应的列表，其余隐藏
        if (checkedId == R.id.gamehall_Button1) {
            view = view1;
        }else if (checkedId == R.id.gamehall_Button2) {
            view = view2;
        }else if (checkedId == R.id.gamehall_Button3) {
            view = view3;
        }

        for(int i =0;i<views.size();i++){
            if(views.get(i)!=null){
                if(views.get(i)==view){
                    view.setVisibility(View.VISIBLE);
                }else{
                    // INVISIBLE keeps the hidden lists laid out in the FrameLayout.
                    views.get(i).setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
