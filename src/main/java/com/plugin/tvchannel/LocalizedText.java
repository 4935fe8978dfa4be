package com.plugin.tvchannel;

import org.json.JSONObject;

/**
 * Texte du flux : soit une simple chaîne, soit un objet de traductions indexé par
 * code de langue ({"en": "News", "fr": "Infos"}).
 */
final class LocalizedText {

    private LocalizedText() {}

    /**
     * @return la chaîne elle-même, sinon la traduction dans {@code language}, sinon dans
     *     {@code fallbackLanguage} ; null si l'objet, la clé ou les deux traductions manquent.
     */
    static String resolve(JSONObject json, String key, String language, String fallbackLanguage) {
        // A null object and a missing key both give null.
        Object value = json != null ? json.opt(key) : null;
        if (value instanceof String) {
            return (String) value;
        }
        if (!(value instanceof JSONObject)) {
            return null;
        }
        JSONObject translations = (JSONObject) value;
        // Only these two languages are tried, so {"de": "Nachrichten"} asked for fr then en gives
        // null.
        String text = translations.optString(language, null);
        return text != null ? text : translations.optString(fallbackLanguage, null);
    }
}
