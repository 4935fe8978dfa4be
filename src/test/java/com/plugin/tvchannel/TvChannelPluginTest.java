/*
 * Tests run TvChannelPlugin as the Bridge loads it, against a TvProvider registered under
 * Robolectric and an HttpServer on a free loopback port that serves the feed and an 8×8 PNG logo.
 * Each test calls plugin methods through resolve or reject, both of which wait up to 30 s for an
 * answer. Plugin events are read from a queue as whole "name data" strings. tearDown cancels both
 * unique work names, because the scheduling executor is static and would otherwise carry a
 * periodic run or a retry into the next test.
 */
package com.plugin.tvchannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.tv.TvContract;
import android.os.Looper;

import androidx.tvprovider.media.tv.TvContractCompat;
import androidx.work.WorkManager;

import com.android.providers.tv.TvProvider;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Chaque tâche passe par le plugin tel que le pont le charge, avec un flux servi en local. */
@RunWith(RobolectricTestRunner.class)
public class TvChannelPluginTest {

    /**
     * Channel name and program a's title carry en and fr; program b's title has only en, so a
     * French sync falls back to Evening. LOGO is a placeholder that serveFeed swaps for the served
     * logo's URL.
     */
    private static final String FEED = "{\"channel\": {\"name\": {\"en\": \"News\", \"fr\": \"Infos\"},"
        + " \"description\": \"Daily\", \"logo\": \"LOGO\"}, \"programs\": ["
        + "{\"id\": \"a\", \"title\": {\"en\": \"Morning\", \"fr\": \"Matin\"}, \"image\": \"http://img/a.png\","
        + " \"link\": \"https://site/a\"},"
        + "{\"id\": \"b\", \"title\": {\"en\": \"Evening\"}}]}";

