/*
 * Click callbacks: onlinePayClick() and goToPayClick(), both without arguments.
 */
package com.weldeno.listener;

public interface OnDialogPayListener {
    void onlinePayClick();

    void goToPayClick();
}
