/*
 * Shows a prize notice dialog that can only be built through the nested Builder, because both
 * constructors are private. The Builder inflates the layout and wires the close and claim buttons
 * to the dialog itself as their click listener. It also writes the prize name into the message in
 * a resource color. Either button dismisses the dialog; the claim button also shows a long toast
 * saying the prize was claimed.
 */
package cn.galvevio.youxi.ui.customdialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.R;

public class AwardDialog extends Dialog implements
		android.view.View.OnClickListener {

	/**
	 * Kept so onClick can show its toast on the same context the dialog was built with.
	 */
	private Context context;

	private AwardDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	private AwardDialog(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.gamehall_customdialog1_delbtn) {
			dismiss();
		} else if (v.getId() == R.id.gamehall_customdialog1_awdbtn) {
			dismiss();
			Toast.makeText(context, "奖品已经领取", Toast.LENGTH_LONG).show();
		}
	}

	public static class Builder {
		private Context context;
		private String awardNm;
		private View contentView;

		public Builder(Context context, String awardNm) {
			this.context = context;
			this.awardNm = awardNm;
		}

		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}

		/**
		 * Each call makes a new dialog with a freshly inflated layout, so listeners and text never
		 * carry over between dialogs.
		 */
		public AwardDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			AwardDialog dialog = new AwardDialog(context,
					R.style.Dialog);
			View layout = inflater.inflate(
					R.layout.gamehall_customdialog1layout, null);
			TextView msg = (TextView) layout
					.findViewById(R.id.gamehall_customdialog1_msg);
			ImageButton deleteBtn = (ImageButton) layout
					.findViewById(R.id.gamehall_customdialog1_delbtn);
			deleteBtn.setOnClickListener(dialog);
			Button getButton = (Button) layout
					.findViewById(R.id.gamehall_customdialog1_awdbtn);
			getButton.setOnClickListener(dialog);
			// The prize name is put into the HTML without escaping, so any markup inside it is
			// interpreted by Html.fromHtml rather than shown literally.
			msg.setText(Html.fromHtml("恭喜！获得奖品" + "<FONT COLOR=\""
					+ context.getResources().getColor(R.color.txt_01C5EF) + "\">"
					+ awardNm + "</FONT>!"));
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			dialog.setContentView(layout);
			// An outside touch dismisses the dialog without going through onClick, so no toast is
			// shown in that case.
			dialog.setCanceledOnTouchOutside(true);
			return dialog;
		}
	}
}
