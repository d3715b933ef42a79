/*
 * Asks the user to accept an app update, then shows download progress driven by broadcasts.
 * onStart registers an inner receiver on the owning activity for a fixed action, and onStop
 * removes it, so progress is only tracked while the dialog is started. Pressing yes dims and
 * disables both buttons, reveals the progress area and calls onComplete. Each broadcast carries an
 * integer "rate" extra: -1 re-enables the buttons with retry text, 100 dismisses the dialog, and
 * any other value updates the bar and the percent label.
 */
package cn.galvevio.youxi.ui.customdialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.util.Downloader;
import cn.galvevio.youxi.util.StringUtils;

public class VersionCheckDialog extends Dialog implements View.OnClickListener {

    /**
     * The sender of progress broadcasts must use this exact action string for the receiver to get
     * them.
     */
    private static final String BROADCAST = "android.intent.action.GAMEHALL_UPDATE";

    public interface CallBack {
        void onComplete(String feedback);
        void onCancel();
    }

    private int layoutId;
    private Activity mInstance;
    private CallBack mCallback;
    private String dialogTitle = "";
    private String yesBtnText  = "";
    private String noBtnText   = "";

    private String       updateType;
    private Button       yesBtn;
    private Button       noBtn;
    private TextView     textView;
    private ViewGroup    mProgressView;
    private ProgressBar  mProgressBar;
    private TextView     mProgressRate;

    /**
     * Replaced by a new instance on each onStart, so every start registers its own receiver.
     */
    private DialogReceiver receiver = null;

    public VersionCheckDialog(Activity instance, int layoutID, String txt, String type, CallBack callback) {
        super(instance, R.style.gamehall_common_dialog);
        this.mInstance   = instance;
        this.layoutId    = layoutID;
        this.dialogTitle = txt;
        this.mCallback   = callback;
        this.updateType  = type;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(layoutId);
        // Not cancelable, so during a forced update the user cannot back out of the dialog.
        setCancelable(false);
       
        yesBtn = (Button) findViewById(R.id.dialog_yes_btn);
        yesBtn.setOnClickListener(this);
        if(!StringUtils.isBlank(yesBtnText)){
        	yesBtn.setText(yesBtnText);
        }

        noBtn = (Button) findViewById(R.id.dialog_no_btn);
        noBtn.setOnClickListener(this);
        if(!StringUtils.isBlank(noBtnText)){
        	noBtn.setText(noBtnText);
        }

        textView = (TextView)  findViewById(R.id.dialog_text);
        textView.setText(dialogTitle);
        
        mProgressView = (ViewGroup) findViewById(R.id.dialog_progress_view);
        mProgressBar  = (ProgressBar) findViewById(R.id.dialog_progress_rate);
        mProgressRate = (TextView)    findViewById(R.id.dialog_progress_text);

        // update type "1" is a forced update, so the "not now" button is hidden
        if(updateType != null && updateType.equals("1")) {
            noBtn.setVisibility(View.GONE);
        } else {
            noBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        receiver = new DialogReceiver();
        IntentFilter filter = new IntentFilter();

        filter.addAction(BROADCAST);
        // Registered on the activity, not on the dialog, so the receiver lives only as long as
        // onStop has not yet removed it.
        mInstance.registerReceiver(receiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; catching it lets onStop finish in that case.
        try {
            mInstance.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            
        }
    }

    public void onClick(View v) {
        // Closing also cancels the shared Downloader instance, so an ongoing download stops along
        // with the dialog.
        if(v.getId() == R.id.dialog_close_btn) {
            dismiss();
            Downloader downloader  = Downloader.getInstance();
            downloader.cancel();
        } else if(v.getId() == R.id.dialog_yes_btn) {
            yesBtn.setText("立即更新");
            yesBtn.setEnabled(false);
            // An alpha of 50 out of 255 dims the background to about a fifth while the button is
            // disabled; the failure branch restores it to 255.
            yesBtn.getBackground().setAlpha(50);

            noBtn.setText("暂不更新");
            noBtn.setEnabled(false);
            noBtn.getBackground().setAlpha(50);

            mProgressView.setVisibility(View.VISIBLE);

            mCallback.onComplete("");
        } else if(v.getId() == R.id.dialog_no_btn) {
            dismiss();
        }
    }

    class DialogReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
               // rate -1 signals a failed download
               int rate = intent.getIntExtra("rate", 0);
               if(rate == -1) {
                    yesBtn.setText("再试一次");
                    yesBtn.getBackground().setAlpha(255);
                    yesBtn.setEnabled(true);
                    noBtn.setText("暂不更新");
                    noBtn.getBackground().setAlpha(255);
                    noBtn.setEnabled(true);
                    mProgressView.setVisibility(View.GONE);

                    Toast.makeText(mInstance, "下载失败", Toast.LENGTH_SHORT).show();
               } else if(rate == 100) {
                    // Dismissing stops the dialog, whose onStop then unregisters the receiver.
                    dismiss();
               } else {
                    // For example, rate 42 sets the bar to 42 and the label to "42%".
                    mProgressView.setVisibility(View.VISIBLE);
                    mProgressRate.setText(rate + "%");
                    mProgressBar.setProgress(rate);
               }

        }
    }
}
