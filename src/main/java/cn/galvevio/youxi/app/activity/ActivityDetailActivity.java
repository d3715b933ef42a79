/*
 * Shows the detail screen for one event: onCreate inflates the layout, dims the page background,
 * sets up the title bar with a visible back button and a hidden right button, and sets a fixed
 * page title. One onClick handles both buttons: back finishes the activity, and the lucky draw
 * button opens LuckyDrawActivity through nextPage.
 */
package cn.galvevio.youxi.app.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.BaseActivity;

public class ActivityDetailActivity extends BaseActivity implements View.OnClickListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gamehall_activitydetail);
        Button button = (Button) findViewById(R.id.gamehall_luckydrawbtn);
        button.setOnClickListener(this);

        RelativeLayout activitydetail_layout = (RelativeLayout) findViewById(R.id.gamehall_activitydetail_layout);
        Drawable background = getResources().getDrawable(R.drawable.gamehall_home_bg);
        // Alpha runs from 0 to 255, so 102 draws the background at 40% opacity.
        background.setAlpha(102);
        activitydetail_layout.setBackgroundDrawable(background);
        TextView gamehall_pagename = (TextView) findViewById(R.id.gamehall_pagename);
        ImageButton mBackBtn = (ImageButton) findViewById(R.id.gamehall_leftBtn);
        mBackBtn.setOnClickListener(this);
        mBackBtn.setVisibility(View.VISIBLE);
        mBackBtn.setBackgroundResource(R.drawable.gamehall_title_back_btn);
        Button mRightBtn = (Button) findViewById(R.id.gamehall_rightBtn);
        mRightBtn.setVisibility(View.INVISIBLE);
        gamehall_pagename.setText("活动详情");
    }

    @Override
    public void onClick(View view) {
        // Clicks from any other view id do nothing.
        if (view.getId() == R.id.gamehall_leftBtn){
            finish();
        }else if(view.getId() == R.id.gamehall_luckydrawbtn){
            nextPage(LuckyDrawActivity.class);
        }
    }
}
