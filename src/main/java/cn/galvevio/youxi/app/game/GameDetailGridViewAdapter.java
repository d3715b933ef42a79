package cn.galvevio.youxi.app.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.util.DateUtils;
import cn.galvevio.youxi.util.ImageLoader;
import cn.galvevio.youxi.util.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Backs a grid of related games: each cell shows a GameModel's name and logo, and clicking a cell
 * opens GameDetailsActivity with that model. The list comes from the constructor or from setData
 * and is read directly by getCount, getItem and getView. Each click also sends a statistics event
 * through addStatLog, built from comma-separated string resources and the cell position.
 */
public class GameDetailGridViewAdapter extends BaseAdapter {

	private Activity mInstance = null;
	private Context mContext = null;
	private LayoutInflater mInflater = null;
	private ArrayList<GameModel> gameList = null;
	private ImageLoader imageLoader = null;
	public GameDetailGridViewAdapter(Activity mInstance, ArrayList<GameModel> gameList) {
		init(mInstance);
		this.gameList = gameList;
	}

	private void init(Activity mInstance) {
		this.mInstance = mInstance;
		this.mContext = mInstance.getApplicationContext();
		this.mInflater = mInstance.getLayoutInflater();
		// One loader serves all cells, with a 60-size default logo drawable while images load.
		this.imageLoader = new ImageLoader(mContext,R.drawable.gamehall_logo_default_60);
	}

	public void setData(ArrayList<GameModel> gameList) {
		this.gameList = gameList;
	}

	@Override
	public int getCount() {
		// Both branches return the list size; an empty list gives 0 either way.
		return !gameList.isEmpty() ? gameList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return !gameList.isEmpty() ? gameList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
        	// Passing parent with attachToRoot false lets the item layout's own params apply
        	// without adding the view twice.
        	convertView = mInflater.inflate(R.layout.gamehall_detail_gridview_item, parent, false);
        	holder = new ViewHolder();
        	holder.titleView = (TextView) convertView.findViewById(R.id.game_detail_title);
        	holder.logoView = (ImageView) convertView.findViewById(R.id.game_detail_logo);
        	convertView.setTag(holder);
        	
        } else {
        	holder = (ViewHolder)convertView.getTag();
        }
        // Final copies let the click listener below capture this cell's position and model.
        final int pos = position;
    	final GameModel gameModel = gameList.get(position);
    	holder.titleView.setText(gameModel.getName());
    	imageLoader.displayImage(gameModel.getAid(), gameModel.getLogo(), holder.logoView);
    	// The listener is replaced on every bind, so a recycled view opens the game now shown
    	// rather than the one it first held.
    	convertView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
        		Bundle bundle = new Bundle();
        		// The model travels as a Parcelable under "gameModel", which GameDetailsActivity
        		// must read with the same key.
        		bundle.putParcelable("gameModel", gameModel);
        		intent.putExtras(bundle);
                intent.setClass(mInstance.getApplicationContext(), GameDetailsActivity.class);
                mInstance.startActivity(intent);
                addStatLog(pos);
			}
    	});
        return convertView;
	}

	/**
	 * Sends one click event whose parameters go into a LinkedHashMap, so they keep the insertion
	 * order shown. The page id is the fifth entry of the comma-split page list.
	 */
	private void addStatLog(int position) {
		String pages = mContext.getString(R.string.gamehall_pages);
		String separator = ",";
		String pageArr[] = StringUtils.split(pages, separator);
		String rmdColumnId = mContext.getString(R.string.gamehall_columns_detail);
		String locationsDetail = mContext.getString(R.string.gamehall_location_detail);
		String locationIds[] = StringUtils.split(locationsDetail, separator);
		LinkedHashMap<String, String> paramMap = new LinkedHashMap<String, String>();
		paramMap.put("type", "location");
		paramMap.put("pageId", pageArr[4]);
		paramMap.put("columnId", rmdColumnId);
		// The cell position indexes the location list: for example, position 2 takes the third
		// comma-separated id.
		paramMap.put("locationId", locationIds[position]);
		paramMap.put("currentTime", DateUtils.getCurrentTime());
		paramMap.put("uid", Wyx.getInstance().getLoginUID(mContext));
		StatClickAgent.onEvent(mContext, paramMap);
	}

	static class ViewHolder{
		ImageView logoView;
		TextView titleView;
    }
}
