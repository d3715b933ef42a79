/*
 * Paints its image or a flat colour through a circular clip that is sized from the largest height
 * the view has had, and also clipped to its current height. onSizeChanged keeps that height and
 * onDraw builds the circle from it.
 */
package cn.galvevio.youxi.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.galvevio.youxi.R;

/**
 * 圆形图片，DownloadButtonView 用两个叠在一起表示下载进度：
 * 背景(backImageView)是整圆，前景(frontImageView)顶端对齐，高度随进度变小，
 * 露出的背景部分就是已下载的比例(从下往上涨)。
 * 圆的大小按 view 出现过的最大高度(即完整高度)和宽度算，所以高度变小时只是把圆裁掉下面一截，不会变形。
 * 有图片时把图片裁成圆形画出；没有图片时用颜色填圆：前景为灰色，其余为绿色。
 */
public class CircleImageView extends ImageView {

	private static final int COLOR_FRONT = Color.rgb(0xdd, 0xdd, 0xdd);
	private static final int COLOR_BACK = Color.rgb(0x3c, 0xb0, 0x4a);

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private Path mClip = new Path();

	// 出现过的最大高度，即未缩小时的完整高度
	private int mFullHeight = 0;

	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// mFullHeight only grows, so later shrinking never moves or resizes the circle.
		if (h > mFullHeight) {
			mFullHeight = h;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int fullHeight = Math.max(mFullHeight, getHeight());
		if (width <= 0 || fullHeight <= 0 || getHeight() <= 0) {
			return;
		}
		// Example: width 80, full height 100 and current height 30 give diameter 80 centred at
		// (40, 50); the circle spans y 10 to 90, so only the part from y 10 to 30 is drawn.
		float diameter = Math.min(width, fullHeight);
		float cx = width / 2f;
		float cy = fullHeight / 2f;

		canvas.save();
		// The rect clip removes everything below the current height before the circle clip
		// applies, and save/restore keep both clips out of later drawing.
		canvas.clipRect(0, 0, width, getHeight());
		mClip.reset();
		mClip.addCircle(cx, cy, diameter / 2f, Path.Direction.CW);
		canvas.clipPath(mClip);

		Drawable drawable = getDrawable();
		if (drawable != null) {
			// 图片按完整大小画，再裁成圆
			drawable.setBounds(0, 0, width, fullHeight);
			drawable.draw(canvas);
		} else {
			mPaint.setColor(getId() == R.id.frontImageView ? COLOR_FRONT : COLOR_BACK);
			canvas.drawCircle(cx, cy, diameter / 2f, mPaint);
		}
		canvas.restore();
	}
}
