// Bouchon d'androidx.tvprovider : une ligne de chaîne, avec les colonnes de TvContract.Channels.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.media.tv.TvContract.Channels;
import android.net.Uri;

public final class Channel {

    private final ContentValues values;

    private Channel(ContentValues values) {
        this.values = values;
    }

    public ContentValues toContentValues() {
        return new ContentValues(values);
    }

    public static final class Builder {
        private final ContentValues values = new ContentValues();

        public Builder setType(String type) {
            values.put(Channels.COLUMN_TYPE, type);
            return this;
        }

        public Builder setDisplayName(String displayName) {
            values.put(Channels.COLUMN_DISPLAY_NAME, displayName);
            return this;
        }

        public Builder setDescription(String description) {
            values.put(Channels.COLUMN_DESCRIPTION, description);
            return this;
        }

        public Builder setInternalProviderId(String internalProviderId) {
            values.put(Channels.COLUMN_INTERNAL_PROVIDER_ID, internalProviderId);
            return this;
        }

        public Builder setAppLinkIntentUri(Uri appLinkIntentUri) {
            // A null URI throws NullPointerException in this stub, whereas the androidx builder
            // stores null.
            values.put(Channels.COLUMN_APP_LINK_INTENT_URI, appLinkIntentUri.toString());
            return this;
        }

        public Channel build() {
            return new Channel(new ContentValues(values));
        }
    }
}
