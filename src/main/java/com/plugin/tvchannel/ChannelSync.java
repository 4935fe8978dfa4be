/*
 * Downloads a JSON feed, picks channel and program text for a chosen language with a fallback, and
 * reconciles one preview channel and its programs with the Android TV provider. syncChannel drives
 * the flow: it reads the feed URL from shared preferences, fetches and parses the feed, and calls
 * upsertChannel to update or insert the channel row. It then calls syncPrograms to update, insert
 * or delete program rows keyed by each program's 'id'. The channel ID, sync time, program count
 * and language are written back to preferences only after both steps return. Later syncs and
 * clearChannel use that stored channel ID to find the row.
 */
package com.plugin.tvchannel;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.tvprovider.media.tv.Channel;
import androidx.tvprovider.media.tv.PreviewProgram;
import androidx.tvprovider.media.tv.TvContractCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cœur de la synchronisation : télécharge le flux JSON, applique les traductions
 * selon la langue choisie, puis réconcilie la chaîne et ses programmes avec le
 * TvProvider Android TV.
 */
abstract class ChannelSync {

    /**
     * Outcome of one completed sync, returned to the plugin and the worker. syncedAt is the same
     * millisecond timestamp stored in preferences, and language is the resolved language rather
     * than the fallback.
     */
    static final class SyncResult {
        final long channelId;
        final int programCount;
        final int removedCount;
        final long syncedAt;

        final String language;

        SyncResult(long channelId, int programCount, int removedCount, long syncedAt, String language) {
            this.channelId = channelId;
            this.programCount = programCount;
            this.removedCount = removedCount;
            this.syncedAt = syncedAt;
            this.language = language;
        }
    }

    /**
     * Returns the provider row ID of the channel. It writes the built values to the stored row if
     * that row still exists, otherwise to a row found by internal provider ID, and otherwise to a
     * newly inserted row. channelJson is null when the feed has no 'channel' object, and the logo
     * lookup guards against that.
     */
    private static long upsertChannel(
            Context context,
            SharedPreferences prefs,
            JSONObject channelJson,
            String language,
            String fallbackLanguage) throws JSONException {
        String name = LocalizedText.resolve(channelJson, "name", language, fallbackLanguage);
        String description = LocalizedText.resolve(channelJson, "description", language, fallbackLanguage);
        String logoUrl = channelJson != null ? channelJson.optString("logo", null) : null;
        // This ID depends only on the package, so findChannelId can recover the channel when the
        // stored preference ID is missing or stale.
        String internalProviderId = context.getPackageName() + ".channel";

        ContentResolver resolver = context.getContentResolver();

        // An empty or missing name falls back to the package name, so the channel always has a
        // display name.
        Channel.Builder builder = new Channel.Builder()
                .setType("TYPE_PREVIEW")
                .setDisplayName(name != null && !name.isEmpty() ? name : context.getPackageName());
        if (description != null) {
            builder.setDescription(description);
        }
        builder.setInternalProviderId(internalProviderId);
        // Selecting the channel opens the app only when the package has a launch intent; otherwise
        // no app link is set.
        Intent launchIntent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null) {
            builder.setAppLinkIntentUri(Uri.parse(launchIntent.toUri(Intent.URI_INTENT_SCHEME)));
        }

        ContentValues values = builder.build().toContentValues();

        // -1 means no ID is stored. hasChannel confirms the row still exists before the stored ID
        // is reused, for example after the channel was removed from the provider.
        long existingId = prefs.getLong(TvChannelPlugin.PREF_CHANNEL_ID, -1);
        Long channelId;
        if (existingId != -1 && hasChannel(resolver, existingId)) {
            channelId = existingId;
        } else {
            channelId = findChannelId(resolver, internalProviderId);
        }

        long channelIdValue;
        if (channelId != null) {
            // An existing row is overwritten with the freshly built values, so a renamed channel
            // in the feed updates in place.
            resolver.update(TvContractCompat.buildChannelUri(channelId), values, null, null);

            channelIdValue = channelId;
        } else {
            Uri uri = resolver.insert(TvContractCompat.Channels.CONTENT_URI, values);
            // A null insert result stops the sync before any program is written, so no programs
            // get attached to a channel ID that does not exist.
            if (uri == null) {
                throw new IllegalStateException(
                    "La cr\u00e9ation de la cha\u00eene a \u00e9chou\u00e9 (le TvProvider a renvoy\u00e9 null)");
            }
            channelIdValue = ContentUris.parseId(uri);
        }

        // Logo failures are only logged. A bad URL or an undecodable image never fails a sync
        // whose channel row is already written.
        if (logoUrl != null && !logoUrl.isEmpty()) {
            try {
                saveLogo(context, channelIdValue, logoUrl);
            } catch (Exception e) {
                Log.w("TvChannelSync", "Impossible de t\u00e9l\u00e9charger/\u00e9crire le logo de la cha\u00eene", e);
            }
        }

