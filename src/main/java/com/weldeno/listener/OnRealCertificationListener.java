/*
 * Callback interface with a single success notification and no failure path.
 */
package com.weldeno.listener;

public interface OnRealCertificationListener {

    void onSuccess();
}
