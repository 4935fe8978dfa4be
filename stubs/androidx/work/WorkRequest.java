// Bouchon d'androidx.work : ce que WorkManager doit exécuter, et à quel intervalle.
package androidx.work;

public abstract class WorkRequest {

    final Class<? extends Worker> workerClass;
    /** 0 pour un travail exécuté une seule fois. */
    final long intervalMillis;

    WorkRequest(Class<? extends Worker> workerClass, long intervalMillis) {
        this.workerClass = workerClass;
        this.intervalMillis = intervalMillis;
    }

    public abstract static class Builder<B extends Builder<B, W>, W extends WorkRequest> {
        final Class<? extends Worker> workerClass;

        Builder(Class<? extends Worker> workerClass) {
            this.workerClass = workerClass;
        }

        @SuppressWarnings("unchecked")
        public B setConstraints(Constraints constraints) {
            // Ignored here; androidx.work stores them on the request.
            return (B) this;
        }

        public abstract W build();
    }
}