        return channelIdValue;
    }

    /**
     * @return tableau de deux entiers : [0] programmes écrits, [1] programmes
     *     supprimés (qui ont disparu du nouveau flux).
     */
    private static int[] syncPrograms(
            Context context,
            SharedPreferences prefs,
            long channelId,
            JSONArray programs,
            String language,
            String fallbackLanguage) throws JSONException {
        // Reconciles the program rows in three steps: it loads the current rows, writes one row
        // per valid feed entry, then deletes the rows whose id was not seen.
        ContentResolver resolver = context.getContentResolver();

        // Read once with a default of "16_9", and applied to every program that has a poster.
        String aspectRatio = prefs.getString(TvChannelPlugin.PREF_POSTER_ASPECT_RATIO, "16_9");

        // Maps each feed 'id' to the row ID of this channel's current programs. It decides update
        // versus insert and, at the end, which rows to delete.
        Map<String, Long> existingIds = loadProgramIds(resolver, channelId);

        Set<String> seenProviderIds = new HashSet<>();
        int writtenCount = 0;

        int total = programs.length();
        for (int i = 0; i < total; i++) {
            JSONObject program = programs.optJSONObject(i);
            // A skipped entry still uses up an index, so weights keep gaps. With 3 entries where
            // entry 1 is not an object, the two written programs get weights 3 and 1.
            if (program == null) continue;

            String internalProviderId = program.optString("id", "");
            // Programs are matched across syncs by this id, so an entry without one cannot be
            // reconciled and is neither written nor counted.
            if (internalProviderId.isEmpty()) {
                Log.w(
                    "TvChannelSync",
                    "Programme sans champ 'id' ignor\u00e9 (un identifiant stable est requis pour la synchronisation)"
                );
                continue;
            }

            String title = LocalizedText.resolve(program, "title", language, fallbackLanguage);
            String description = LocalizedText.resolve(
                program,
                "description",
                language,
                fallbackLanguage
            );
            String imageUrl = program.optString("image", null);
            String linkUrl = program.optString("link", null);

            // When no localized title resolves, the title is set to an empty string.
            PreviewProgram.Builder builder = new PreviewProgram.Builder()
                .setChannelId(channelId)
                .setType(TvContractCompat.PreviewPrograms.TYPE_CLIP)
                .setTitle(title != null ? title : "");
            if (description != null) {
                builder.setDescription(description);
            }

            // The aspect ratio is set only together with a poster; a program without an image has
            // neither.
            if (imageUrl != null && !imageUrl.isEmpty()) {
                builder.setPosterArtUri(Uri.parse(imageUrl));
                builder.setPosterArtAspectRatio(aspectRatioCode(aspectRatio));
            }

            // The feed id is stored as the internal provider ID, which is how loadProgramIds
            // matches this row on the next sync.
            builder.setInternalProviderId(internalProviderId);
            // Les premiers programmes du flux reçoivent le poids le plus élevé.
            builder.setWeight(total - i);

            // setPackage limits the VIEW intent to this app, so the link opens inside the app
            // rather than in any handler for the URL.
            if (linkUrl != null && !linkUrl.isEmpty()) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
                intent.setPackage(context.getPackageName());
                builder.setIntentUri(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            }

            ContentValues values = builder.build().toContentValues();
            // existingIds is not updated after an insert, so an id that is new to the provider and
            // appears twice in the feed is inserted once per occurrence, and each one counts in
            // writtenCount.
            seenProviderIds.add(internalProviderId);

            Long existingId = existingIds.get(internalProviderId);
            if (existingId != null) {
                resolver.update(TvContractCompat.buildPreviewProgramUri(existingId), values, null, null);
            } else {
                resolver.insert(TvContractCompat.PreviewPrograms.CONTENT_URI, values);
            }
            writtenCount++;
        }

        int removedCount = 0;
        // Deletion runs after all writes. Any existing row whose id is missing from this feed is
        // removed, so an empty 'programs' array deletes every program of the channel.
        for (Map.Entry<String, Long> entry : existingIds.entrySet()) {
            if (!seenProviderIds.contains(entry.getKey())) {
                resolver.delete(TvContractCompat.buildPreviewProgramUri(entry.getValue()), null, null);
                removedCount++;
            }
        }

        return new int[] { writtenCount, removedCount };
    }

    /**
     * Stores the message, or the exception's string form when there is no message, for
     * getLastSyncResult to report. The next completed sync clears it.
     */
    static void recordSyncError(Context context, Exception e) {
        TvChannelPlugin.prefs(context)
            .edit()
            .putString(
                TvChannelPlugin.PREF_LAST_SYNC_ERROR,
                e.getMessage() != null ? e.getMessage() : e.toString()
            )
            .apply();
    }

    /**
     * A non-empty forced language wins. Otherwise the device locale's language code is used, for
     * example "fr" for a French locale.
     */
    private static String resolveLanguage(SharedPreferences prefs) {
        String forced = prefs.getString(TvChannelPlugin.PREF_FORCED_LANGUAGE, "");
        if (forced != null && !forced.isEmpty()) {
            return forced;
        }
        return Locale.getDefault().getLanguage();
    }

    /**
     * Convertit le ratio d'affiche choisi en code de ratio du TvProvider ;
     * "3_4" utilise le même code que "4_3", toute autre valeur vaut 16:9.
     */
    private static int aspectRatioCode(String choice) {
        if (choice == null) return TvContractCompat.PreviewPrograms.ASPECT_RATIO_16_9;
        switch (choice) {
            case "4_3":
                return TvContractCompat.PreviewPrograms.ASPECT_RATIO_4_3;
            case "3_4":
                return TvContractCompat.PreviewPrograms.ASPECT_RATIO_4_3;
            case "1_1":
                return TvContractCompat.PreviewPrograms.ASPECT_RATIO_1_1;
            case "2_3":
                return TvContractCompat.PreviewPrograms.ASPECT_RATIO_2_3;
            default:
                return TvContractCompat.PreviewPrograms.ASPECT_RATIO_16_9;
        }
    }

    /**
     * Buffers the whole body in memory, reading up to 4096 bytes at a time, and decodes it as
     * UTF-8 whatever charset the server declares.
     */
    private static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toString("UTF-8");
    }

    /**
     * Shared entry point for the plugin's syncNow and the background worker. It throws on a low
     * API level, a missing feed URL, a network or HTTP error, or invalid JSON, and in each of
     * these cases it writes nothing to preferences.
     */
    static SyncResult syncChannel(Context context) throws IOException, JSONException {
        // The worker treats this exception type as permanent and does not schedule a retry.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            throw new UnsupportedOperationException(
                "Les cha\u00eenes d'\u00e9cran d'accueil Android TV n\u00e9cessitent Android 8.0 (API 26) ou sup\u00e9rieur"
            );
        }

        SharedPreferences prefs = TvChannelPlugin.prefs(context);

        String feedUrl = prefs.getString(TvChannelPlugin.PREF_FEED_URL, null);
        if (feedUrl == null || feedUrl.isEmpty()) {
            throw new IllegalStateException(
                "Aucune URL de flux configur\u00e9e : appelez setFeedUrl() au pr\u00e9alable"
            );
        }

        String json = downloadFeed(feedUrl);
        // A body that is not a JSON object throws JSONException here, before the provider is
        // touched.
        JSONObject feed = new JSONObject(json);

        String language = resolveLanguage(prefs);
        // Used when the resolved language has no translation; it defaults to "en" when it has
        // never been set.
        String fallbackLanguage = prefs.getString(
            TvChannelPlugin.PREF_FALLBACK_LANGUAGE,
            "en"
        );

        // optJSONObject gives null when 'channel' is absent, and upsertChannel still creates or
        // updates the channel.
        long channelId = upsertChannel(
            context,
            prefs,
            feed.optJSONObject("channel"),
            language,
            fallbackLanguage
        );

        int programCount = 0;
        int removedCount = 0;
        JSONArray programs = feed.optJSONArray("programs");
        // When 'programs' is missing or is not an array, existing programs are left untouched and
        // both counts stay 0. An empty array instead deletes them all.
        if (programs != null) {
            int[] counts = syncPrograms(
                context,
                prefs,
                channelId,
                programs,
                language,
                fallbackLanguage
            );
            programCount = counts[0];
            removedCount = counts[1];
        }

        long now = System.currentTimeMillis();
        // Storing the channel ID makes the next sync reuse this row. Putting null removes the
        // error key, so getLastSyncResult omits lastError after a successful sync.
        prefs.edit()
                .putLong(TvChannelPlugin.PREF_CHANNEL_ID, channelId)
                .putLong(TvChannelPlugin.PREF_LAST_SYNC_TIME, now)
                .putInt(TvChannelPlugin.PREF_LAST_PROGRAM_COUNT, programCount)
                .putString(TvChannelPlugin.PREF_LAST_SYNC_LANGUAGE, language)
                .putString(TvChannelPlugin.PREF_LAST_SYNC_ERROR, null)
                .apply();

        return new SyncResult(channelId, programCount, removedCount, now, language);
    }

    /**
     * Any query failure counts as no channel, so upsertChannel falls back to the provider ID
     * lookup instead of failing.
     */
    private static boolean hasChannel(ContentResolver resolver, long channelId) {
        try (Cursor cursor = resolver.query(TvContractCompat.buildChannelUri(channelId), null, null, null, null)) {
            return cursor != null && cursor.getCount() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Uses 10-second connect and read timeouts. Network and HTTP errors throw IOException, which
     * upsertChannel catches. An undecodable body gives null.
     */
    private static Bitmap downloadBitmap(String urlString) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        try (InputStream in = connection.getInputStream()) {
            return BitmapFactory.decodeStream(in);
        } finally {
            connection.disconnect();
        }
    }

    /** Identifiant du TvProvider correspondant à la chaîne existante, s'il y en a une. */
    private static Long findChannelId(ContentResolver resolver, String internalProviderId) {
        String[] projection = { "_id", "internal_provider_id" };
        // Scans every channel row the provider returns and compares internal_provider_id in Java;
        // the first match wins.
        try (Cursor cursor = resolver.query(TvContractCompat.Channels.CONTENT_URI, projection, null, null, null)) {
            if (cursor == null) return null;
            int idIndex = cursor.getColumnIndex("_id");
            int providerIndex = cursor.getColumnIndex("internal_provider_id");
            while (cursor.moveToNext()) {
                // If the provider does not return the column, nothing matches and the method
                // returns null.
                if (providerIndex >= 0 &&
                    internalProviderId.equals(cursor.getString(providerIndex))) {
                    return cursor.getLong(idIndex);
                }
            }
        }
        // Null means no match, and upsertChannel then inserts a new channel; a query error fails
        // the sync instead, so no duplicate channel is inserted.
        return null;
    }

    /**
     * Uses 15-second timeouts. Only 2xx responses are read; any other status, such as 404, becomes
     * an IOException that carries the code.
     */
    private static String downloadFeed(String urlString) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(15_000);
        connection.setRequestProperty("Accept", "application/json");
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("Le serveur a r\u00e9pondu avec le code HTTP " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                return readStream(in);
            }
        } finally {
            // Runs after a success, a status error or a read error alike, so the connection is
            // released in every case.
            connection.disconnect();
        }
    }

    /** Supprime la chaîne (et tous ses programmes) du TvProvider sans la recréer. */
    static void clearChannel(Context context) {
        SharedPreferences prefs = TvChannelPlugin.prefs(context);
        long channelId = prefs.getLong(TvChannelPlugin.PREF_CHANNEL_ID, -1);
        // Below API 26, or when no ID is stored, the provider is not touched. A delete error is
        // only logged, and the stored ID is removed in every case.
        if (channelId != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                context.getContentResolver().delete(TvContractCompat.buildChannelUri(channelId), null, null);
            } catch (Exception e) {
                Log.w("TvChannelSync", "Erreur lors de la suppression de la cha\u00eene", e);
            }
        }
        prefs.edit().remove(TvChannelPlugin.PREF_CHANNEL_ID).apply();
    }

    /**
     * Rows with a null internal provider ID are left out of the map, so syncPrograms never matches
     * or deletes them.
     */
    private static Map<String, Long> loadProgramIds(
            ContentResolver resolver, long channelId) {
        Map<String, Long> result = new HashMap<>();
        Uri uri = TvContractCompat.buildPreviewProgramsUriForChannel(channelId);
        String[] projection = { "_id", "internal_provider_id" };
        // A query error fails the sync, because an empty or partial map would insert every feed
        // program again.
        try (Cursor cursor = resolver.query(uri, projection, null, null, null)) {
            // A null cursor gives an empty map, so every feed program is inserted as new.
            if (cursor == null) return result;
            int idIndex = cursor.getColumnIndex("_id");
            int providerIndex = cursor.getColumnIndex("internal_provider_id");
            while (cursor.moveToNext()) {
                if (providerIndex < 0) continue;
                String internalProviderId = cursor.getString(providerIndex);
                if (internalProviderId != null) {
                    // When two rows share a provider ID, the map keeps the row ID of the last one
                    // read.
                    result.put(internalProviderId, cursor.getLong(idIndex));
                }
            }
        }
        return result;
    }

    /** Télécharge et écrit le logo de la chaîne dans le stockage du TvProvider. */
    private static void saveLogo(Context context, long channelId, String logoUrl)
            throws IOException {
        Bitmap bitmap = downloadBitmap(logoUrl);
        // An image that cannot be decoded leaves the channel's current logo unchanged.
        if (bitmap == null) return;

        Uri logoUri = TvContractCompat.buildChannelLogoUri(channelId);
        try (OutputStream out = context.getContentResolver().openOutputStream(logoUri)) {
            if (out != null) {
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
