/*
 * Binds a list of ActivityModel entries to event rows. It inflates gamehall_activityitem only when
 * there is no view to recycle, and caches that row's child views in an ActivityViewHolder kept as
 * the view's tag. The data list starts empty; setDataSource replaces it and addDataSource extends
 * it, and both notify the list so it redraws. Each row shows the name, description, start time, a
 * status badge and a logo taken from the image loader's manager.
 */
package cn.galvevio.youxi.app.activity;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.loader.ImageManager;
import cn.galvevio.youxi.loader.LazyImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ActivityListAdapter extends BaseAdapter {

    private static final String TAG = "ActivityListAdapter";
    /**
     * Shared by every getView call; it only points at the holder of the row currently being bound.
     */
    private ActivityViewHolder holder = null;
    private BaseActivity context;
    private List<ActivityModel> dataSource;
    private LayoutInflater layoutInflater;
    private LazyImageLoader loader;

    public ActivityListAdapter(BaseActivity context){
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.dataSource = new ArrayList<ActivityModel>();
        this.loader = context.getBaseApplication().getImageLoader();
    }
    public List<ActivityModel> getDataSource() {
        return dataSource;
    }

    /**
     * Keeps the caller's list itself, so later addDataSource calls append into that same list.
     */
    public void setDataSource(List<ActivityModel> dataSource) {
        this.dataSource = dataSource;
        this.notifyDataSetChanged();
    }
    
    public void addDataSource(List<ActivityModel> dataSource) {
        this.dataSource.addAll(dataSource);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataSource.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null instead of throwing when position is at or past the end, e.g. position 5
        // with 5 items; pageImgLoad skips rows for which this gives null.
        return dataSource.size() > 0 && position < dataSource.size() ? dataSource.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ListView hands the wrapped adapter data positions only, so position indexes dataSource
        // directly.
        ActivityModel model = dataSource.get(position);
        // A null convertView means there is nothing to recycle, so the row is inflated and its
        // children are looked up once; otherwise the holder stored in the tag is reused.
        if(convertView==null){
            holder = new ActivityViewHolder();
            convertView = layoutInflater.inflate(R.layout.gamehall_activityitem, null);
            holder.logo = (ImageView)convertView.findViewById(R.id.gamehall_activityimage);
            holder.name = (TextView)convertView.findViewById(R.id.gamehall_activityname);
            holder.time = (TextView)convertView.findViewById(R.id.gamehall_activitytime);
            holder.detail = (TextView)convertView.findViewById(R.id.gamehall_activitydetail);
            holder.status = (Button)convertView.findViewById(R.id.gamehall_activitystat);
            convertView.setTag(holder);
        }else{
            holder = (ActivityViewHolder)convertView.getTag();
        }
        holder.model = model;
        
        holder.name.setText(model.getEvtname());
        holder.detail.setText(model.getEvtdesc());
        
        // Every row sets its status text, background and colour from model.getStatus ("1" 进行中,
        // anything else 未开始), so recycled rows never keep an earlier state.
        boolean started = "1".equals(model.getStatus());
        holder.status.setBackgroundResource(R.drawable.gamehall_activitystatus_bg);
        holder.status.setText(started ? "进行中" : "未开始");
        holder.status.setTextColor(context.getResources().getColor(started ? R.color.gamehall_activitystarted_color : R.color.gamehall_activitynotstart_color));
        
        holder.time.setText(model.getValidfrom());
        ImageManager imageLoader = loader.getImageManager();
        // The logo is read from the image manager using the model's logo value and set as
        // returned; pageImgLoad in ActivityListView later sets loaded logos on the visible rows as
        // well.
        Bitmap logo = imageLoader.get(model.getLogo());
        holder.logo.setImageBitmap(logo);
        return convertView;
    } 
    
}
