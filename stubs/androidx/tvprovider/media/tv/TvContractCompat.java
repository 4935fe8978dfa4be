// Bouchon d'androidx.tvprovider (servi seulement par le dépôt Maven de Google, hors d'atteinte ici) :
// les URI et constantes du TvProvider, prises dans android.media.tv.TvContract.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.content.Context;
import android.media.tv.TvContract;
import android.net.Uri;

public final class TvContractCompat {

    private TvContractCompat() {}

    public static final class Channels {
        public static final Uri CONTENT_URI = TvContract.Channels.CONTENT_URI;
    }

    public static final class PreviewPrograms {
        public static final Uri CONTENT_URI = TvContract.PreviewPrograms.CONTENT_URI;
        public static final int TYPE_CLIP = TvContract.PreviewPrograms.TYPE_CLIP;
        public static final int ASPECT_RATIO_16_9 = TvContract.PreviewPrograms.ASPECT_RATIO_16_9;
        public static final int ASPECT_RATIO_4_3 = TvContract.PreviewPrograms.ASPECT_RATIO_4_3;
        public static final int ASPECT_RATIO_1_1 = TvContract.PreviewPrograms.ASPECT_RATIO_1_1;
        public static final int ASPECT_RATIO_2_3 = TvContract.PreviewPrograms.ASPECT_RATIO_2_3;
    }

    public static Uri buildChannelUri(long channelId) {
        return TvContract.buildChannelUri(channelId);
    }

    public static Uri buildChannelLogoUri(long channelId) {
        return TvContract.buildChannelLogoUri(channelId);
    }

    public static Uri buildPreviewProgramUri(long previewProgramId) {
        return TvContract.buildPreviewProgramUri(previewProgramId);
    }

    public static Uri buildPreviewProgramsUriForChannel(long channelId) {
        return TvContract.buildPreviewProgramsUriForChannel(channelId);
    }

    /**
     * Joue l'accord du système à une première demande (il n'y a pas de service d'entrée TV ici) :
     * la chaîne devient visible sur l'écran d'accueil.
     */
    public static void requestChannelBrowsable(Context context, long channelId) {
        ContentValues values = new ContentValues();
        // This writes browsable=1 directly with no prompt, whereas androidx asks the system, which
        // decides.
        values.put(TvContract.Channels.COLUMN_BROWSABLE, 1);
        context.getContentResolver().update(buildChannelUri(channelId), values, null, null);
    }
}
