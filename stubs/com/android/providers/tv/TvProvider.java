// Bouchon du TvProvider de l'appareil (autorité android.media.tv), que Robolectric n'a pas : il tient
// les chaînes, leurs programmes d'aperçu et leurs logos. Celui qui joue l'hôte l'enregistre avec
// Robolectric.setupContentProvider(TvProvider.class, TvContract.AUTHORITY).
package com.android.providers.tv;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class TvProvider extends ContentProvider {

    private static final int CHANNELS = 1;
    private static final int CHANNEL = 2;
    private static final int CHANNEL_LOGO = 3;
    private static final int PROGRAMS = 4;
    private static final int PROGRAM = 5;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(TvContract.AUTHORITY, "channel", CHANNELS);
        MATCHER.addURI(TvContract.AUTHORITY, "channel/#", CHANNEL);
        MATCHER.addURI(TvContract.AUTHORITY, "channel/#/logo", CHANNEL_LOGO);
        MATCHER.addURI(TvContract.AUTHORITY, "preview_program", PROGRAMS);
        MATCHER.addURI(TvContract.AUTHORITY, "preview_program/#", PROGRAM);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The database lives only in memory, so its rows are lost once the provider shuts down,
        // unlike the device's persistent store.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT,"
            + " display_name TEXT, description TEXT, internal_provider_id TEXT,"
            + " app_link_intent_uri TEXT, browsable INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE preview_programs (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " channel_id INTEGER, type INTEGER, title TEXT, short_description TEXT,"
            + " poster_art_uri TEXT, poster_art_aspect_ratio INTEGER, internal_provider_id TEXT,"
            + " weight INTEGER, intent_uri TEXT)");
        return true;
    }

    /** La table, la condition et son argument que l'URI désigne (la condition de l'appelant n'est pas lue). */
    private static String[] target(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CHANNELS:
                return new String[] { "channels", null, null };
            case CHANNEL:
                return new String[] { "channels", "_id=?", uri.getLastPathSegment() };
            case PROGRAMS:
                String channel = uri.getQueryParameter("channel");
                return new String[] { "preview_programs", channel != null ? "channel_id=?" : null, channel };
            case PROGRAM:
                return new String[] { "preview_programs", "_id=?", uri.getLastPathSegment() };
            default:
                throw new IllegalArgumentException("URI inconnue : " + uri);
        }
    }

    private static String[] args(String[] target) {
        return target[2] != null ? new String[] { target[2] } : null;
    }

    private File logoFile(String channelId) {
        return new File(getContext().getFilesDir(), "channel_logo_" + channelId);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No permission or package check is made, so every caller sees all rows, whereas the
        // device provider limits an ordinary app to its own channels.
        String[] target = target(uri);
        return db.query(target[0], projection, target[1], args(target), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing here calls notifyChange, so content observers never hear of changes, unlike with
        // the device provider.
        long id = db.insert(target(uri)[0], null, values);
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] target = target(uri);
        return db.update(target[0], values, target[1], args(target));
    }

    /** Supprimer une chaîne supprime aussi ses programmes et son logo. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] target = target(uri);
        if (MATCHER.match(uri) == CHANNEL) {
            db.delete("preview_programs", "channel_id=?", args(target));
            logoFile(target[2]).delete();
        }
        return db.delete(target[0], target[1], args(target));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != CHANNEL_LOGO) {
            throw new FileNotFoundException("Pas de fichier pour " + uri);
        }
        return ParcelFileDescriptor.open(logoFile(uri.getPathSegments().get(1)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, whereas the device provider answers with the channel and program MIME
        // types from TvContract.
        return null;
    }
}
