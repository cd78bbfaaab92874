package com.weldeno.muufloat.anim;

import android.view.View;

/**
 * Enter and exit animation of a float or of the close area: a short scale in / scale out.
 * Scale is used (not alpha) so the alpha stays free for the edge fade.
 */
public class DefaultAnimator {

    private static final long DURATION = 200;

    public void enter(View view) {
        view.setScaleX(0f);
        view.setScaleY(0f);
        view.animate().scaleX(1f).scaleY(1f).setDuration(DURATION).start();
    }

    /** Runs {@code end} when the view has scaled out. */
    public void exit(View view, Runnable end) {
        view.animate().scaleX(0f).scaleY(0f).setDuration(DURATION).withEndAction(end).start();
    }
}
