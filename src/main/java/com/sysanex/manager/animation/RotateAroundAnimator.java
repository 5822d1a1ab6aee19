/*
 * Spins a view around its vertical axis in an endless loop, applying each rotation value through
 * the given Handler. animate() first cancels any running animator so animators never stack.
 */
package com.sysanex.manager.animation;

import android.animation.ValueAnimator;
import android.os.Handler;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class RotateAroundAnimator {

    private final String TAG = RotateAroundAnimator.class.getSimpleName();
    private ValueAnimator animator;
    private View animatedView;
    private Handler handler;

    public RotateAroundAnimator(View animatedView, Handler handler) {
        this.animatedView = animatedView;
        this.handler = handler;
    }

    public void animate() {
        stop();
        // Six evenly spaced keyframes over 5000 ms give 1000 ms per segment: 0 to 180, then 180 to
        // 360, then a three-second hold at 360, which looks like 0, so each restart has no visible
        // jump.
        animator = ValueAnimator.ofInt(0, 180, 360, 360, 360, 360);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setDuration(5000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                // The rotation is set on the Handler's thread instead of inside the animator
                // callback.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        animatedView.setRotationY((int) animation.getAnimatedValue());
                    }
                });
            }
        });
        animator.start();
    }

    public void stop() {
        if (animator != null) {
            animator.cancel();
            // Clearing the field lets a later stop() or animate() skip the cancel.
            animator = null;
        }
    }
}
