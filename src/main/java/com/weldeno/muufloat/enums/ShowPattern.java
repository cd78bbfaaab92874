package com.weldeno.muufloat.enums;

/**
 * Where a float is shown. Only the pattern the SDK uses exists: the float lives in the window of
 * the current activity.
 */
public enum ShowPattern {
    CURRENT_ACTIVITY
}
