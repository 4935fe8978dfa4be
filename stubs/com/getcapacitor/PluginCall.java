// Bouchon de Capacitor (com.getcapacitor) : un appel JavaScript, ses options et sa réponse.
package com.getcapacitor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PluginCall {

    private final JSObject data;
    private final CountDownLatch answered = new CountDownLatch(1);
    private volatile JSObject result;
    private volatile String errorMessage;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    /** La valeur par défaut remplace une valeur absente ou d'un autre type. */
    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject value) {
        // Kept for the caller to read, while Capacitor sends it to the web view.
        result = value;
        answered.countDown();
    }

    public void reject(String message) {
        errorMessage = message;
        answered.countDown();
    }

    public void reject(String message, Exception exception) {
        reject(message);
    }

    /** Attend la réponse ; false si elle n'est pas venue à temps. */
    public boolean await(long seconds) throws InterruptedException {
        return answered.await(seconds, TimeUnit.SECONDS);
    }

    /** Le résultat, ou null si l'appel a été rejeté ou n'a pas encore de réponse. */
    public JSObject getResult() {
        return result;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
