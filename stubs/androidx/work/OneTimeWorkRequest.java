// Bouchon d'androidx.work : un travail exécuté une fois (et de nouveau s'il demande à réessayer).
package androidx.work;

public final class OneTimeWorkRequest extends WorkRequest {

    private OneTimeWorkRequest(Class<? extends Worker> workerClass) {
        super(workerClass, 0);
    }

    public static final class Builder extends WorkRequest.Builder<Builder, OneTimeWorkRequest> {
        public Builder(Class<? extends Worker> workerClass) {
            super(workerClass);
        }

        @Override
        public OneTimeWorkRequest build() {
            return new OneTimeWorkRequest(workerClass);
        }
    }
}
