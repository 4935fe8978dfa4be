// Bouchon d'androidx.work : les conditions d'un travail. Ce WorkManager tient le réseau pour
// toujours connecté, il ne retient donc pas le type de réseau demandé.
package androidx.work;

public final class Constraints {

    private Constraints() {}

    public static final class Builder {
        public Builder setRequiredNetworkType(NetworkType networkType) {
            return this;
        }

        public Constraints build() {
            return new Constraints();
        }
    }
}
