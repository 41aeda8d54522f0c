/*
 * Draws three expanding, fading rings while an animation runs. startPlay(type) picks the ring
 * color, with type 0 giving one color and any other value another. It then starts an endless 1.5 s
 * linear loop whose value is stored in phase. stopPlay cancels the loop, and onDraw draws nothing
 * while no animator exists. Detaching the view from its window stops the animation.
 */
package com.app.ral.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * 语音雷达：聆听（0）与应答（1）时向外扩散的圆环
 */
public class SpeechRadarView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float phase;

    public SpeechRadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
    }

    public void startPlay(int type) {
        // Cancels any running loop first, so only one animator drives phase.
        stopPlay();
        paint.setColor(type == 0 ? 0xFF007AFF : 0xFF2E7D32);
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1500);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            phase = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void stopPlay() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // Redraws so the rings disappear once the animator is cleared.
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopPlay();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animator == null) {
            return;
        }
        // The 3 px margin is half the 6 px stroke, so the largest ring is not clipped at the
        // view's edge.
        float max = Math.min(getWidth(), getHeight()) / 2f - 3;
        for (int i = 0; i < 3; i++) {
            // The rings are offset by thirds; with phase 0.5 their fractions are 0.5, 0.833 and
            // 0.167.
            float f = (phase + i / 3f) % 1f;
            // Alpha drops as a ring grows; for example, f = 0.833 gives an alpha of 42.
            paint.setAlpha((int) (255 * (1 - f)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, max * f, paint);
        }
    }
}
