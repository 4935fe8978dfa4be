package com.plugin.tvchannel;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;

import androidx.tvprovider.media.tv.TvContractCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@CapacitorPlugin(name = "TvChannel")
public class TvChannelPlugin extends Plugin {

    /**
     * All values below live in one private preferences file that both the plugin and ChannelSync
     * read.
     */
    static final String PREFS_NAME = "tv_channel_plugin_prefs";

    static final String PREF_FEED_URL = "feed_url";
    /**
     * Stored as a long; -1 is used throughout as "no channel yet".
     */
    static final String PREF_CHANNEL_ID = "channel_id";
    /**
     * Epoch milliseconds of the last successful sync; -1 means never synced.
     */
    static final String PREF_LAST_SYNC_TIME = "last_sync_time";
    static final String PREF_LAST_PROGRAM_COUNT = "last_program_count";
    static final String PREF_AUTO_SYNC_MINUTES = "auto_sync_minutes";

    static final String PREF_FALLBACK_LANGUAGE = "fallback_language";
    static final String PREF_FORCED_LANGUAGE = "forced_language";
    static final String PREF_POSTER_ASPECT_RATIO = "poster_aspect_ratio";

    /**
     * Dernière langue effectivement utilisée lors d'une synchronisation (forcée,
     * sinon la langue du système), pour la signaler dans {@link #getLastSyncResult}.
     */
    static final String PREF_LAST_SYNC_LANGUAGE = "last_sync_language";
    static final String PREF_LAST_SYNC_ERROR = "last_sync_error";

    /**
     * Requested intervals shorter than this are raised to it before being scheduled.
     */
    private static final long MIN_PERIODIC_MINUTES = 15;

    /**
     * A single thread runs every provider and network task, so syncNow, deleteChannel and
     * isChannelBrowsable never overlap each other.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * The most recently loaded plugin. The static worker and sync code use it to emit events; it
     * stays null when only the background worker runs.
     */
    private static TvChannelPlugin instance;

    @Override
    public void load() {
        super.load();
        // Must run after super.load() so that emitSyncCompleted and emitSyncFailed can reach this
        // instance.
        instance = this;
    }

