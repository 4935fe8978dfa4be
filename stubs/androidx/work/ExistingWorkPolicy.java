// Bouchon d'androidx.work : REPLACE annule le travail unique précédent du même nom.
package androidx.work;

public enum ExistingWorkPolicy {
    REPLACE
}
