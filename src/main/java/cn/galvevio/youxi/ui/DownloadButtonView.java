/*
 * Compound view that switches between a button and a download progress display, both inflated from
 * gamehall_download_view. Setting a background shows the button and hides the progress display.
 * Setting a rate does the reverse and shrinks the front image to show how much has downloaded.
 */
package cn.galvevio.youxi.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvevio.youxi.R;

public class DownloadButtonView extends LinearLayout {

	private Context mContext;

	// 按钮
	public ViewGroup mButtonView;

	// 进度
	public ViewGroup mProgressView;

	// 按钮文字
	public TextView mButtonTextView;

	// 百分比
	public TextView mProgressRateView;

	// 背景(无下载部分)
	public CircleImageView mBackImageView;

	// 前景(已经下载部分)
	public CircleImageView mFrontImageView;

	public DownloadButtonView(Context context) {
		super(context);
		this.mContext = context;
		initView();
	}

	public DownloadButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		initView();
	}

	/**
	 * Both constructors call this, so the public view fields are set before any setter runs.
	 */
	private void initView() {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.gamehall_download_view, this);

		mButtonView = (ViewGroup) this.findViewById(R.id.button_view);
		mProgressView = (ViewGroup) this.findViewById(R.id.progress_view);
		mButtonTextView = (TextView) this.findViewById(R.id.button_text_view);
		mProgressRateView = (TextView) this.findViewById(R.id.progressRateView);
		mBackImageView = (CircleImageView) this.findViewById(R.id.backImageView);
		mFrontImageView = (CircleImageView) this
				.findViewById(R.id.frontImageView);
	}

	public void setButtonText(String text) {
		mButtonTextView.setText(text);
	}

	public void setButtonBackground(int resid) {
		mButtonView.setVisibility(View.VISIBLE);
		mProgressView.setVisibility(View.GONE);
		mButtonView.setBackgroundResource(resid);
	}

	public void setProgressText(int rate) {
		mButtonView.setVisibility(View.GONE);
		mProgressView.setVisibility(View.VISIBLE);
		// The label shows the raw rate, and only the height below uses the value clamped to
		// 0..100. So a rate of 120 shows "120%" while drawing the bar as full.
		mProgressRateView.setText(rate + "%");
		if (rate < 0) {
			rate = 0;
		} else if (rate > 100) {
			rate = 100;
		}

		// 前景高度按未下载比例缩小
		ViewGroup.LayoutParams baseParams = mBackImageView.getLayoutParams();
		ViewGroup.LayoutParams params = mFrontImageView.getLayoutParams();
		// The front height is the back height times the fraction not yet downloaded. With a back
		// height of 200 and a rate of 30, the result is 200 - 60 = 140. The back image needs a
		// fixed pixel height in the layout for this to work.
		params.height = baseParams.height - (int) ((rate / 100.0) * baseParams.height);
		mFrontImageView.setLayoutParams(params);
	}
}
