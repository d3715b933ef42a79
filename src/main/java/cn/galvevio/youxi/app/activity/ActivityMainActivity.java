/*
 * Hosts the event list page. onCreate sets the page title, builds a CacheConfig for the event list
 * request and adds an ActivityListView built from it to the container. onResume refreshes the
 * login view each time the page comes back.
 */
package cn.galvevio.youxi.app.activity;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.AppConfig;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.cache.CacheConfig;

public class ActivityMainActivity extends BaseActivity{    
    
    private ActivityListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gamehall_activitypage);
          
        TextView gamehall_pagename = (TextView) findViewById(R.id.gamehall_pagename);
        gamehall_pagename.setText(getString(R.string.gamehall_activitylist_title));

        LinearLayout container = (LinearLayout) findViewById(R.id.gamehall_activitylist_container);
        CacheConfig normalConfig = new CacheConfig("http://appsvc.example/appsvc/appsvc.php");
        
        // ActivityListView adds its own paging parameters to this same config before it loads.
        normalConfig.addParams("bid", AppConfig.BID_HALL);
        normalConfig.addParams("cmd", "eventlist");
        listView = new ActivityListView(this, normalConfig);

        container.addView(listView);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        initLoginView();
    }
    
}
