package com._1c.packaging.inventory.internal;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Localized texts by locale and key.
 */
public class Localization {

    /**
     * Fallback locale consulted when the requested locale lacks the key.
     */
    private static final String DEFAULT_LOCALE = "en"; //$NON-NLS-1$

    private final Map<String, Map<String, String>> texts = new HashMap<>();

    /**
     * @return the text of the locale, else the English text, else {@code defaultValue}
     */
    public String get(String locale, String key, String defaultValue) {
        // Lookup order is the requested locale, then English, then the default. For example, a
        // missing "ru" name gives the "en" name.
        String text = find(locale, key);
        if (text == null) {
            text = find(DEFAULT_LOCALE, key);
        }
        return text != null ? text : defaultValue;
    }

    /**
     * Sets the text; a null text removes it.
     */
    public void set(String locale, String key, @Nullable String text) {
        if (text != null) {
            texts.computeIfAbsent(locale, l -> new HashMap<>()).put(key, text);
        } else if (texts.containsKey(locale)) {
            texts.get(locale).remove(key);
            // Removing the last key also drops the locale, so getLocale then returns null rather
            // than an empty map.
            if (texts.get(locale).isEmpty()) {
                texts.remove(locale);
            }
        }
    }

    /**
     * @return the texts of the locale by key, or {@code null} if it has none
     */
    @Nullable
    public Map<String, String> getLocale(String locale) {
        return texts.get(locale);
    }

    @Nullable
    private String find(String locale, String key) {
        Map<String, String> m = texts.get(locale);
        return m != null ? m.get(key) : null;
    }
}
