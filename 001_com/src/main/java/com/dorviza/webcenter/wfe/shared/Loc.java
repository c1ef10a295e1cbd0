/*
 * Translates keys first through a static table loaded from an XML document, and otherwise through
 * the Localization.Loc class it hands off to. initialize fills the table from lang_string
 * elements. translate(String) checks that table before falling back, while setLocale, addDatabase
 * and the numeric and fixed-argument overloads call the other class directly.
 */
package com.dorviza.webcenter.wfe.shared;

import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.jdom.Document;
import org.jdom.Element;

public final class Loc {

    /**
     * Null until the first initialize call, which is exactly what loaded() reports; a later
     * initialize builds a new table and clears the old one.
     */
    private static Hashtable<String, String> sLocs;

    public static void initialize(Document locs) throws Exception {
        if (sLocs != null) {
            sLocs.clear();
        }
        List<Element> lang_strings = locs.getRootElement().getChildren("lang_string");

        sLocs = new Hashtable<String, String>(lang_strings.size());
        for (Element element : lang_strings) {
            String value = element.getAttributeValue("value");
            // Hashtable rejects null values, so a lang_string without a value attribute is stored
            // as the empty string.
            sLocs.put(element.getAttributeValue("key"), value != null ? value : "");
        }
    }

    public static boolean loaded() {
        return sLocs != null;
    }

    public static void setLocale(Locale locale) {
        com.ralletor.bg.core.server.Localization.Loc.setLocale(locale);
    }

    public static String translate(String loc) {
        String retval = loc;

        if (sLocs != null && sLocs.containsKey(loc)) {
            retval = sLocs.get(loc);
        }

        // Falls back when the key is absent, or when its stored value equals the key; e.g. "ok"
        // stored as "ok" is still passed on.
        if (retval.equals(loc)) {
            return com.ralletor.bg.core.server.Localization.Loc.translate(loc);
        } else {
            return retval;
        }
    }

    public static void addDatabase(String database) {
        com.ralletor.bg.core.server.Localization.Loc.addDatabase(database);
    }

    /**
     * The key goes through the local table first and the result is passed on with the arguments.
     * With exactly one or two arguments, Java picks the fixed-arity overloads below, which skip
     * the table.
     */
    public static String translate(String key, Object... args) {
        return com.ralletor.bg.core.server.Localization.Loc.translate(translate(key), args);
    }

    public static String translate(double i) {
        return com.ralletor.bg.core.server.Localization.Loc.translate(i);
    }

    public static String translate(long l) {
        return com.ralletor.bg.core.server.Localization.Loc.translate(l);
    }

    public static String translate(Number o) {
        return com.ralletor.bg.core.server.Localization.Loc.translate(o);
    }

    public static String translate(String key, Object obj) {
        return com.ralletor.bg.core.server.Localization.Loc.translate(key, obj);
    }

    public static String translate(String key, Object o1, Object o2) {
        return com.ralletor.bg.core.server.Localization.Loc.translate(key, o1, o2);
    }

}
