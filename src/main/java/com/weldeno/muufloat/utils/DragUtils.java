package com.weldeno.muufloat.utils;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.weldeno.muufloat.anim.DefaultAnimator;
import com.weldeno.muufloat.enums.ShowPattern;
import com.weldeno.muufloat.interfaces.OnTouchRangeListener;

/**
 * The close area at the bottom of the current activity while a float is dragged.
 */
public class DragUtils {

    private static View closeView;

    /**
     * Call with every drag event of a float (moves and the release). The first call shows
     * {@code layoutRes} along the bottom of the current activity; each call reports whether the
     * finger is over it; the release removes it and, when over it, calls touchUpInRange.
     * Only {@link ShowPattern#CURRENT_ACTIVITY} exists, so {@code showPattern} picks nothing.
     */
    public static void registerDragClose(MotionEvent event, OnTouchRangeListener listener, int layoutRes,
                                         ShowPattern showPattern, DefaultAnimator animator) {
        int action = event.getActionMasked();
        boolean release = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        if (closeView == null) {
            Activity activity = LifecycleUtils.getTopActivity();
            if (activity == null || release) {
                return;
            }
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            closeView = LayoutInflater.from(activity).inflate(layoutRes, decor, false);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) closeView.getLayoutParams();
            params.gravity = Gravity.BOTTOM;
            decor.addView(closeView, params);
            if (animator != null) {
                animator.enter(closeView);
            }
        }
        View view = closeView;
        boolean inRange = isInRange(view, event);
        listener.touchInRange(inRange, view);
        if (release) {
            closeView = null;
            view.animate().cancel();
            ((ViewGroup) view.getParent()).removeView(view);
            if (inRange) {
                listener.touchUpInRange();
            }
        }
    }

    /** The layout bounds (not the animated ones) of the close area hold the finger. */
    private static boolean isInRange(View view, MotionEvent event) {
        int[] parent = new int[2];
        ((View) view.getParent()).getLocationOnScreen(parent);
        float x = event.getRawX() - parent[0];
        float y = event.getRawY() - parent[1];
        return x >= view.getLeft() && x < view.getRight() && y >= view.getTop() && y < view.getBottom();
    }
}