    @Override
    protected void handleOnDestroy() {
        // A recreated bridge loads a new instance, so this one ends its thread and lets go of the
        // static reference.
        executor.shutdown();
        if (instance == this) {
            instance = null;
        }
        super.handleOnDestroy();
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ------------------------------------------------------------------
    // Method: setFeedUrl
    // Params: { url: string }
    // Invoker pour définir l'URL du flux. Promise
    // ------------------------------------------------------------------
    @PluginMethod
    public void setFeedUrl(PluginCall call) {
        String url = call.getString("url");
        // A null or empty URL is rejected, so a stored feed URL is never empty.
        if (url == null || url.isEmpty()) {
            call.reject("Le param\u00e8tre url est requis");
            return;
        }
        prefs().edit().putString(PREF_FEED_URL, url).apply();
        call.resolve();
    }

    // ------------------------------------------------------------------
    // Method: getFeedUrl
    // Params: {}
    // Invoker pour récupérer l'URL du flux enregistrée, vide si aucune.
    // Promise<{ url: string }>
    // ------------------------------------------------------------------
    @PluginMethod
    public void getFeedUrl(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("url", prefs().getString(PREF_FEED_URL, ""));
        call.resolve(ret);
    }

    // ------------------------------------------------------------------
    // Method: syncNow
    // Synchronise immédiatement le flux JSON vers la chaîne Android TV.
    // Promise<{ channelId, programCount, removedCount, syncedAt, language }>
    // ------------------------------------------------------------------
    @PluginMethod
    public void syncNow(final PluginCall call) {
        final Context context = getContext();
        // Network and provider work must stay off the plugin call thread, so it is queued on the
        // executor.
        executor.execute(() -> {
            try {
                ChannelSync.SyncResult result = ChannelSync.syncChannel(context);
                // The promise is resolved before the event is emitted, so callers see the result
                // first.
                call.resolve(toResultJson(result));
                emitSyncCompleted(result);
            } catch (Exception e) {
                ChannelSync.recordSyncError(context, e);
                // Some exceptions carry no message, so toString() is used to give the rejection
                // text.
                call.reject(e.getMessage() != null ? e.getMessage() : e.toString(), e);
                emitSyncFailed(e);
            }
        });
    }

    // ------------------------------------------------------------------
    // Method: setChannelOptions
    // Params: { fallbackLanguage?: string, forcedLanguage?: string, posterAspectRatio?: string }
    // Invoker pour configurer la langue de repli, une éventuelle langue forcée
    // (indépendante de la langue du téléphone) et le ratio des affiches.
    // Seuls les paramètres présents sont modifiés.
    // Promise<void>
    // ------------------------------------------------------------------
    @PluginMethod
    public void setChannelOptions(PluginCall call) {
        SharedPreferences.Editor editor = prefs().edit();
        // Only keys present in the call are written, so omitted options keep their stored values.
        if (call.getData().has("fallbackLanguage")) {
            // A key present with a null value falls back to "en".
            editor.putString(PREF_FALLBACK_LANGUAGE, call.getString("fallbackLanguage", "en"));
        }
        if (call.getData().has("forcedLanguage")) {
            String forcedLanguage = call.getString("forcedLanguage", "");
            // An empty string clears the forced language, so resolveLanguage goes back to the
            // system locale.
            editor.putString(PREF_FORCED_LANGUAGE, forcedLanguage != null ? forcedLanguage : "");
        }
        if (call.getData().has("posterAspectRatio")) {
            // A missing value is stored as "16_9", which aspectRatioCode maps to its default code.
            editor.putString(PREF_POSTER_ASPECT_RATIO, call.getString("posterAspectRatio", "16_9"));
        }
        editor.apply();
        call.resolve();
    }

    // ------------------------------------------------------------------
    // Method: getChannelOptions
    // Params: {}
    // Invoker pour récupérer la configuration de langue et de ratio courante.
    // forcedLanguage est vide si aucune langue forcée n'est définie.
    // Promise<{ fallbackLanguage: string, forcedLanguage: string, posterAspectRatio: string }>
    // ------------------------------------------------------------------
    @PluginMethod
    public void getChannelOptions(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("fallbackLanguage", prefs().getString(PREF_FALLBACK_LANGUAGE, "en"));
        ret.put("forcedLanguage", prefs().getString(PREF_FORCED_LANGUAGE, ""));
        ret.put("posterAspectRatio", prefs().getString(PREF_POSTER_ASPECT_RATIO, "16_9"));
        call.resolve(ret);
    }

    // ------------------------------------------------------------------
    // Method: deleteChannel
    // Params: {}
    // Invoker pour effacer la chaîne TV de la page d'accueil de l'Android TV
    // (et tous ses programmes) sans la recréer. La prochaine appel à
    // syncNow() recréera une chaîne vierge, indépendamment de la précédente.
    // Promise<void>
    // ------------------------------------------------------------------
    @PluginMethod
    public void deleteChannel(PluginCall call) {
        final Context context = getContext();
        executor.execute(() -> {
            // Removes the stored channel id even if the provider delete fails, so the next sync
            // looks up or creates the channel again.
            ChannelSync.clearChannel(context);
            call.resolve();
        });
    }

    // ------------------------------------------------------------------
    // Method: getLastSyncResult
    // Params: {}
    // Invoker pour connaître l'état de la dernière synchronisation (date,
    // nombre de programmes, langue utilisée, dernière erreur éventuelle)
    // sans avoir à relancer un syncNow().
    // Promise<{ neverSynced: boolean, channelId?, syncedAt?, programCount?,
    //           language?, lastError? }>
    // ------------------------------------------------------------------
    @PluginMethod
    public void getLastSyncResult(PluginCall call) {
        SharedPreferences prefs = prefs();
        long channelId = prefs.getLong(PREF_CHANNEL_ID, -1);
        long syncedAt = prefs.getLong(PREF_LAST_SYNC_TIME, -1);

        JSObject ret = new JSObject();
        // Only the sync time decides neverSynced, because deleteChannel clears the channel id but
        // keeps the sync time.
        ret.put("neverSynced", syncedAt == -1);
        if (channelId != -1) {
            // The id is sent as a string, matching toResultJson.
            ret.put("channelId", String.valueOf(channelId));
        }
        if (syncedAt != -1) {
            ret.put("syncedAt", syncedAt);
            ret.put("programCount", prefs.getInt(PREF_LAST_PROGRAM_COUNT, 0));
            ret.put("language", prefs.getString(PREF_LAST_SYNC_LANGUAGE, ""));
        }
        // Cleared to null by every successful sync, so the key only appears after a failure that
        // has not been followed by a success.
        String lastError = prefs.getString(PREF_LAST_SYNC_ERROR, null);
        if (lastError != null) {
            ret.put("lastError", lastError);
        }
        call.resolve(ret);
    }

    @PluginMethod
    public void setAutoSyncInterval(PluginCall call) {
        // The value is stored as given, before clamping, so getAutoSyncInterval returns the
        // requested number and not the scheduled one.
        int minutes = call.getInt("minutes", 0);
        prefs().edit().putInt(PREF_AUTO_SYNC_MINUTES, minutes).apply();

        WorkManager workManager = WorkManager.getInstance(getContext());
        // Zero or a negative value turns periodic sync off by cancelling the unique work.
        if (minutes <= 0) {
            workManager.cancelUniqueWork("tv_channel_periodic_sync");
        } else {
            // Example: 5 minutes is scheduled as 15, and 30 stays 30.
            long interval = Math.max(minutes, MIN_PERIODIC_MINUTES);
            PeriodicWorkRequest request =
                new PeriodicWorkRequest.Builder(ChannelSyncWorker.class, interval, TimeUnit.MINUTES)
                    .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build();
            // REPLACE means a new interval takes over from the old schedule instead of adding a
            // second one.
            workManager.enqueueUniquePeriodicWork(
                "tv_channel_periodic_sync",
                ExistingPeriodicWorkPolicy.REPLACE,
                request
            );
        }
        call.resolve();
    }

    // ------------------------------------------------------------------
    // Method: getAutoSyncInterval
    // Params: {}
    // Invoker pour savoir si la synchronisation périodique est active et à quel
    // intervalle. Promise<{ minutes: number }> (0 si désactivée)
    // ------------------------------------------------------------------
    @PluginMethod
    public void getAutoSyncInterval(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("minutes", prefs().getInt(PREF_AUTO_SYNC_MINUTES, 0));
        call.resolve(ret);
    }

    // ------------------------------------------------------------------
    // Method: isChannelBrowsable
    // Params: {}
    // Invoker pour vérifier si la chaîne a été ajoutée à la page d'accueil
    // de l'appareil (peut devenir vrai de façon asynchrone après que
    // l'utilisateur a accepté la boîte de dialogue système).
    // Promise<{ browsable: boolean }>
    // ------------------------------------------------------------------
    @PluginMethod
    public void isChannelBrowsable(PluginCall call) {
        final Context context = getContext();
        // Read on the caller's thread; the query itself runs on the executor.
        final long channelId = prefs().getLong(PREF_CHANNEL_ID, -1);
        executor.execute(() -> {
            boolean browsable = false;
            if (channelId != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try (
                    Cursor cursor = context
                        .getContentResolver()
                        .query(
                            TvContractCompat
                                .buildChannelUri(channelId),
                            new String[] { "browsable" },
                            null,
                            null,
                            null
                        )
                ) {
                    // A missing row, missing column or query error all give browsable=false and
                    // never a rejection.
                    if (cursor != null && cursor.moveToFirst()) {
                        int idx = cursor.getColumnIndex("browsable");
                        // The provider stores the flag as an integer, where 1 means the channel is
                        // on the home screen.
                        browsable = idx >= 0 && cursor.getInt(idx) == 1;
                    }
                } catch (Exception ignored) {}
            }
            JSObject ret = new JSObject();
            ret.put("browsable", browsable);
            call.resolve(ret);
        });
    }

    // ------------------------------------------------------------------
    // Method: isTvChannelsSupported
    // Params: {}
    // Invoker pour savoir si l'appareil courant supporte le mode Android TV
    // (Leanback). Ne déclenche aucune action utilisateur.
    // Promise<{ supported: boolean }>
    // ------------------------------------------------------------------
    @PluginMethod
    public void isTvChannelsSupported(PluginCall call) {
        // Both checks must pass: API 26 or later for preview channels, and the Leanback feature.
        boolean supported =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        JSObject ret = new JSObject();
        ret.put("supported", supported);
        call.resolve(ret);
    }

    // ------------------------------------------------------------------
    // Method: requestAddToHomeScreen
    // Params: {}
    // Invoker pour ouvrir la boîte de dialogue système demandant à l'utilisateur
    // d'ajouter la chaîne à son écran d'accueil. Rejette l'appel si la chaîne
    // n'a pas encore été créée via syncNow().
    // Promise<void>
    // ------------------------------------------------------------------
    @PluginMethod
    public void requestAddToHomeScreen(PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            call.reject("Les cha\u00eenes d'\u00e9cran d'accueil Android TV n\u00e9cessitent Android 8.0 (API 26) ou sup\u00e9rieur");
            return;
        }

        SharedPreferences prefs = prefs();
        long channelId = prefs.getLong(PREF_CHANNEL_ID, -1);
        // The id is only written by a successful sync and removed by deleteChannel.
        if (channelId == -1) {
            call.reject("Aucune cha\u00eene n'a encore \u00e9t\u00e9 cr\u00e9\u00e9e. Appelez syncNow() au moins une fois avant.");
            return;
        }

        // Opens the system dialog; the result arrives later and can be read with
        // isChannelBrowsable.
        TvContractCompat.requestChannelBrowsable(getContext(), channelId);
        call.resolve();
    }

    private static JSObject toResultJson(ChannelSync.SyncResult result) {
        JSObject ret = new JSObject();
        // The channel id is a string so JavaScript numbers cannot lose precision on large values.
        ret.put("channelId", String.valueOf(result.channelId));
        ret.put("programCount", result.programCount);
        ret.put("removedCount", result.removedCount);
        ret.put("syncedAt", result.syncedAt);
        ret.put("language", result.language);
        return ret;
    }

    static void emitSyncCompleted(ChannelSync.SyncResult result) {
        // The field is copied into a local so the null check and the call use the same instance.
        TvChannelPlugin plugin = instance;
        if (plugin != null) {
            plugin.notifyListeners("syncCompleted", toResultJson(result));
        }
    }

    static void emitSyncFailed(Exception e) {
        TvChannelPlugin plugin = instance;
        if (plugin != null) {
            JSObject data = new JSObject();
            data.put(
                "error",
                e.getMessage() != null ? e.getMessage() : e.toString()
            );
            plugin.notifyListeners("syncFailed", data);
        }
    }
}
