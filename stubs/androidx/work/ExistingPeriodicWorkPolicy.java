// Bouchon d'androidx.work : REPLACE annule le travail périodique précédent du même nom.
package androidx.work;

public enum ExistingPeriodicWorkPolicy {
    REPLACE
}
