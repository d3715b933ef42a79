/*
 * Makes a screen-wide background by drawing one decoded resource tile again and again across a new
 * bitmap of the tile's height.
 */
package cn.galvevio.youxi.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BitmapUtils {

	/**
	 * 把图片 resId 横向平铺成屏幕宽度的一张图，作为背景
	 *
	 * @return 平铺后的图片；图片解不出来时返回 null
	 */
	public static Drawable createRepeater(Context context, int resId) {
		Bitmap tile = BitmapFactory.decodeResource(context.getResources(), resId);
		if (tile == null) {
			return null;
		}
		int width = context.getResources().getDisplayMetrics().widthPixels;
		Bitmap bitmap = Bitmap.createBitmap(width, tile.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Example: a 720 px screen and a 100 px tile draw at x = 0, 100, ..., 700, eight tiles,
		// and the last is cut at the right edge.
		for (int x = 0; x < width; x += tile.getWidth()) {
			canvas.drawBitmap(tile, x, 0, null);
		}
		return new BitmapDrawable(context.getResources(), bitmap);
	}
}
