package com.rallero.api;

public interface InitCallBack {
    void updateDialogClosed();

    /**
     * @param needUpdate true when the server asks for an update (the update dialog follows)
     */
    void initFinished(boolean needUpdate);
}