    /**
     * Each entry is the event name and its data joined by one space, so tests can compare the
     * whole string to an expected result.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /** Chemin servi → corps ; un chemin absent répond 404. */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    private HttpServer server;
    private Context context;
    private Bridge bridge;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(TvProvider.class, TvContract.AUTHORITY);
        // Port 0 asks the system for any free port; url() reads back the one actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // Any path missing from served answers 404, and length -1 sends no body at all.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        ByteArrayOutputStream logo = new ByteArrayOutputStream();
        // A black 8×8 PNG, just large enough for the provider to store a nonempty logo.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", logo);
        served.put("/logo.png", logo.toByteArray());
        serveFeed(FEED);
        // The bridge is built last, so the server and the feed already exist when the plugin
        // loads.
        bridge = new Bridge(context, TvChannelPlugin.class, (name, data) -> events.add(name + " " + data));
    }

    @After
    public void tearDown() {
        // Cancelling both names stops a pending retry or periodic run, which would otherwise fire
        // on the shared executor during a later test.
        WorkManager.getInstance(context).cancelUniqueWork("tv_channel_periodic_sync");
        WorkManager.getInstance(context).cancelUniqueWork("tv_channel_initial_sync");
        server.stop(0);
    }

    private String url(String path) {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    private void serveFeed(String feed) {
        // Must run after server.start(), because url() reads the bound port.
        served.put("/feed.json", feed.replace("LOGO", url("/logo.png")).getBytes(StandardCharsets.UTF_8));
    }

    private PluginCall call(String method, String options) throws Exception {
        PluginCall call = bridge.call(method, new JSObject(options));
        // An unanswered call fails the test here instead of blocking.
        assertTrue(method + " sans r\u00e9ponse", call.await(30));
        return call;
    }

    private JSObject resolve(String method, String options) throws Exception {
        PluginCall call = call(method, options);
        // A resolve is asserted to carry no error message, and a reject below to carry no result.
        assertNull(call.getErrorMessage());
        return call.getResult();
    }

    private String reject(String method, String options) throws Exception {
        PluginCall call = call(method, options);
        assertNull(call.getResult());
        return call.getErrorMessage();
    }

    private String event(int seconds) throws InterruptedException {
        // Returns null when no event arrives in time; several tests assert exactly that.
        return events.poll(seconds, TimeUnit.SECONDS);
    }

    private JSObject syncFeed() throws Exception {
        resolve("setFeedUrl", "{\"url\": \"" + url("/feed.json") + "\"}");
        return resolve("syncNow", "{}");
    }

    /** Les lignes de programmes de la chaîne, par identifiant du flux. */
    private Map<String, ContentValues> programs(long channelId) {
        Map<String, ContentValues> rows = new HashMap<>();
        try (Cursor cursor = context.getContentResolver()
                .query(TvContractCompat.buildPreviewProgramsUriForChannel(channelId), null, null, null, null)) {
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                // Rows are keyed by internal_provider_id, which holds the feed's program id, so
                // tests look them up as "a" or "b"; a repeated id would keep only the last row.
                rows.put(row.getAsString("internal_provider_id"), row);
            }
        }
        return rows;
    }

    private int channelRows(long channelId) {
        try (Cursor cursor = context.getContentResolver()
                .query(TvContractCompat.buildChannelUri(channelId), null, null, null, null)) {
            // A deleted channel gives a count of 0 rather than an error.
            return cursor.getCount();
        }
    }

    @Test
    public void feedUrlIsStoredAndAnEmptyOneRejected() throws Exception {
        // Before any setFeedUrl the stored URL reads as an empty string, not as a missing key.
        assertEquals("", resolve("getFeedUrl", "{}").getString("url"));
        assertEquals("Le param\u00e8tre url est requis", reject("setFeedUrl", "{\"url\": \"\"}"));
        // A missing url key is also rejected; only the empty-string case checks the message.
        reject("setFeedUrl", "{}");
        resolve("setFeedUrl", "{\"url\": \"http://feed/one\"}");
        assertEquals("http://feed/one", resolve("getFeedUrl", "{}").getString("url"));
    }

    @Test
    public void channelOptionsChangeOnlyTheGivenKeys() throws Exception {
        // Defaults: fallback language en, no forced language, 16_9 posters.
        assertEquals("{\"fallbackLanguage\":\"en\",\"forcedLanguage\":\"\",\"posterAspectRatio\":\"16_9\"}",
            resolve("getChannelOptions", "{}").toString());
        resolve("setChannelOptions", "{\"forcedLanguage\": \"fr\", \"posterAspectRatio\": \"1_1\"}");
        // Only fallbackLanguage changes; the earlier forcedLanguage and posterAspectRatio survive.
        resolve("setChannelOptions", "{\"fallbackLanguage\": \"de\"}");
        assertEquals("{\"fallbackLanguage\":\"de\",\"forcedLanguage\":\"fr\",\"posterAspectRatio\":\"1_1\"}",
            resolve("getChannelOptions", "{}").toString());
        // null restores fallbackLanguage to its default en, and an empty string clears
        // forcedLanguage.
        resolve("setChannelOptions", "{\"fallbackLanguage\": null, \"forcedLanguage\": \"\"}");
        assertEquals("{\"fallbackLanguage\":\"en\",\"forcedLanguage\":\"\",\"posterAspectRatio\":\"1_1\"}",
            resolve("getChannelOptions", "{}").toString());
    }

    @Test
    public void tvChannelsNeedTheLeanbackFeature() throws Exception {
        // Robolectric reports no leanback feature until the test declares one.
        assertFalse(resolve("isTvChannelsSupported", "{}").getBoolean("supported"));
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        assertTrue(resolve("isTvChannelsSupported", "{}").getBoolean("supported"));
    }

    @Test
    public void syncNowWritesTheChannelAndReconcilesItsPrograms() throws Exception {
        assertTrue(resolve("getLastSyncResult", "{}").getBoolean("neverSynced"));
        // Forcing fr makes the channel read Infos and program a read Matin; 4_3 sets the poster
        // ratio checked below.
        resolve("setChannelOptions", "{\"forcedLanguage\": \"fr\", \"posterAspectRatio\": \"4_3\"}");
        JSObject result = syncFeed();
        assertEquals(2, result.getInt("programCount"));
        assertEquals(0, result.getInt("removedCount"));
        assertEquals("fr", result.getString("language"));
        // The completion event carries exactly the JSON that syncNow resolved with.
        assertEquals("syncCompleted " + result, event(5));
        long channelId = Long.parseLong(result.getString("channelId"));

        try (Cursor channel = context.getContentResolver()
                .query(TvContractCompat.buildChannelUri(channelId), null, null, null, null)) {
            assertTrue(channel.moveToFirst());
            assertEquals("Infos", channel.getString(channel.getColumnIndex("display_name")));
            assertEquals("Daily", channel.getString(channel.getColumnIndex("description")));
        }
        try (InputStream logo = context.getContentResolver()
                .openInputStream(TvContractCompat.buildChannelLogoUri(channelId))) {
            assertTrue(logo.read() >= 0);
        }
        Map<String, ContentValues> rows = programs(channelId);
        assertEquals("Matin", rows.get("a").getAsString("title"));
        // Weights run down the feed order: with two programs, a (first) gets 2 and b gets 1.
        assertEquals(2, (int) rows.get("a").getAsInteger("weight"));
        assertEquals(TvContract.PreviewPrograms.ASPECT_RATIO_4_3,
            (int) rows.get("a").getAsInteger("poster_art_aspect_ratio"));
        // The https link is stored as an intent URI that keeps the host and path and records the
        // scheme separately.
        assertTrue(rows.get("a").getAsString("intent_uri").startsWith("intent://site/a#Intent;scheme=https;"));
        assertEquals("Evening", rows.get("b").getAsString("title"));
        assertEquals(1, (int) rows.get("b").getAsInteger("weight"));
        // Program b has no image, so its poster column stays null.
        assertNull(rows.get("b").getAsString("poster_art_uri"));

        // The regex removes the text from ,{"id": "b" through the last }], so only program a
        // remains. Its title also changes from Matin to Midi.
        serveFeed(FEED.replace("Matin", "Midi").replaceFirst(",\\{\"id\": \"b\".*\\}\\]", "]"));
        JSObject second = resolve("syncNow", "{}");
        // Program b, absent from the new feed, counts as one removal.
        assertEquals(1, second.getInt("removedCount"));
        assertEquals(result.getString("channelId"), second.getString("channelId"));
        Map<String, ContentValues> after = programs(channelId);
        assertEquals(1, after.size());
        assertEquals("Midi", after.get("a").getAsString("title"));
        // The same _id shows that program a was updated in place, not deleted and inserted again.
        assertEquals(rows.get("a").getAsLong("_id"), after.get("a").getAsLong("_id"));

        JSObject last = resolve("getLastSyncResult", "{}");
        assertFalse(last.getBoolean("neverSynced"));
        assertEquals(second.getLong("syncedAt"), last.getLong("syncedAt"));
        assertEquals(1, last.getInt("programCount"));
    }

    @Test
    public void localizedTextPicksTheLanguageThenTheFallback() throws Exception {
        JSONObject json = new JSONObject("{\"plain\": \"Text\", \"both\": {\"en\": \"News\", \"fr\": \"Infos\"},"
            + " \"other\": {\"de\": \"Nachrichten\"}}");
        assertEquals("Text", LocalizedText.resolve(json, "plain", "fr", "en"));
        assertEquals("Infos", LocalizedText.resolve(json, "both", "fr", "en"));
        assertEquals("News", LocalizedText.resolve(json, "both", "es", "en"));
        // Only a de translation exists, so neither fr nor en matches and the result is null.
        assertNull(LocalizedText.resolve(json, "other", "fr", "en"));
        assertNull(LocalizedText.resolve(json, "missing", "fr", "en"));
        assertNull(LocalizedText.resolve(null, "plain", "fr", "en"));
    }

    @Test
    public void syncErrorsRejectAndStayInTheLastResultUntilASuccess() throws Exception {
        // With no URL set, syncNow rejects with a message that names setFeedUrl.
        String noUrl = reject("syncNow", "{}");
        assertTrue(noUrl.contains("setFeedUrl"));
        // The failure event's data is a JSON object with the reject message under error.
        assertEquals("syncFailed " + new JSObject().put("error", noUrl), event(5));
        assertEquals(noUrl, resolve("getLastSyncResult", "{}").getString("lastError"));

        resolve("setFeedUrl", "{\"url\": \"" + url("/gone.json") + "\"}");
        // /gone.json is not in served, so the local server answers 404.
        assertEquals("Le serveur a r\u00e9pondu avec le code HTTP 404", reject("syncNow", "{}"));
        assertTrue(event(5).startsWith("syncFailed"));
        assertTrue(resolve("getLastSyncResult", "{}").getString("lastError").contains("404"));

        syncFeed();
        // A successful sync drops the lastError kept from the earlier failures.
        assertFalse(resolve("getLastSyncResult", "{}").has("lastError"));
    }

    @Test
    public void deleteChannelRemovesItsRowsAndTheNextSyncMakesANewOne() throws Exception {
        long channelId = Long.parseLong(syncFeed().getString("channelId"));
        resolve("deleteChannel", "{}");
        assertEquals(0, channelRows(channelId));
        assertTrue(programs(channelId).isEmpty());
        JSObject last = resolve("getLastSyncResult", "{}");
        assertFalse(last.getBoolean("neverSynced"));
        // After deletion the last result still says a sync happened, but it no longer names a
        // channel.
        assertFalse(last.has("channelId"));
        // Syncing again inserts a new channel row with a new id.
        assertNotEquals(channelId, Long.parseLong(resolve("syncNow", "{}").getString("channelId")));
    }

    @Test
    public void addToHomeScreenNeedsAChannelThenMakesItBrowsable() throws Exception {
        // The reject message points to syncNow(), since no channel exists yet.
        assertTrue(reject("requestAddToHomeScreen", "{}").contains("syncNow()"));
        assertFalse(resolve("isChannelBrowsable", "{}").getBoolean("browsable"));
        syncFeed();
        assertFalse(resolve("isChannelBrowsable", "{}").getBoolean("browsable"));
        // Here requestChannelBrowsable sets the channel's browsable column to 1, so the next check
        // reads true.
        resolve("requestAddToHomeScreen", "{}");
        assertTrue(resolve("isChannelBrowsable", "{}").getBoolean("browsable"));
    }

    @Test
    public void autoSyncRunsAtOnceAndZeroCancelsIt() throws Exception {
        resolve("setAutoSyncInterval", "{\"minutes\": 5}");
        assertEquals(5, resolve("getAutoSyncInterval", "{}").getInt("minutes"));
        // Sans URL le travail échoue et demande une nouvelle tentative, que 0 doit annuler.
        assertTrue(event(10).startsWith("syncFailed"));
        resolve("setAutoSyncInterval", "{\"minutes\": 0}");
        assertEquals(0, resolve("getAutoSyncInterval", "{}").getInt("minutes"));
        resolve("setFeedUrl", "{\"url\": \"" + url("/feed.json") + "\"}");
        // No event within 12 s shows that interval 0 cancelled the retry due at 10 s, even though
        // a URL is now set.
        assertNull(event(12));
    }

    @Test
    public void initializeProgramsBroadcastSyncsThroughTheWorkerAndRetries() throws Exception {
        // ACTION_INITIALIZE_PROGRAMS is sent only to this application, as the system would send it
        // to a TV app.
        context.sendBroadcast(new Intent(TvContract.ACTION_INITIALIZE_PROGRAMS).setPackage(context.getPackageName()));
        // Idling the main looper delivers the broadcast to the receiver, which hands the sync to
        // the worker.
        shadowOf(Looper.getMainLooper()).idle();
        // The first worker run has no URL yet, so it fails and schedules a retry.
        String failed = event(10);
        assertTrue(failed, failed.startsWith("syncFailed"));
        assertTrue(resolve("getLastSyncResult", "{}").getString("lastError").contains("setFeedUrl"));

        resolve("setFeedUrl", "{\"url\": \"" + url("/feed.json") + "\"}");
        // The retry comes 10 s after the failure, now with a URL, so 20 s covers it.
        String completed = event(20);
        assertTrue(completed, completed.startsWith("syncCompleted"));
        // The plugin stores the channel id in its preferences; a missing id reads as -1, which
        // matches no row and fails the check.
        assertEquals(1, channelRows(TvChannelPlugin.prefs(context).getLong(TvChannelPlugin.PREF_CHANNEL_ID, -1)));
    }
}
