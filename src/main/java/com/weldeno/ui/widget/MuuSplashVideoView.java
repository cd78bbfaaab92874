package com.weldeno.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The splash video view of layout ch_dialog_splash_view.
 */
public class MuuSplashVideoView extends VideoView {

    public MuuSplashVideoView(Context context) {
        super(context);
    }

    public MuuSplashVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MuuSplashVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
