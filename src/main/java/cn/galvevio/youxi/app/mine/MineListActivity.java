/*
 * Full-screen list of every cached played game, opened from the "more" cell of the Mine grid.
 * onCreate shows a progress view and starts a background thread that reads the cached games. The
 * thread then posts to a main-thread Handler, which builds a GameListAdapter, fills it and swaps
 * the progress view for the list. Tapping a row passes that GameModel to GameDetailsActivity under
 * the key "gameModel".
 */
package cn.galvevio.youxi.app.mine;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.game.GameDetailsActivity;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.util.GameUtils;

import java.util.ArrayList;

/**
 * "我的"更多界面
 */
public class MineListActivity extends BaseActivity {
    /**
     * This activity as a BaseActivity, kept so the item listener can call nextPage.
     */
    private BaseActivity context;

    private Activity mInstance;
    private Context mContext;

    private TextView mTitleView;
    private ImageButton mTitleBack;
    private Button mRightBtn;
    private ListView mListView;
    private ViewGroup mProgressView;

    /**
     * Stays null until the handler runs; the list is hidden until then, so rows cannot be tapped
     * earlier.
     */
    private GameListAdapter adapter;
    // 用于填充数据源
    private ArrayList<GameModel> mPlayedGames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gamehall_mine_list);
        mInstance = this;
        mContext = getApplicationContext();
        initView();
        // Assigned after initView but before any click can happen, because the listener reads it
        // only when a row is tapped.
        context = (BaseActivity) mInstance;
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 跳转到游戏详情页面
                context.nextPage(GameDetailsActivity.class,
                        adapter.getDataSource().get(position), "gameModel");
            }
        });

        // The progress view stays up until the handler has bound the data.
        mProgressView.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);

        // Reads the cache off the main thread so the screen is not blocked.
        new Thread(new DataPrepareThread()).start();
    }

    private void initView() {
        mProgressView = (ViewGroup) findViewById(R.id.progressView);
        mListView = (ListView) findViewById(R.id.gamehall_listView);
        mTitleView = (TextView) findViewById(R.id.gamehall_pagename);
        mTitleView.setText(getString(R.string.gamehall_mine_game));
        mTitleBack = (ImageButton) findViewById(R.id.gamehall_leftBtn);
        mTitleBack.setVisibility(View.VISIBLE);
        mTitleBack.setBackgroundResource(R.drawable.gamehall_title_back_btn);
        mRightBtn = (Button) findViewById(R.id.gamehall_rightBtn);
        mRightBtn.setVisibility(View.INVISIBLE);
        mTitleBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    private class DataPrepareThread implements Runnable {
        public void run() {
            // Written on the worker thread; the handler reads it only after the message below
            // arrives.
            mPlayedGames = GameUtils.getCachePlayGames(mContext);
            // The what value is not used; any message triggers the rebind.
            handler.sendEmptyMessage(-1);
        }
    }

    /**
     * Created during field initialization on the main thread, so it delivers on the main looper
     * where views can be touched.
     */
    private Handler handler = new Handler() {
        // Overriding dispatchMessage means every message, whatever its contents, rebuilds the
        // adapter from mPlayedGames.
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            adapter = new GameListAdapter(context);
            adapter.setDataSource(mPlayedGames);
            mListView.setAdapter(adapter);
            mProgressView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }
    };

}
