/*
 * Grid adapter for installed stand-alone games, supplied as PackageInfo entries; each bind reads
 * the label and icon from PackageManager. In the default limited mode it shows at most four cells.
 * When there are more than four games, the fourth cell becomes "more" and opens
 * StandAloneListActivity. Other cells open their package through CommonUtils.openGame with an
 * empty aid. The three-argument constructor can turn the limit off to show the full list.
 */
package cn.galvevio.youxi.app.mine;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.util.CommonUtils;

import java.util.ArrayList;

/**
 * "我的"Adapter,显示独立游戏
 */
public class StandAloneAdapter extends BaseAdapter {
	
	private LayoutInflater mLayoutInflater;
	private Activity mInstance;
	
	/**
	 * Cached by setData and used only for the "more" decision; getCount reads the list size
	 * directly.
	 */
	private int standAloneCounter = 0;
	private ArrayList<PackageInfo> standAloneGames;
	private PackageManager pManager = null;
	
	/** 控制返回条目是否有限制 ,默认最多显示4个*/
	private boolean isLimitCounter = true;
	
	public StandAloneAdapter(Activity instance,ArrayList<PackageInfo> standAloneGames){
		mInstance = instance;
		mLayoutInflater = LayoutInflater.from(mInstance);
		pManager = mInstance.getPackageManager();
		setData(standAloneGames);
	}
	
	/** 是否显示有限的条目  */
	public StandAloneAdapter(Activity instance,ArrayList<PackageInfo> standAloneGames,
			boolean isLimitCounter){
		this(instance,standAloneGames);
		this.isLimitCounter = isLimitCounter;
	}
	
	/** 设置数据源*/
	public void setData(ArrayList<PackageInfo> standAloneGames){
		this.standAloneGames = standAloneGames;
		// Does not call notifyDataSetChanged, so callers must do that after replacing data on a
		// live adapter.
		this.standAloneCounter  = standAloneGames!=null?standAloneGames.size():0;
	}
	
	@Override
	public int getCount() {
		int counter = standAloneGames!=null?standAloneGames.size():0;
		// 显示有限的条目时最多显示4个
		if(isLimitCounter){
			// For example, 3 games give 3 cells, and 4 or 9 games give 4.
			counter =  counter>3?4:counter;
		}
		return counter;
	}

	@Override
	public Object getItem(int position) {
		// No null check, so it relies on positions coming from getCount.
		return standAloneGames.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final int pos = position;
		ViewHolder holder;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.gamehall_mine_gridview_item, null);
			holder.logo = (ImageView)convertView.findViewById(R.id.game_logo);
			holder.name = (TextView)convertView.findViewById(R.id.game_title);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		// The icon and label are loaded even for the "more" cell and then overwritten below.
		final PackageInfo packageInfo = standAloneGames.get(pos);
		Drawable icon = pManager.getApplicationIcon(packageInfo.applicationInfo);
		String name = pManager.getApplicationLabel(packageInfo.applicationInfo).toString();
		
		holder.name.setText(name);
		holder.logo.setImageDrawable(icon);
		
		// 限制显示条目、位于第4个且总数大于4个时显示"更多"，否则打开游戏
		if(!isLimitCounter || position != 3 || standAloneCounter  <= 4){	
			// "More" appears only in limited mode, at position 3, with over four games. With
			// exactly 4 games the fourth cell is still a game; with 5 it becomes "more".
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stand-alone games have no aid, so an empty string is passed with the package
					// name.
					CommonUtils.openGame(mInstance, "", packageInfo.applicationInfo.packageName);
				}
			});
		}else{
			// 显示更多
			holder.name.setText("更多");
			holder.logo.setImageResource(R.drawable.gamehall_mine_more);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
	                intent.setClass(mInstance.getApplicationContext(), StandAloneListActivity.class);
	                mInstance.startActivity(intent);
				}
			});
			return convertView;
		}
		
		return convertView;
	}

	/**
	 * Holds the logo and title views of an inflated cell for reuse through setTag and getTag.
	 */
	class ViewHolder{
		public ImageView logo;
		public TextView name;
	}
}
