/*
 * Binds a list of GameModel entries to rows that show a logo, name, description, size and a start
 * button. The adapter registers itself with the shared DownloadQueue when it is built. It keeps
 * its rows in dataSource, which callers replace with setDataSource or extend with addDataSource,
 * and it recycles row views through GameViewHolder. APK entries start the game directly; other
 * kinds open WebGameActivity, first running the activity's authorize flow when Wyx reports no
 * login. Each start also writes a play log through GamePlayUtils.
 */
package cn.galvevio.youxi.app.mine;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.AppConfig;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.app.game.GameViewHolder;
import cn.galvevio.youxi.app.game.WebGameActivity;
import cn.galvevio.youxi.downloader.DownloadQueue;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.ui.DownloadButtonView;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.GamePlayUtils;
import cn.galvevio.youxi.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 游戏列表adapter
 */
public class GameListAdapter extends BaseAdapter {

	/**
	 * 下载队列
	 */
	private DownloadQueue downloadQueue;

	/**
	 * 布局对象
	 */
	private LayoutInflater layoutInflater;

	/**
	 * 数据源
	 */
	private List<GameModel> dataSource;

	/**
	 * 上下文
	 */
	private BaseActivity mContext;

	private ImageLoader mImageLoader = null;

	/**
	 * Starts with an empty list, so getCount is 0 until data is set. From here on, the
	 * DownloadQueue instance for this context holds this adapter through addAdapter.
	 */
	public GameListAdapter(BaseActivity context) {
		this.mContext = context;
		this.downloadQueue = DownloadQueue.getInstance(context);
		this.downloadQueue.addAdapter(this);
		this.layoutInflater = LayoutInflater.from(context);
		this.dataSource = new ArrayList<GameModel>();
		this.mImageLoader = new ImageLoader(context.getApplicationContext());
	}
	
	/**
	 * 获得列表中的数据源
	 * @return 数据源
	 */
	public List<GameModel> getDataSource() {
		return dataSource;
	}
	
	/**
	 * 把数据源填充
	 * 
	 * @param dataSource 列表数据源
	 */
	public void setDataSource(List<GameModel> dataSource) {
		// Stores the caller's list as given, so the caller's later changes to it show after the
		// next notifyDataSetChanged.
		this.dataSource = dataSource;
		this.notifyDataSetChanged();
	}

	public void addDataSource(List<GameModel> dataSource) {
		// Appends to whatever list is current, which may be the caller's own list from
		// setDataSource.
		this.dataSource.addAll(dataSource);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.dataSource.size();
	}

	@Override
	public Object getItem(int position) {
		// A position at or past the end gives null instead of an exception.
		return this.dataSource.size() > 0 && position < this.dataSource.size() ? this.dataSource.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	private void openWebGame(GameModel gameModel) {
		// Hands the model to WebGameActivity under the key webgamemodel through
		// BaseActivity.nextPage.
		this.mContext.nextPage(WebGameActivity.class, gameModel, "webgamemodel");
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final GameModel model = this.dataSource.get(position);
		GameViewHolder holder;
		// Inflates and looks up the child views only for a new row; a recycled row gets its holder
		// back from the tag.
		if (convertView == null) {
			holder = new GameViewHolder();
			convertView = layoutInflater.inflate(R.layout.gamehall_gamepage_item, null);
			holder.logo = (ImageView) convertView.findViewById(R.id.gamehall_logo);
			holder.name = (TextView) convertView.findViewById(R.id.gamehall_name);
			holder.description = (TextView) convertView.findViewById(R.id.gamehall_description);
			holder.size = (TextView) convertView.findViewById(R.id.gamehall_size);
			holder.downloadButtonView = (DownloadButtonView) convertView.findViewById(R.id.gamehall_download_btn_view);
			convertView.setTag(holder);
		} else {
			holder = (GameViewHolder) convertView.getTag();
		}
		//游戏名
		holder.name.setText(model.getName());
		// 游戏标签
		holder.description.setText(model.getDescription());
		// 游戏大小单位
		holder.size.setText(CommonUtils.getGameSizeText(model.getKind(), model.getSize()));
		//游戏下载状态消息
		holder.msgSent = model.isMsgSent();
		// 加载图像
		mImageLoader.displayImage(model.getAid(), model.getLogo(), holder.logo);
		// 按游戏类型设置开始按钮
		if (model.getKind().equals(AppConfig.KIND_APK)) {
		    // Both branches mark the model as ready to start, with the start text and progress
		    // 100, and show the same start button; they differ only in what a click does. getKind
		    // must not be null for the equals check above.
		    model.setProgressbartext(this.mContext.getString(R.string.gamehall_startgame_text));
            model.setProgress(100);
            holder.downloadButtonView.setButtonBackground(R.drawable.gamehall_download_btn_start);
            holder.downloadButtonView.setButtonText("开始");
            // The listener is set again on each bind, because a recycled row would otherwise keep
            // the listener for the model it showed before.
            holder.downloadButtonView.mButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 开始游戏
                    CommonUtils.openGame(GameListAdapter.this.mContext, model.getAid(), model.getAppidentity());
                    // Opens the installed game by aid and app identity, then logs the play.
                    GamePlayUtils.addPlayLog(GameListAdapter.this.mContext, model);
                }
            });
            
		} else {
            model.setProgressbartext(this.mContext.getString(R.string.gamehall_startgame_text));
            model.setProgress(100);
            holder.downloadButtonView.setButtonBackground(R.drawable.gamehall_download_btn_start);
            holder.downloadButtonView.setButtonText("开始");
            holder.downloadButtonView.mButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 网页游戏需要判断是否登录
                    if (Wyx.getInstance().isLogin(GameListAdapter.this.mContext)) {
                        openWebGame(model);
                        //添加游戏记录
                        GamePlayUtils.addPlayLog(GameListAdapter.this.mContext, model);
                    }else {
                        GameListAdapter.this.mContext.authorize(new BaseActivity.AuthCallBack(){
                            @Override
                            public void authSuccess() {
                                // Runs only on authSuccess, so a refused or cancelled login
                                // neither opens the game nor writes a play log.
                                openWebGame(model);
                                //添加游戏记录
                                GamePlayUtils.addPlayLog(GameListAdapter.this.mContext, model);
                            }
                            
                        });
                    }
                }
            });
		}

		return convertView;
	}
}
