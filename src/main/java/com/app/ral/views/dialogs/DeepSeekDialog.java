/*
 * Dialog that shows a question title, an answer text and a radar animation played while waiting.
 * Its update and animation methods use views looked up in onCreate, so they work only after the
 * dialog has been created.
 */
package com.app.ral.views.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.app.ral.R;
import com.app.ral.views.SpeechRadarView;

/**
 * 深度搜索（AI）：显示问题、回答，思考时播放动画
 */
public class DeepSeekDialog extends Dialog {
    private TextView title_tv, content_tv;
    private SpeechRadarView thinking_view;

    public DeepSeekDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deepseek_dialog);
        title_tv = findViewById(R.id.title_tv);
        content_tv = findViewById(R.id.content_tv);
        thinking_view = findViewById(R.id.thinking_view);
    }

    public void startAnimation() {
        thinking_view.setVisibility(View.VISIBLE);
        // Type 1 selects the radar's second ring color.
        thinking_view.startPlay(1);
    }

    public void stopAnimation() {
        thinking_view.stopPlay();
        // INVISIBLE rather than GONE keeps the view's space, so the layout does not shift.
        thinking_view.setVisibility(View.INVISIBLE);
    }

    public void updateTitle(String title) {
        title_tv.setText(title);
    }

    public void updateContent(String content) {
        content_tv.setText(content);
    }
}
