/*
 * Fills a small grid with hot games and, when there are enough, a fixed home tile. getCount caps
 * the grid at four cells: with three or more games it shows the first three and then a home cell
 * that switches to the first tab, while with fewer games it shows only those games. Tapping a game
 * opens GameDetailsActivity with the model as a Parcelable. Every tap also sends a location stat
 * event built from string resources.
 */
package cn.galvevio.youxi.app.mine;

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
import cn.galvevio.youxi.app.GameHallMainActivity;
import cn.galvevio.youxi.app.game.GameDetailsActivity;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.util.DateUtils;
import cn.galvevio.youxi.util.ImageLoader;
import cn.galvevio.youxi.util.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class HotGameAdapter extends BaseAdapter{
	
	/** 用于加载图片 */
	private ImageLoader mImageLoader = null;

	/** 上下文 */
	private Context mContext;

	/** 上下文 */
	private Activity mInstance;

	/** Layout inflater */
	private LayoutInflater mLayoutInflater;

	/** 数据源 */
	private ArrayList<GameModel> mGameList = null;

	public HotGameAdapter(Activity instance, ArrayList<GameModel> list) {
		mInstance = instance;
		mContext = instance.getApplicationContext();
		mLayoutInflater = LayoutInflater.from(instance);
		mImageLoader = new ImageLoader(instance.getApplicationContext());
		mGameList = list;
	}

	/**
	 * Stores the list as given and redraws, so a null list simply shows no cells.
	 */
	public void updateData(ArrayList<GameModel> list) {
		mGameList = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		int size = 0;
		if (mGameList != null) {
			size = mGameList.size();
		}
		// With 5 games the count is 4: games 0 to 2 plus the home cell. With 2 games it is 2, and
		// there is no home cell.
		if (size >= 3) {
			return 4;
		}
		return size;
	}

	@Override
	public Object getItem(int position) {
		return mGameList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.gamehall_mine_gridview_item, null);
			viewHolder.logo = (ImageView) convertView.findViewById(R.id.game_logo);
			viewHolder.name = (TextView) convertView.findViewById(R.id.game_title);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The fourth cell is always the home tile, so any game at index 3 or later is never shown.
		if (position == 3) {
			viewHolder.name.setText("主页");
			viewHolder.logo.setImageResource(R.drawable.gamehall_mine_home);
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Switches the main screen to tab 0, with false as the second argument.
					GameHallMainActivity.setTab(0, false);
					addStatLog(position);
				}
			});
		} else {
			final GameModel gameModel = mGameList.get(position);
			viewHolder.name.setText(gameModel.getName());
			mImageLoader.displayImage(gameModel.getAid(), gameModel.getLogo(), viewHolder.logo);
			// The listener is set again on each bind, because a recycled cell may have shown the
			// home tile or a different game.
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					//点击打开游戏详情页
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putParcelable("gameModel", gameModel);
					intent.putExtras(bundle);
					// The target class is set with the application context, but the activity
					// itself starts it, so no new-task flag is needed.
					intent.setClass(mInstance.getApplicationContext(), GameDetailsActivity.class);
					mInstance.startActivity(intent);
					addStatLog(position);
				}
			});
		}
		return convertView;
	}
	
	/**
	 * Builds the stat event from comma-separated string resources. The page id is always entry 3
	 * of gamehall_pages, and the location id is the entry at the tapped position, so the location
	 * resource needs at least four entries for home-tile taps to be logged.
	 */
	private void addStatLog(int position) {
		String[] pageArr = StringUtils.split(mContext.getString(R.string.gamehall_pages), ",");
		String pageId = pageArr[3];
		String columnId = mContext.getString(R.string.gamehall_columns_mine_bottom);
		String[] locationArr = StringUtils.split(mContext.getString(R.string.gamehall_location_mine_bottom), ",");
		String location = locationArr[position];
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("type", "location");
		params.put("pageId", pageId);
		params.put("columnId", columnId);
		params.put("locationId", location);
		params.put("currentTime", DateUtils.getCurrentTime());
		// Adds the logged-in user's id from Wyx, together with the current time from DateUtils.
		params.put("uid", Wyx.getInstance().getLoginUID(mContext));
		StatClickAgent.onEvent(mContext, params);
	}

	class ViewHolder {
		public TextView name;

		public ImageView logo;
	}
}
