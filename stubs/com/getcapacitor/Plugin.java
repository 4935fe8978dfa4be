// Bouchon de Capacitor (com.getcapacitor) : la base d'un plugin, reliée à son Bridge.
package com.getcapacitor;

import android.content.Context;

public class Plugin {

    Bridge bridge;

    public void load() {}

    protected void handleOnDestroy() {}

    public Context getContext() {
        return bridge.getContext();
    }

    protected void notifyListeners(String eventName, JSObject data) {
        bridge.notifyListeners(eventName, data);
    }
}
