/*
 * Supplies the grid cells of the "Mine" page from a list of recently played games, showing at most
 * four cells. When the total played count passed in is above four, the fourth cell becomes a
 * "more" entry that opens MineListActivity instead of a game. A game cell's click does one of
 * three things: it launches a web game (asking the host BaseActivity to authorize first if the
 * user is not logged in), opens an installed game directly, or shows the details page for an
 * uninstalled one. Both kinds of cell then record a click statistic through addStatLog. updateData
 * replaces the list and recomputes the "more" flag before asking the view to redraw.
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
import cn.galvevio.youxi.app.AppConfig;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.game.GameDetailsActivity;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.app.game.WebGameActivity;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.DateUtils;
import cn.galvevio.youxi.util.GamePlayUtils;
import cn.galvevio.youxi.util.ImageLoader;
import cn.galvevio.youxi.util.InstalledUtils;
import cn.galvevio.youxi.util.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * "我的" Adapter
 */
public class MineAdapter extends BaseAdapter {
    private final LayoutInflater mLayoutInflater;
    /**
     * Host activity; the web-game branch casts it to BaseActivity to call authorize, so it must be
     * a BaseActivity subclass.
     */
    private Activity mInstance;
    private Context mContext;
    private ImageLoader mImageLoader = null;
    /**
     * May be null; getCount then reports zero cells.
     */
    private ArrayList<GameModel> mTheLatest = null;
    /**
     * Comes from the total count given by the caller, not from mTheLatest's size, so the "more"
     * cell depends on that separate number.
     */
    private boolean mIsShowMore = false;

    // 显示在Mine界面的最多数目
    private static final int MAX_COUNTER = 4;

    public MineAdapter(Activity instance, ArrayList<GameModel> theLatest, int allPlayGamesCounter) {
        mInstance = instance;
        mContext = instance.getApplicationContext();
        mLayoutInflater = LayoutInflater.from(instance);
        mImageLoader = new ImageLoader(instance.getApplicationContext());
        this.mTheLatest = theLatest;

        // 总计游戏数目超过MAX_COUNTER个时，显示"更多"
        if (allPlayGamesCounter > MAX_COUNTER) {
            // For example, a total of 7 sets the flag and a total of exactly 4 clears it.
            mIsShowMore = true;
        } else {
            mIsShowMore = false;
        }
    }

    /**
     * Same flag rule as the constructor, followed by a redraw.
     */
    public void updateData(ArrayList<GameModel> theLatest, int allPlayGamesCounter) {
        this.mTheLatest = theLatest;
        // 总计游戏数目超过MAX_COUNTER个时，显示"更多"
        if (allPlayGamesCounter > MAX_COUNTER) {
            mIsShowMore = true;
        } else {
            mIsShowMore = false;
        }
        // Makes the list call getCount and getView again with the new data.
        this.notifyDataSetChanged();
    }

    /**
     * For example, 6 games give 4 cells and a null list gives 0.
     */
    public int getCount() {
        int count = 0;
        if (mTheLatest != null) {
            count = mTheLatest.size();
        }

        // 当游戏数目大于MAX_COUNTER个时，只显示MAX_COUNTER个
        if (count > MAX_COUNTER) {
            count = MAX_COUNTER;
        }

        return count;
    }

