// Stand-in for Fetch's core library (not served on Maven Central): string key/value pairs
// that travel with a request and its download.
package com.tonyodev.fetch2core;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Extras implements Serializable {
    private static final long serialVersionUID = 1L;

    private final HashMap<String, String> map;

    public Extras(Map<String, String> map) {
        this.map = map == null ? new HashMap<>() : new HashMap<>(map);
    }

    /** Returns a copy, so callers cannot change the extras of a download. */
    public Map<String, String> getMap() {
        return new HashMap<>(map);
    }

    @Override
    public String toString() {
        return "Extras" + map;
    }
}
