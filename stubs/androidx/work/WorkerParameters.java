// Bouchon d'androidx.work : les paramètres que WorkManager passe au constructeur d'un travailleur.
package androidx.work;

/**
 * Holds nothing here, while androidx.work's carries the work id and input data.
 */
public final class WorkerParameters {
    WorkerParameters() {}
}
