/*
 * Shows the activity score page and, on creation, keeps only the left header button visible.
 */
package cn.galvevio.youxi.app.activityscore;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.BaseActivity;

public class ActivityScoreMainActivity extends BaseActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gamehall_activityscorepage);
        
        ImageButton leftBtn = (ImageButton) findViewById(R.id.gamehall_leftBtn);
        Button rightBtn = (Button) findViewById(R.id.gamehall_rightBtn);
        leftBtn.setVisibility(View.VISIBLE);
        // GONE rather than INVISIBLE, so the right button also gives up its layout space.
        rightBtn.setVisibility(View.GONE);
    }
}
