/*
 * Feeds a Gallery from a JSONArray of images, each object giving an "aid" and a "url". The
 * constructor reads the item size from dimension resources and builds one ImageLoader sized by
 * that width. setData swaps the array, and getView binds each position's URL into a reused
 * GameImageView.
 */
package cn.galvevio.youxi.app.game;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.util.ImageLoader;
import cn.galvevio.youxi.util.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameDetailGalleryAdapter extends BaseAdapter {

    private Activity mInstance = null;
    private ImageLoader mImageLoader = null;
    private LayoutInflater mInflater = null;
	private JSONArray jsonArray;
	
	/**
	 * Pixel sizes from getDimension, truncated to int wherever they are used.
	 */
	float width = 0;
	float height = 0;
    
    public GameDetailGalleryAdapter(Activity mInstance) {
    	Resources r = mInstance.getResources();
    	width = r.getDimension(R.dimen.gamehall_detail_width);
		height = r.getDimension(R.dimen.gamehall_detail_height);
    	
        this.mInstance = mInstance;
        mInflater = mInstance.getLayoutInflater();
        // The loader receives the default drawable and the truncated width; it is shared by every
        // item.
        mImageLoader = new ImageLoader(mInstance.getApplicationContext(), R.drawable.gamehall_detail_default, (int)width);
    }
    
    public void setData(JSONArray jsonArray){
    	this.jsonArray = jsonArray;
    }

    @Override
    public int getCount() {
        // A null array, as before setData is called, yields an empty gallery instead of an
        // exception.
        return jsonArray!=null ? jsonArray.length() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the JSON object, so callers get an Integer.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates and tags a holder only when no recycled view is offered; recycled views reuse
        // the tagged GameImageView.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.gamehall_game_detail_gallery_item, null);
            holder.imageView = (GameImageView) convertView.findViewById(R.id.game_image);
            convertView.setTag(holder);
        } else {
        	holder = (ViewHolder)convertView.getTag();
        }
        JSONObject itemObj = null;
		try {
			itemObj = jsonArray.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The image is keyed by the "aid" int turned into a string and loaded from the "url" field
		// of the same object.
		mImageLoader.displayImage(String.valueOf(JSONUtils.getInt(itemObj, "aid")), JSONUtils.getString(itemObj, "url"), holder.imageView);
		holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		// Size and scale type are set on every bind, so recycled views always get the fixed width
		// and height, stretched with FIT_XY.
		holder.imageView.setLayoutParams(new Gallery.LayoutParams((int)width, (int)height));
        return holder.imageView;
    }
    
    static class ViewHolder{
    	GameImageView imageView;
    }

}
