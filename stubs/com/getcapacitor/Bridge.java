// Bouchon du pont Capacitor (com.getcapacitor) : fait la part de l'hôte. Il crée le plugin à partir
// de sa classe, lui donne le Context, appelle load(), puis ses méthodes @PluginMethod par leur nom
// avec des options JSON, et remet ses événements à un écouteur.
package com.getcapacitor;

import android.content.Context;

import java.lang.reflect.Method;
import java.util.function.BiConsumer;

public class Bridge {

    private final Context context;
    private final Plugin plugin;
    private final BiConsumer<String, JSObject> listener;

    public Bridge(Context context, Class<? extends Plugin> pluginClass, BiConsumer<String, JSObject> listener)
            throws ReflectiveOperationException {
        this.context = context;
        this.listener = listener;
        plugin = pluginClass.getDeclaredConstructor().newInstance();
        plugin.bridge = this;
        plugin.load();
    }

    public Context getContext() {
        return context;
    }

    /** Appelle la méthode nommée ; sa réponse peut arriver plus tard (PluginCall.await). */
    public PluginCall call(String methodName, JSObject options) throws ReflectiveOperationException {
        Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
        if (!method.isAnnotationPresent(PluginMethod.class)) {
            throw new NoSuchMethodException(methodName + " n'est pas une @PluginMethod");
        }
        PluginCall call = new PluginCall(options);
        // Runs on the caller's thread, while Capacitor runs plugin methods on its own background
        // thread.
        method.invoke(plugin, call);
        return call;
    }

    /** L'hôte détruit le pont (activité recréée ou fermée) : le plugin libère ce qu'il tient. */
    public void onDestroy() {
        plugin.handleOnDestroy();
    }

    void notifyListeners(String eventName, JSObject data) {
        listener.accept(eventName, data);
    }
}
