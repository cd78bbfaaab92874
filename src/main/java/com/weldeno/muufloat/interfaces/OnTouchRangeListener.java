package com.weldeno.muufloat.interfaces;

import android.view.View;

/**
 * Reports of the bottom close area shown by DragUtils.registerDragClose.
 */
public interface OnTouchRangeListener {

    /** The finger is (or is not) over the close area; {@code view} is the close area's layout. */
    void touchInRange(boolean isInRange, View view);

    /** The finger was released over the close area. */
    void touchUpInRange();
}
