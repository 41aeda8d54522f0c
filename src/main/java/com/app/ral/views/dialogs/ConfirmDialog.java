/*
 * Confirm dialog configured through chained setters before it is shown; onCreate copies those
 * fields into the views once. Both buttons dismiss the dialog first and then call the listener.
 * showBtnNo 2 hides the left button, and any other value shows both.
 */
package com.app.ral.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.app.ral.R;

/**
 * 确认框：标题、内容，左“取消”右“确定”；setShowBtnNo(2) 只留右边按钮
 */
public class ConfirmDialog extends Dialog {
    /**
     * A null title or right keeps the layout's own text.
     */
    private String title, content, right;
    private int showBtnNo = 1;
    private int gravity = Gravity.CENTER;
    private OnClickListener clickListener;

    public interface OnClickListener {
        void onRightClick();

        void onLeftClick();
    }

    public ConfirmDialog(Context context) {
        super(context);
    }

    /**
     * Setters must be called before the first show, because onCreate reads the fields only once.
     */
    public ConfirmDialog setShowBtnNo(int showBtnNo) {
        this.showBtnNo = showBtnNo;
        return this;
    }

    /**
     * An overload taking String, so calls with a String store the text for title_tv rather than
     * going to Dialog's setTitle(CharSequence).
     */
    public ConfirmDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public ConfirmDialog setContent(String content) {
        this.content = content;
        return this;
    }

    public ConfirmDialog setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public ConfirmDialog setRight(String right) {
        this.right = right;
        return this;
    }

    public ConfirmDialog setClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirm_dialog);
        TextView title_tv = findViewById(R.id.title_tv);
        TextView content_tv = findViewById(R.id.content_tv);
        TextView right_btn = findViewById(R.id.right_btn);
        View left_btn = findViewById(R.id.left_btn);
        if (title != null) {
            title_tv.setText(title);
        }
        // A null content shows empty text.
        content_tv.setText(content);
        content_tv.setGravity(gravity);
        if (right != null) {
            right_btn.setText(right);
        }
        left_btn.setVisibility(showBtnNo == 2 ? View.GONE : View.VISIBLE);
        left_btn.setOnClickListener(v -> {
            // The dialog is already closing when the listener runs.
            dismiss();
            if (clickListener != null) {
                clickListener.onLeftClick();
            }
        });
        right_btn.setOnClickListener(v -> {
            dismiss();
            if (clickListener != null) {
                clickListener.onRightClick();
            }
        });
    }
}
