// Bouchon d'androidx.work : un travail exécuté tout de suite, puis à chaque intervalle.
package androidx.work;

import java.util.concurrent.TimeUnit;

public final class PeriodicWorkRequest extends WorkRequest {

    private PeriodicWorkRequest(Class<? extends Worker> workerClass, long intervalMillis) {
        super(workerClass, intervalMillis);
    }

    public static final class Builder extends WorkRequest.Builder<Builder, PeriodicWorkRequest> {
        private final long intervalMillis;

        public Builder(Class<? extends Worker> workerClass, long repeatInterval, TimeUnit repeatIntervalTimeUnit) {
            super(workerClass);
            // Keeps any interval as given, while androidx raises one under fifteen minutes to
            // fifteen.
            intervalMillis = repeatIntervalTimeUnit.toMillis(repeatInterval);
        }

        @Override
        public PeriodicWorkRequest build() {
            return new PeriodicWorkRequest(workerClass, intervalMillis);
        }
    }
}
