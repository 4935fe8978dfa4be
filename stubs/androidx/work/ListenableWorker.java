// Bouchon d'androidx.work (servi seulement par le dépôt Maven de Google, hors d'atteinte ici) :
// la base d'un travailleur et le résultat qu'il rend à WorkManager.
package androidx.work;

import android.content.Context;

public abstract class ListenableWorker {

    private final Context applicationContext;

    /**
     * params is dropped, so the worker gets no id or input data.
     */
    public ListenableWorker(Context context, WorkerParameters params) {
        applicationContext = context.getApplicationContext();
    }

    public final Context getApplicationContext() {
        return applicationContext;
    }

    /** Réussite, échec définitif, ou nouvelle tentative après un délai. */
    public static final class Result {
        private static final Result SUCCESS = new Result();
        private static final Result FAILURE = new Result();
        private static final Result RETRY = new Result();

        private Result() {}

        public static Result success() {
            return SUCCESS;
        }

        public static Result failure() {
            return FAILURE;
        }

        public static Result retry() {
            return RETRY;
        }
    }
}
