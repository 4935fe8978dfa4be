// Bouchon d'androidx.work : le réseau qu'un travail demande.
package androidx.work;

public enum NetworkType {
    CONNECTED
}
