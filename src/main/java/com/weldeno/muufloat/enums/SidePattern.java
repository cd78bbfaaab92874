package com.weldeno.muufloat.enums;

/**
 * Where a float settles after a drag. Only the pattern the SDK uses exists: the left edge.
 */
public enum SidePattern {
    RESULT_LEFT
}
