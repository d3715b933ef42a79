/*
 * Shows a grid of installed games. onCreate lays out the title bar, whose back button finishes the
 * page, shows the progress view and starts a worker thread. The worker fills mStandAloneGames and
 * sends an empty message. The handler then builds a StandAloneAdapter from that list, sets it on
 * the grid and swaps the progress view for the grid. The list field is the state the two threads
 * share.
 */
package cn.galvevio.youxi.app.mine;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.util.InstalledUtils;

import java.util.ArrayList;

/**
 * "我的"精品单机更多界面：本机安装的全部单机游戏，点击打开游戏
 */
public class StandAloneListActivity extends BaseActivity {

    private Activity mInstance;
    private Context mContext;

    private TextView mTitleView;
    private ImageButton mTitleBack;
    private Button mRightBtn;
    private GridView mGridView;
    private ViewGroup mProgressView;

    private StandAloneAdapter adapter;
    // 用于填充数据源
    private ArrayList<PackageInfo> mStandAloneGames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gamehall_standalone_list);
        // mInstance is the activity context that the handler later builds the adapter with.
        mInstance = this;
        mContext = getApplicationContext();
        initView();

        // The progress view shows while the installed packages are read off the main thread.
        mProgressView.setVisibility(View.VISIBLE);
        mGridView.setVisibility(View.GONE);

        new Thread(new DataPrepareThread()).start();
    }

    private void initView() {
        mProgressView = (ViewGroup) findViewById(R.id.progressView);
        mGridView = (GridView) findViewById(R.id.gamehall_gridView);
        mTitleView = (TextView) findViewById(R.id.gamehall_pagename);
        mTitleView.setText("精品单机");
        mTitleBack = (ImageButton) findViewById(R.id.gamehall_leftBtn);
        mTitleBack.setVisibility(View.VISIBLE);
        mTitleBack.setBackgroundResource(R.drawable.gamehall_title_back_btn);
        mRightBtn = (Button) findViewById(R.id.gamehall_rightBtn);
        // INVISIBLE rather than GONE keeps the right button's space in the title bar.
        mRightBtn.setVisibility(View.INVISIBLE);
        mTitleBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Reads the installed stand-alone games (package names ending in "_sinas") in the background,
     * then signals the handler, which runs on the thread that created it.
     */
    private class DataPrepareThread implements Runnable {
        public void run() {
            mStandAloneGames = InstalledUtils.getFilteredApps(mContext, "_sinas");
            // The assignment above must happen before this message, because the handler reads the
            // list as soon as it runs. The handler never checks the message number -1.
            handler.sendEmptyMessage(-1);
        }
    }

    /**
     * Builds an adapter without the four-cell limit, so every cell opens its game.
     */
    private Handler handler = new Handler() {
        // Any message dispatched here, whatever its what value, rebuilds the adapter from the
        // current list.
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            adapter = new StandAloneAdapter(mInstance, mStandAloneGames, false);
            mGridView.setAdapter(adapter);
            mProgressView.setVisibility(View.GONE);
            mGridView.setVisibility(View.VISIBLE);
        }
    };

}
