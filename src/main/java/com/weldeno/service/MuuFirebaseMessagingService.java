package com.weldeno.service;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.weldeno.moduel.adjust.AdjustMgr;

/**
 * The FCM service the manifest declares. A refreshed push token goes to AdjustMgr.
 */
public class MuuFirebaseMessagingService extends FirebaseMessagingService {

    public MuuFirebaseMessagingService() {
    }

    @Override
    public void onNewToken(@NonNull String token) {
        // AdjustMgr extends this class and overrides onNewToken without calling super, so this
        // body runs only in the service instance the system creates.
        AdjustMgr.getInstance().onNewToken(token);
    }
}
