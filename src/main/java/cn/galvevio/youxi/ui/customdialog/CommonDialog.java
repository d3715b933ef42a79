/*
 * A general confirm dialog over a layout chosen by the caller. The layout id and the optional
 * title and button labels are stored at construction and applied in onCreate. Only the close
 * button must exist in the layout; the yes button, no button and text view are each looked up and
 * skipped when absent. Every click dismisses first; yes then reports onComplete with an empty
 * string, no reports onCancel, and close reports nothing.
 */
package cn.galvevio.youxi.ui.customdialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.util.StringUtils;

public class CommonDialog extends Dialog implements View.OnClickListener {

    public interface CallBack {
        void onComplete(String feedback);
        void onCancel();
    }

    private int layoutId;
    private Activity mInstance;
    private CallBack mCallback;
    /**
     * Empty defaults keep the layout's own texts unless the caller passes a non-blank string.
     */
    private String dialogTitle = "";
    private String yesBtnText  = "";
    private String noBtnText   = "";

    public CommonDialog(Activity instance, int layoutID, CallBack callback) {
        super(instance, R.style.gamehall_common_dialog);
        this.mInstance = instance;
        this.layoutId  = layoutID;
        this.mCallback = callback;
    }

    public CommonDialog(Activity instance, int layoutID, String txt, CallBack callback) {
        super(instance, R.style.gamehall_common_dialog);
        this.mInstance   = instance;
        this.layoutId    = layoutID;
        this.dialogTitle = txt;
        this.mCallback   = callback;
    }

    public CommonDialog(Activity instance,int layoutID, String txt,String yesButtonText,String noButtonText,CallBack callback){
        super(instance, R.style.gamehall_common_dialog);
        this.mInstance   = instance;
        this.layoutId    = layoutID;
        this.dialogTitle = txt;
        this.yesBtnText = yesButtonText;
        this.noBtnText = noButtonText;
        this.mCallback   = callback;
    }
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(layoutId);
        // Back key and outside touches do not close the dialog, so the user leaves it through its
        // buttons.
        setCancelable(false);

        // This lookup is not null-checked, so a layout without dialog_close_btn throws a
        // NullPointerException here.
        findViewById(R.id.dialog_close_btn).setOnClickListener(this);
        Button  yesBttn = (Button) findViewById(R.id.dialog_yes_btn);
        if(yesBttn != null){
        	yesBttn.setOnClickListener(this);
        	if(!StringUtils.isBlank(yesBtnText)){
        		yesBttn.setText(yesBtnText);
        	}
        }
        Button noBtn = (Button) findViewById(R.id.dialog_no_btn);
        if(noBtn != null){
        	noBtn.setOnClickListener(this);
        	if(!StringUtils.isBlank(noBtnText)){
        		noBtn.setText(noBtnText);
        	}
        }
        TextView textView = (TextView)  findViewById(R.id.dialog_text);
        if((!StringUtils.isBlank(dialogTitle)) && (textView != null)){
            textView.setText(dialogTitle);    
        }
    }
    
    /**
     * The callback is optional: a null callback still lets every button dismiss the dialog.
     */
    public void onClick(View v) {
        if(v.getId() == R.id.dialog_close_btn) {
            dismiss();
        } else if(v.getId() == R.id.dialog_yes_btn) {
            dismiss();
            if(mCallback != null){
            	mCallback.onComplete("");
            }
        } else if(v.getId() == R.id.dialog_no_btn) {
            dismiss();
            if(mCallback != null){
            	mCallback.onCancel();
            }
        }
    }
}
