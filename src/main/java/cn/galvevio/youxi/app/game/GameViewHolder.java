/*
 * Holds one list row's child views, plus a msgSent flag that starts false.
 */
package cn.galvevio.youxi.app.game;

import android.widget.ImageView;
import android.widget.TextView;

import cn.galvevio.youxi.ui.DownloadButtonView;

public class GameViewHolder {

    public ImageView logo;

    public TextView name;

    public TextView size;

    public TextView description;

    public DownloadButtonView downloadButtonView;

    public boolean msgSent = false;

}
