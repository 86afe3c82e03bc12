/*
 * Case-insensitive member lookup on Gson objects. getObjectIgnoreCase builds on getIgnoreCase, and
 * both pass null through, so calls can be nested without checks between them.
 */
package com.selladex.dlc_manager.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Lookups in hand-written JSON, where a key may be spelt in any letter case ("dlcRoot", "DLCROOT").
 */
public final class JsonCaseUtil {
    private JsonCaseUtil() {
    }

    /**
     * Returns the member whose name equals the key ignoring case (an exact match wins), or null when
     * there is none or the object itself is null, so lookups can be chained.
     */
    public static JsonElement getIgnoreCase(JsonObject obj, String key) {
        if (obj == null) {
            return null;
        }
        // Trying the exact key first settles the case where both "dlcRoot" and "DLCROOT" are
        // present, and skips the scan in the usual case.
        JsonElement exact = obj.get(key);
        if (exact != null) {
            return exact;
        }
        // When there are several case variants and no exact match, the first in the object's
        // iteration order is returned.
        for (Map.Entry<String, JsonElement> member : obj.entrySet()) {
            if (member.getKey().equalsIgnoreCase(key)) {
                return member.getValue();
            }
        }
        return null;
    }

    /** Returns the member as an object, or null when it is absent or not an object. */
    public static JsonObject getObjectIgnoreCase(JsonObject obj, String key) {
        JsonElement element = getIgnoreCase(obj, key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }
}
