/*
 * An ImageView that paints its background through a Paint, optionally with a contrast filter that
 * ramps up each frame to give a pulsing highlight. enableHightlight turns the filter on or off.
 * onDraw renders the background into a bitmap, draws it, and calls invalidate so drawing repeats
 * without end.
 */
package cn.galvevio.youxi.app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

class MyImageView extends ImageView {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Bitmap mBitmap = null;
	private float mAngle;
	private float x;
	private float y;
	private boolean hightlight;

	public MyImageView(Context context) {
		super(context);

		// Only this constructor sets x and y from the drawing rect; the XML constructors leave
		// them at 0.
		Rect r = new Rect();
		this.getDrawingRect(r);
		x = r.left;
		y = r.top;
	}

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void enableHightlight(boolean enable) {
		hightlight = enable;
	}

	/**
	 * Contrast 0 gives scale 1, which leaves colours as they are; 0.5 gives 1.5, multiplying red,
	 * green and blue while alpha stays at 1.
	 */
	private static void setContrastScaleOnly(ColorMatrix cm, float contrast) {
		float scale = contrast + 1.f;
		float translate = (-.5f * scale + .5f) * 255.f;
		cm.set(new float[] { scale, 0, 0, 0, 0, 
				0, scale, 0, 0, 0, 
				0, 0, scale, 0, 0, 
				0, 0, 0, 1, 0 });
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A background drawable must be set; the bitmap takes its intrinsic size and uses RGB_565
		// when the background is opaque, since no alpha is needed then.
		mBitmap = Bitmap.createBitmap(getBackground().getIntrinsicWidth(),
				getBackground().getIntrinsicHeight(),
				getBackground().getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
						: Bitmap.Config.RGB_565);
		Canvas c = new Canvas(mBitmap);
		getBackground().setBounds(0, 0,
				getBackground().getIntrinsicWidth(),
				getBackground().getIntrinsicHeight());
		getBackground().draw(c);
		Paint p = mPaint;
		if (hightlight) {
			ColorMatrix cm = new ColorMatrix();
			// mAngle climbs by 2 per frame and drops to 0 after passing 180, so contrast sweeps
			// from 0 to 1 about every 91 frames.
			mAngle += 2;
			if (mAngle > 180f) {
				mAngle = 0f;
			}
			float contrast = mAngle / 180f;
			setContrastScaleOnly(cm, contrast);
			p.setColorFilter(new ColorMatrixColorFilter(cm));
		} else {
			p.setColorFilter(null);
		}
		// super.onDraw is not called, so only the background bitmap appears.
		canvas.drawBitmap(mBitmap, x, y, p);

		// Asks for another frame, so onDraw runs again and again whether highlighting is on or
		// off.
		invalidate();
	}
}
