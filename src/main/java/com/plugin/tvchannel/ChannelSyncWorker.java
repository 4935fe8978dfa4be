/*
 * Runs one feed sync under WorkManager and maps the outcome to a WorkManager result. It returns
 * success after notifying listeners, a permanent failure when the API level is too low, and a
 * retry for any other exception. Both failure paths record the error in preferences and emit
 * syncFailed, which reaches JavaScript only while a plugin instance is loaded.
 */
package com.plugin.tvchannel;

import android.content.Context;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Travailleur d'arrière-plan exécuté par WorkManager pour synchroniser la chaîne
 * sans avoir besoin que l'utilisateur ouvre l'application.
 */
public class ChannelSyncWorker extends Worker {

    private static final String TAG = "TvChannelSyncWorker";

    public ChannelSyncWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Context context = getApplicationContext();
        try {
            ChannelSync.SyncResult result = ChannelSync.syncChannel(context);
            TvChannelPlugin.emitSyncCompleted(result);
            return ListenableWorker.Result.success();
        } catch (UnsupportedOperationException e) {
            // Appareil sans support Android TV : inutile de retenter.
            Log.w(TAG, "Synchronisation ignor\u00e9e : appareil non compatible", e);
            ChannelSync.recordSyncError(context, e);
            TvChannelPlugin.emitSyncFailed(e);
            return ListenableWorker.Result.failure();
        } catch (Exception e) {
            Log.w(TAG, "\u00c9chec de synchronisation, nouvelle tentative programm\u00e9e", e);
            ChannelSync.recordSyncError(context, e);
            TvChannelPlugin.emitSyncFailed(e);
            // With retry, WorkManager reschedules the work using its backoff policy, so network,
            // HTTP and parse failures are attempted again later.
            return ListenableWorker.Result.retry();
        }
    }
}
