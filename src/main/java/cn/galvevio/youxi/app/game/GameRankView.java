/*
 * Keeps a star count clamped to 0..5 and draws five equal stars in a row: the first mRanks use the
 * yellow paint and the rest the grey one. setRanks stores the count and invalidates. onDraw then
 * sizes each star from the padded area and rebuilds the shared mStar path for every star before
 * drawing it.
 */
package cn.galvevio.youxi.app.game;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * 游戏评分：画 5 颗星，前 ranks 颗(CommonUtils.getGameRank 的结果)涂成黄色，其余为灰色。
 */
public class GameRankView extends View {

	private static final int MAX_STARS = 5;

	private int mRanks = 0;

	private Paint mOnPaint;

	private Paint mOffPaint;

	private Path mStar = new Path();

	public GameRankView(Context context) {
		super(context);
		init();
	}

	public GameRankView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mOnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mOnPaint.setColor(Color.rgb(0xff, 0xb4, 0x00));
		mOffPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mOffPaint.setColor(Color.rgb(0xd0, 0xd0, 0xd0));
	}

	/**
	 * @param ranks 星数(0-5)，超出范围的取边界值
	 */
	public void setRanks(int ranks) {
		if (ranks < 0) {
			ranks = 0;
		} else if (ranks > MAX_STARS) {
			ranks = MAX_STARS;
		}
		mRanks = ranks;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 默认每颗星 16dp 见方
		int star = (int) (16 * getResources().getDisplayMetrics().density);
		int w = resolveSize(star * MAX_STARS + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		int h = resolveSize(star + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		if (w <= 0 || h <= 0) {
			return;
		}
		// Each star gets a square cell as large as both the height and a fifth of the width allow;
		// for example, 200x30 content gives min(30, 40) = 30. Cells start at the left padding and
		// are centred only vertically.
		float size = Math.min(h, w / (float) MAX_STARS);
		float top = getPaddingTop() + (h - size) / 2;
		for (int i = 0; i < MAX_STARS; i++) {
			float left = getPaddingLeft() + i * size;
			// The radius is 90% of half the cell, which leaves a small gap between neighbouring
			// stars.
			buildStar(left + size / 2, top + size / 2, size / 2 * 0.9f);
			canvas.drawPath(mStar, i < mRanks ? mOnPaint : mOffPaint);
		}
	}

	// 五角星：外半径 r，内半径 0.4r
	private void buildStar(float cx, float cy, float r) {
		mStar.reset();
		for (int k = 0; k < 10; k++) {
			// Ten points 36 degrees apart, starting at -90 degrees so the first outer tip points
			// straight up, since screen y grows downward. Even k are outer tips and odd k are
			// inner corners.
			double angle = Math.PI / 5 * k - Math.PI / 2;
			float radius = (k % 2 == 0) ? r : r * 0.4f;
			float x = cx + (float) (radius * Math.cos(angle));
			float y = cy + (float) (radius * Math.sin(angle));
			if (k == 0) {
				mStar.moveTo(x, y);
			} else {
				mStar.lineTo(x, y);
			}
		}
		mStar.close();
	}
}
