package com.pelmelin.core.events;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An analytics event: a name plus string attributes (null values are left out).
 */
public abstract class ReadIDEvent {

    private final String name;
    /**
     * Keeps attributes in put order, e.g. toString gives screen_presented{screen=a,
     * document_type=b}.
     */
    private final Map<String, String> attributes = new LinkedHashMap<>();

    protected ReadIDEvent(String name) {
        this.name = name;
    }

    protected void put(String key, String value) {
        // A null value is dropped, so the attribute is absent rather than "null".
        if (value != null) {
            attributes.put(key, value);
        }
    }

    @Override
    public String toString() {
        return name + attributes;
    }
}
