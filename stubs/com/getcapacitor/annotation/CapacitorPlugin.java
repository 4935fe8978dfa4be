// Bouchon de Capacitor (com.getcapacitor), hors d'atteinte ici : nomme le plugin pour le pont.
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    /**
     * Required here, while Capacitor gives it a default so it may be left out.
     */
    String name();
}
