/*
 * Builds a row of dot views for paging: generatePageControl makes one oval per page from the
 * public count field and highlights the first, and refreshPageControl recolours the existing dots
 * through their own backgrounds.
 */
package cn.galvevio.youxi.scrollview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 翻页指示：一排圆点，当前页为白色，其余为灰色。
 * 先设置 count 再调用 generatePageControl()，翻页后调用 refreshPageControl(当前页)。
 */
public class PageControlView extends LinearLayout {

	private static final int COLOR_CURRENT = Color.WHITE;
	private static final int COLOR_OTHER = Color.rgb(0x99, 0x99, 0x99);

	// 页数
	public int count;

	public PageControlView(Context context) {
		super(context);
		init();
	}

	public PageControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
	}

	/**
	 * 按 count 生成圆点，第 0 页为当前页。
	 */
	public void generatePageControl() {
		// Clearing first lets generatePageControl run again after count changes without stacking
		// the old dots.
		removeAllViews();
		float density = getResources().getDisplayMetrics().density;
		// Sizes are in dp: at density 2.0 a dot is 14 px with 6 px margins on every side, so
		// neighbouring dots sit 12 px apart.
		int size = (int) (7 * density);
		int margin = (int) (3 * density);
		for (int i = 0; i < count; i++) {
			View dot = new View(getContext());
			LayoutParams params = new LayoutParams(size, size);
			params.setMargins(margin, margin, margin, margin);
			dot.setLayoutParams(params);
			GradientDrawable shape = new GradientDrawable();
			shape.setShape(GradientDrawable.OVAL);
			dot.setBackgroundDrawable(shape);
			addView(dot);
		}
		refreshPageControl(0);
	}

	/**
	 * 标记第 currentPage 页(从 0 开始)。
	 */
	public void refreshPageControl(int currentPage) {
		for (int i = 0; i < getChildCount(); i++) {
			// Every child must carry the GradientDrawable background that generatePageControl
			// gives it; a currentPage outside 0..count-1 leaves all dots grey.
			GradientDrawable shape = (GradientDrawable) getChildAt(i).getBackground();
			shape.setColor(i == currentPage ? COLOR_CURRENT : COLOR_OTHER);
		}
		invalidate();
	}
}
