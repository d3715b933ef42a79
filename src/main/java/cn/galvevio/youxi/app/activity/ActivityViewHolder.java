/*
 * Holds one row's views and its bound ActivityModel; ActivityListAdapter stores it as the row's
 * tag for recycling.
 */
package cn.galvevio.youxi.app.activity;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class ActivityViewHolder {

    public ImageView logo;
    
    public TextView name;
    
    public Button status;
    
    public TextView time;
    
    public TextView detail;
    
    public ActivityModel model;
}
