// Bouchon d'androidx.work : exécute vraiment les travailleurs, sur un fil d'arrière-plan. Un travail
// unique part tout de suite, un travail périodique tout de suite puis à chaque intervalle, et
// Result.retry() le relance après un délai. Un nom unique ne tient qu'un travail : REPLACE annule
// le précédent, cancelUniqueWork l'annule.
package androidx.work;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class WorkManager {

    /** Délai avant une nouvelle tentative : le plus court que WorkManager accepte. */
    static final long BACKOFF_MILLIS = 10_000;

    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "WorkManager");
        thread.setDaemon(true);
        return thread;
    });

    private static WorkManager instance;

    private final Context context;
    private final Map<String, Work> uniqueWork = new HashMap<>();

    private WorkManager(Context context) {
        this.context = context;
    }

    /** Un WorkManager par application (Robolectric en crée une nouvelle à chaque test). */
    public static synchronized WorkManager getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (instance == null || instance.context != applicationContext) {
            instance = new WorkManager(applicationContext);
        }
        return instance;
    }

    public void enqueueUniqueWork(String name, ExistingWorkPolicy policy, OneTimeWorkRequest request) {
        enqueue(name, request);
    }

    public void enqueueUniquePeriodicWork(String name, ExistingPeriodicWorkPolicy policy, PeriodicWorkRequest request) {
        enqueue(name, request);
    }

    public synchronized void cancelUniqueWork(String name) {
        Work work = uniqueWork.remove(name);
        if (work != null) {
            work.cancel();
        }
    }

    private synchronized void enqueue(String name, WorkRequest request) {
        cancelUniqueWork(name);
        Work work = new Work(request);
        uniqueWork.put(name, work);
        work.schedule(0);
    }

    private final class Work implements Runnable {
        private final WorkRequest request;
        private boolean cancelled;
        private ScheduledFuture<?> next;

        Work(WorkRequest request) {
            this.request = request;
        }

        synchronized void schedule(long delayMillis) {
            if (!cancelled) {
                next = EXECUTOR.schedule(this, delayMillis, TimeUnit.MILLISECONDS);
            }
        }

        synchronized void cancel() {
            cancelled = true;
            if (next != null) {
                next.cancel(false);
            }
        }

        @Override
        public void run() {
            ListenableWorker.Result result;
            try {
                result = request.workerClass
                    .getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(context, new WorkerParameters())
                    .doWork();
            } catch (Exception e) {
                Log.e("WorkManager", "Le travailleur a \u00e9chou\u00e9", e);
                result = ListenableWorker.Result.failure();
            }
            // Every retry waits a flat 10 s, while androidx defaults to exponential backoff from
            // 30 s.
            if (result == ListenableWorker.Result.retry()) {
                schedule(BACKOFF_MILLIS);
            } else if (request.intervalMillis > 0) {
                schedule(request.intervalMillis);
            }
        }
    }
}
