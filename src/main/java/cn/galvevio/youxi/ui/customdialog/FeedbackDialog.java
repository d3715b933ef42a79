/*
 * Collects free text from a fixed feedback layout and passes it to a CallBack. The yes button asks
 * isValidated about the current text, and only on true does it dismiss and hand the text to
 * onComplete. On false the dialog stays open for editing. The no and close buttons both dismiss
 * and call onCancel. onClick calls the callback without a null check, so the callback must be
 * supplied through the two-argument constructor.
 */
package cn.galvevio.youxi.ui.customdialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.galvevio.youxi.R;

public class FeedbackDialog extends Dialog implements View.OnClickListener {

    public interface CallBack {
        void onComplete(String feedback);
        void onCancel();
        boolean isValidated(String input);
    }

    private int layoutId = R.layout.gamehall_feedback_dialog;
    private Context context;
    private CallBack mCallBack;

    /**
     * This dialog's own text field.
     */
    private EditText mEditText;

    public FeedbackDialog(Context context) {
        super(context);
        this.context = context;
    }

    public FeedbackDialog(Context context, CallBack callBack) {
        super(context, R.style.gamehall_common_dialog);
        this.context = context;
        this.mCallBack = callBack;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(layoutId);

        // Kept as a field so onClick can read the typed text when a button is pressed.
        mEditText = (EditText) findViewById(R.id.dialog_text2);
        findViewById(R.id.dialog_close_btn).setOnClickListener(this);
        findViewById(R.id.dialog_yes_btn).setOnClickListener(this);
        findViewById(R.id.dialog_no_btn).setOnClickListener(this);
    }

    public void onClick(View v) {
        if (v.getId() == R.id.dialog_yes_btn) {
            // A rejected input leaves the dialog showing, with no message from this class.
            if (mCallBack.isValidated(mEditText.getText().toString())) {
                dismiss();
                mCallBack.onComplete(mEditText.getText().toString());
            }

        } else if (v.getId() == R.id.dialog_no_btn) {

            dismiss();
            mCallBack.onCancel();

        } else if (v.getId() == R.id.dialog_close_btn) {
            dismiss();
            mCallBack.onCancel();
        }
    }
}