    public Object getItem(int position) {
        // Not capped like getCount, and it fails on a null list, so it relies on the grid asking
        // only for positions below getCount.
        return mTheLatest.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // Final copy that the click listeners capture for the statistic index.
        final int pos = position;
        ViewHolder holder;
        // Reuses a recycled cell and its ViewHolder when one is offered, and inflates a new one
        // only otherwise.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.gamehall_mine_gridview_item, null);
            holder.logo = (ImageView) convertView.findViewById(R.id.game_logo);
            holder.name = (TextView) convertView.findViewById(R.id.game_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Index 3 is the last of the MAX_COUNTER cells; when the flag is set, the game at that
        // index is replaced by "more".
        if (mIsShowMore && position == 3) {
            // 显示"更多"
            holder.name.setText("更多");
            holder.logo.setImageResource(R.drawable.gamehall_mine_more);
            // Listeners are set on every bind because a recycled cell still carries the listener
            // from its previous position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(mInstance.getApplicationContext(), MineListActivity.class);
                    mInstance.startActivity(intent);
                    // The "more" cell reports statistic index 4.
                    addStatLog(pos + 1);
                }
            });
            return convertView;
        } else {
            final GameModel gameModel = mTheLatest.get(position);
            holder.name.setText(gameModel.getName());
            // Loads the logo asynchronously into the cell, keyed by the game's aid.
            mImageLoader.displayImage(gameModel.getAid(), gameModel.getLogo(), holder.logo);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = mInstance.getApplicationContext();
                    // 如果是Web游戏,直接跳转游戏页面
                    if (gameModel.getKind().equals(AppConfig.KIND_WEB)) {
                        // Only logged-in users launch a web game right away; otherwise the launch
                        // waits for the authorize callback.
                        if (Wyx.getInstance().isLogin(mContext)) {
                            Intent intent = new Intent();
                            intent.putExtra("webgamemodel", gameModel);
                            intent.setClass(mInstance, WebGameActivity.class);
                            mInstance.startActivity(intent);
                            // The play is logged only after the web game activity has been
                            // started.
                            GamePlayUtils.addPlayLog(mInstance, gameModel);

                        } else {
                            ((BaseActivity) mInstance).authorize(new BaseActivity.AuthCallBack() {
                                @Override
                                public void authSuccess() {
                                    // Runs only when authorization succeeds, and repeats the
                                    // direct launch above. The statistic below is still recorded
                                    // at click time, before authorization finishes.
                                    Intent intent = new Intent();
                                    intent.putExtra("webgamemodel", gameModel);
                                    intent.setClass(mInstance, WebGameActivity.class);
                                    mInstance.startActivity(intent);
                                    GamePlayUtils.addPlayLog(mInstance, gameModel);
                                }
                            });
                        }
                    } else {
                        // 没有安装，跳转游戏详情界面。
                        if (!InstalledUtils.isInstalled(context, gameModel.getAppidentity())) {

                            // Not installed: the model goes to the details page as a Parcelable
                            // under the key "gameModel".
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("gameModel", gameModel);
                            intent.putExtras(bundle);
                            intent.setClass(mInstance.getApplicationContext(), GameDetailsActivity.class);
                            mInstance.startActivity(intent);
                        } else {
                            // 已经安装，直接打开游戏
                            CommonUtils.openGame(mInstance, gameModel.getAid(), gameModel.getAppidentity());
                            // Installed games are opened by aid and app identity, then logged as
                            // played.
                            GamePlayUtils.addPlayLog(context, gameModel);
                        }
                    }

                    // 添加统计记录
                    addStatLog(pos + 1);
                }
            });
        }

        return convertView;
    }

    /** 添加统计的记录 */
    private void addStatLog(int position) {
        // Splits comma-separated string resources. pageId always takes the fourth page entry.
        // location is indexed by the value callers pass, pos + 1, so cells 0 to 3 use entries 1 to
        // 4, and the location resource needs at least five entries.
        String[] pages = StringUtils.split(mContext.getString(R.string.gamehall_pages), ",");
        String columns = mContext.getString(R.string.gamehall_columns_mine_top);
        String[] location = StringUtils.split(mContext.getString(R.string.gamehall_location_mine_top), ",");

        // LinkedHashMap keeps the fields in insertion order for the stat agent.
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        map.put("type", "location");
        map.put("pageId", pages[3]);
        map.put("columnId", columns);
        map.put("locationId", location[position]);
        map.put("currentTime", DateUtils.getCurrentTime());
        map.put("uid", Wyx.getInstance().getLoginUID(mContext));
        StatClickAgent.onEvent(mContext, map);

    }

    /**
     * Caches the logo and title views of an inflated cell so rebinding skips findViewById.
     */
    class ViewHolder {
        public ImageView logo;
        public TextView name;
    }
}
