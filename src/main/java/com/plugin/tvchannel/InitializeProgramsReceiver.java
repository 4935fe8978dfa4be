/*
 * Enqueues a one-time sync worker that runs only on a connected network, each time the broadcast
 * it is registered for arrives. Under the unique name, REPLACE cancels any pending request with
 * that name, so at most one initial sync is queued.
 */
package com.plugin.tvchannel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

/**
 * Planifie une synchronisation immédiate, exécutée dès qu'une connexion réseau
 * est disponible.
 */
public class InitializeProgramsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ChannelSyncWorker.class)
            .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build();
        WorkManager.getInstance(context.getApplicationContext())
            .enqueueUniqueWork("tv_channel_initial_sync", ExistingWorkPolicy.REPLACE, request);
    }
}
