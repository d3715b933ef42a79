/*
 * Lets ImageView draw the picture first, then strokes a light grey rectangle on top of its edges.
 */
package cn.galvevio.youxi.app.game;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 详情页截图画廊的单张图片(gamehall_game_detail_gallery_item 的根 view)，
 * 在图片外画一圈细边框。
 */
public class GameImageView extends ImageView {

	private Paint mBorderPaint;

	public GameImageView(Context context) {
		super(context);
		init();
	}

	public GameImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setColor(Color.rgb(0xcc, 0xcc, 0xcc));
		// The width is the display density in pixels, but never below 1: density 0.75 gives 1px
		// and density 2 gives 2px.
		mBorderPaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Insetting by half the stroke keeps the whole line inside the view. With width 100 and
		// stroke 2, the rect runs 1..99 and the stroke covers 0..100.
		float half = mBorderPaint.getStrokeWidth() / 2;
		canvas.drawRect(half, half, getWidth() - half, getHeight() - half, mBorderPaint);
	}
}
