// Stand-in for a ripple/pulse animation view library, not served by the registries here.
package com.ripple;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class RippleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private int duration = 1000;

    public RippleView(Context context) {
        super(context);
    }

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimationDuration(int ms) {
        duration = ms;
    }

    public void startAnimation() {
        if (animator != null) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f).setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(a -> invalidate());
        animator.start();
    }

    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
            invalidate();
        }
    }

    // Own state, not ValueAnimator.isRunning(), which differs when system animations are off.
    public boolean isAnimationRunning() {
        return animator != null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animator == null) {
            return;
        }
        // One circle that grows from the centre to the edge and fades out as it grows.
        float f = (float) animator.getAnimatedValue();
        paint.setColor(0xFFFFFF | ((int) ((1 - f) * 128) << 24));
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, f * Math.min(getWidth(), getHeight()) / 2f, paint);
    }
}
