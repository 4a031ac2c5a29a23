/*
 * Collects string attributes for one event and renders them as a single JSON object, with keys in
 * the order they were first put.
 */
package com.ixtelin.androidsdk.core;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class Attributes {
    private final Map<String, String> values = new LinkedHashMap<>();

    public void putAttribute(String key, String value) {
        // Putting a key again replaces its value but keeps the key's first position, since the map
        // keeps insertion order.
        values.put(key, value);
    }

    @Override
    public String toString() {
        return new JSONObject(values).toString();
    }
}
