// Exemple de démarrage : joue l'hôte (un appareil Android TV sous Robolectric, avec le TvProvider de
// stubs/), charge TvChannelPlugin par le Bridge et exécute les appels d'un fichier, un par ligne :
// « MÉTHODE JSON », ou « broadcast ACTION ». Lancé par
//     mvn -B -q test -Dtest=TvChannelExample -Dcalls=PATH
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.os.Looper;

import com.android.providers.tv.TvProvider;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.plugin.tvchannel.TvChannelPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies the Android framework classes, the application context and the main looper
 * inside the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class TvChannelExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Declares the leanback feature, so any code that asks PackageManager, such as
        // isTvChannelsSupported, sees a TV device.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        // Registers the TvProvider under TvContract.AUTHORITY; without it, resolver calls on
        // channel, program and logo URIs would reach no provider.
        TvProvider provider = Robolectric.setupContentProvider(TvProvider.class, TvContract.AUTHORITY);
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        // Each event is printed at once, and only its name is queued, since the queue only serves
        // to wait after a broadcast.
        Bridge bridge = new Bridge(context, TvChannelPlugin.class, (name, data) -> {
            System.out.println("event " + name + " " + data);
            events.add(name);
        });

        // The path comes from the calls system property, and the whole file is read before the
        // first call runs.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Splits at the first run of whitespace into at most two parts: a setFeedUrl line
            // gives the method and its entire JSON, while a bare syncNow gives a single part.
            String[] parts = line.trim().split("\\s+", 2);
            // A blank line trims to an empty string, which splits into one empty part, so it is
            // skipped like a # line.
            if (parts[0].isEmpty() || parts[0].startsWith("#")) {
                continue;
            }
            if (parts[0].equals("broadcast")) {
                // Events left over from earlier calls are dropped, so the wait below counts only
                // what this broadcast triggers.
                events.clear();
                // setPackage makes the intent explicit to this application, so its own receivers
                // get it.
                context.sendBroadcast(new Intent(parts[1]).setPackage(context.getPackageName()));
                // Robolectric holds main-looper work until idled, so this delivers the broadcast
                // before the wait starts.
                shadowOf(Looper.getMainLooper()).idle();
                // A timeout only prints a line; the run then moves on to the next line.
                if (events.poll(30, TimeUnit.SECONDS) == null) {
                    System.out.println("broadcast " + parts[1] + " : aucun \u00e9v\u00e9nement en 30 s");
                }
                // Les événements qui suivent de près (un travail déjà en file) s'affichent aussi.
                while (events.poll(2, TimeUnit.SECONDS) != null) {}
                continue;
            }
            // A line without JSON passes empty options {}.
            PluginCall call = bridge.call(parts[0], new JSObject(parts.length > 1 ? parts[1] : "{}"));
            // await(60) returning false means the call neither resolved nor rejected in time;
            // otherwise a non-null error message marks a reject.
            String answer = !call.await(60) ? "sans r\u00e9ponse en 60 s"
                : call.getErrorMessage() != null ? "reject " + call.getErrorMessage() : "resolve " + call.getResult();
            System.out.println(parts[0] + " -> " + answer);
        }
        // Runs once, after every line, so it shows the provider's final state.
        printHomeScreen(context.getContentResolver());
        bridge.onDestroy();
        provider.shutdown();
    }

    /** Ce que l'écran d'accueil tient, lu dans le TvProvider. */
    private static void printHomeScreen(ContentResolver resolver) {
        try (Cursor channel = resolver.query(TvContract.Channels.CONTENT_URI, null, null, null, null)) {
            while (channel.moveToNext()) {
                long id = channel.getLong(channel.getColumnIndexOrThrow("_id"));
                System.out.println("channel " + id + " name=" + value(channel, "display_name")
                    + " description=" + value(channel, "description") + " browsable=" + value(channel, "browsable")
                    + " logo=" + logoBytes(resolver, id) + " bytes");
                // The preview programs of one channel, from highest weight down.
                try (Cursor program = resolver.query(
                        TvContract.buildPreviewProgramsUriForChannel(id), null, null, null, "weight DESC")) {
                    while (program.moveToNext()) {
                        System.out.println("  program " + value(program, "_id") + " title=" + value(program, "title")
                            + " description=" + value(program, "short_description") + " weight=" + value(program, "weight")
                            + " poster=" + value(program, "poster_art_uri")
                            + " ratio=" + value(program, "poster_art_aspect_ratio") + " intent=" + value(program, "intent_uri"));
                    }
                }
            }
        }
    }

    private static String value(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    /**
     * Any IOException while opening or reading the channel's logo yields 0 bytes instead of ending
     * the run.
     */
    private static int logoBytes(ContentResolver resolver, long channelId) {
        try (InputStream in = resolver.openInputStream(TvContract.buildChannelLogoUri(channelId))) {
            return in.readAllBytes().length;
        } catch (IOException e) {
            return 0;
        }
    }
}
