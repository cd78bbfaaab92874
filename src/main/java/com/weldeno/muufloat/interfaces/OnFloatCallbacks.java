package com.weldeno.muufloat.interfaces;

import android.view.MotionEvent;
import android.view.View;

/**
 * Events of one float. {@code view} is the layout given to the builder.
 */
public interface OnFloatCallbacks {

    /** After the builder's show(): the view is in the window, or isCreated is false with a reason. */
    void createdResult(boolean isCreated, String msg, View view);

    void show(View view);

    void hide(View view);

    /** Every touch event that reaches the float. */
    void touchEvent(View view, MotionEvent event);

    void dismiss();

    /** Each move while dragging, and the release (ACTION_UP / ACTION_CANCEL) that ends the drag. */
    void drag(View view, MotionEvent event);

    /** After a drag released, once the float settled at its edge. */
    void dragEnd(View view);
}
