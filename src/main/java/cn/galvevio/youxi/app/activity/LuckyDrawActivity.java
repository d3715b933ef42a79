/*
 * Builds a grid of prize cells. A tap on the go button moves a highlight across random cells, then
 * shows the prize of the last cell in a dialog. onCreate fills two parallel lists, cell covers and
 * prize images, so one index names the same cell in both. onClick works out the whole hop sequence
 * up front into chosenIndes and queues one delayed message per hop. handler moves the highlight
 * for each hop and, at the last one, queues a result message that opens AwardDialog and re-enables
 * the button.
 */
package cn.galvevio.youxi.app.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.ui.customdialog.AwardDialog;

import java.util.ArrayList;
import java.util.Random;

public class LuckyDrawActivity extends BaseActivity implements
		View.OnClickListener {

	private ImageButton gobutton;
	private LinearLayout awardcontainer;

	private Drawable choseCover;
	private Drawable defaultCover;

	private int mAwardCnt = 10;
	private int mCntInLine = 4;

	/**
	 * Covers whose background marks the highlighted cell, kept in the same index order as itemArr.
	 */
	private ArrayList<ImageView> itemCoverArr = new ArrayList<ImageView>(
			mCntInLine * 3);
	// 注意这里拿到的是表示抽中后，得到的图片的imageview的对象，使用这个对象可以判断那个选项中奖
	private ArrayList<ImageView> itemArr = new ArrayList<ImageView>(
			mCntInLine * 3);

	private Drawable[] awardPics = new Drawable[3];
	/**
	 * Kept across draws, so the first hop of a new draw also clears the highlight left on the
	 * previous draw's final cell.
	 */
	private ImageView lastCover = null;

	private ImageView cover = null;

	private Random random = new Random();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.gamehall_luckydraw);
		gobutton = (ImageButton) findViewById(R.id.go);
		gobutton.setOnClickListener(this);

		awardcontainer = (LinearLayout) findViewById(R.id.awardcontainer);

		defaultCover = getResources().getDrawable(
				R.drawable.gamehall_icon_prizes_bottom);
		choseCover = getResources().getDrawable(R.drawable.gamehall_ic_launcher);

		TextView gamehall_pagename = (TextView) findViewById(R.id.gamehall_pagename);
		gamehall_pagename.setText(getString(R.string.gamehall_luckydraw_title));

		ImageButton mBackBtn = (ImageButton) findViewById(R.id.gamehall_leftBtn);
		mBackBtn.setOnClickListener(this);
		mBackBtn.setVisibility(View.VISIBLE);
		mBackBtn.setBackgroundResource(R.drawable.gamehall_title_back_btn);

		Button mRightMoreBtn = (Button) findViewById(R.id.gamehall_rightBtn);
		mRightMoreBtn.setVisibility(View.INVISIBLE);

		awardPics[0] = getResources().getDrawable(
				R.drawable.gamehall_logo_default_80);
		awardPics[1] = getResources().getDrawable(
				R.drawable.gamehall_logo_default_80);
		awardPics[2] = getResources().getDrawable(
				R.drawable.gamehall_logo_default_80);

		// With 10 prizes and 4 per row this gives 10/4+1 = 3 rows of 4, 4 and 2 cells; when the
		// count divides evenly, e.g. 8, a third row is still inflated and added with no cell made
		// visible here.
		int lineCnt = (mAwardCnt / mCntInLine) + 1;
		int count = 0;
		for (int i = 0; i < lineCnt; i++) {
			LayoutInflater layout_inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			LinearLayout layout = (LinearLayout) layout_inflater.inflate(
					R.layout.gamehall_luckydraw_item, null);
			// The row layout has exactly four item slots, so an mCntInLine above 4 would index
			// past these arrays.
			FrameLayout[] itemlayouts = new FrameLayout[4];
			ImageView[] itemCovers = new ImageView[4];
			itemlayouts[0] = (FrameLayout) layout
					.findViewById(R.id.gamehall_item1_layout);
			itemCovers[0] = (ImageView) layout
					.findViewById(R.id.gamehall_item1_cover);
			itemlayouts[1] = (FrameLayout) layout
					.findViewById(R.id.gamehall_item2_layout);
			itemCovers[1] = (ImageView) layout
					.findViewById(R.id.gamehall_item2_cover);
			itemlayouts[2] = (FrameLayout) layout
					.findViewById(R.id.gamehall_item3_layout);
			itemCovers[2] = (ImageView) layout
					.findViewById(R.id.gamehall_item3_cover);
			itemlayouts[3] = (FrameLayout) layout
					.findViewById(R.id.gamehall_item4_layout);
			itemCovers[3] = (ImageView) layout
					.findViewById(R.id.gamehall_item4_cover);
			// count runs across rows, so the loop stops partway through a row once mAwardCnt cells
			// exist.
			for (int j = 0; j < mCntInLine && count < mAwardCnt; j++, count++) {
				// The image is drawn at random from awardPics; the handler later compares this
				// exact object by reference to tell which prize the cell holds.
				itemlayouts[j].setVisibility(View.VISIBLE);
				((ImageView) itemlayouts[j].getChildAt(0))
						.setImageDrawable(awardPics[random
								.nextInt(awardPics.length)]);

				itemCoverArr.add(itemCovers[j]);
				itemArr.add((ImageView) itemlayouts[j].getChildAt(0));
			}

			awardcontainer.addView(layout);
		}
	}

	@Override
	protected void onDestroy() {
		// Steps and the result dialog still queued would run on the closed screen: drop them.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.gamehall_leftBtn) {
			finish();
		} else if (v.getId() == R.id.go) {
			// The button stays disabled until the result message runs, so chosenIndes is not
			// cleared while queued hops still read from it.
			gobutton.setClickable(false);
			chosenIndes.clear();
			// index maps a random slot to the cell it yields, starting as the identity.
			int index[] = new int[itemCoverArr.size()];
			int i;
			for (i = 0; i < index.length; i++) {
				index[i] = i;
			}

			int cnt = 0;
			int lastt = -1;
			// Each pass appends one hop, giving 20 hops in all.
			while (cnt < 20) { // 抽奖随机的圈数
				int t = random.nextInt(index.length);
				chosenIndes.add(index[t]);
				// Each pick redirects slot t to the next cell (wrapping to 0), and the previous
				// redirect is undone first; e.g. with 10 cells, picking t=3 twice in a row yields
				// cells 3 then 4.
				if (lastt != -1) {
					index[lastt] = lastt;
				}
				lastt = t;
				index[t] = (t + 1) % index.length;

				cnt++;
			}

			for (i = 0; i < chosenIndes.size(); i++) {
				// Message what is the hop's position in chosenIndes; hops are 100 ms apart, so the
				// last of 20 fires at 1900 ms.
				handler.sendEmptyMessageDelayed(i, i * 100); // 发消息控制抽奖的快慢
			}

		}
	}

	private ArrayList<Integer> chosenIndes = new ArrayList<Integer>(
			mCntInLine * 5);
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String awardNm;
			switch (msg.what) {
			// -1 marks the result message; hop positions are never negative, so the two cases
			// cannot collide.
			case -1: {
				awardNm = msg.getData().getString("awardNm");
				AwardDialog.Builder builder = new AwardDialog.Builder(
						LuckyDrawActivity.this, awardNm);
				builder.create().show();
				gobutton.setClickable(true);
				break;
			}
			default:
				cover = itemCoverArr.get(chosenIndes.get(msg.what));
				if (lastCover != null) {
					lastCover.setBackgroundDrawable(defaultCover);
				}
				cover.setBackgroundDrawable(choseCover);
				lastCover = cover;

				// Only the last hop decides the prize; the dialog follows 1500 ms later, about 3.4
				// s after the tap.
				if (msg.what == chosenIndes.size() - 1) {
					Drawable d = itemArr.get(chosenIndes.get(msg.what))
							.getDrawable();
					// The comparison is by reference against the awardPics slots set in onCreate;
					// any drawable that is neither slot 0 nor slot 1 gets the third name.
					if (d == awardPics[0]) {
						awardNm = "新浪毛绒玩具";
					} else if (d == awardPics[1]) {
						awardNm = "电话卡";
					} else {
						awardNm = "iPhone5";
					}
					// The name travels in the message Bundle under "awardNm", the key that case -1
					// reads.
					Message resultMsg = handler.obtainMessage();
					Bundle bundle = new Bundle();
					bundle.putString("awardNm", awardNm);
					resultMsg.setData(bundle);
					resultMsg.what = -1;
					handler.sendMessageDelayed(resultMsg, 1500);
				}
			}
		}
	};
}
