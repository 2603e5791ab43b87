package com.torrotro.deployit.core.api.dto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Per property, the values of the compared items as text, in the order they were compared.
 */
public class Comparison {

    private final Map<String, List<String>> properties = new LinkedHashMap<String, List<String>>();

    public static Comparison from(Map<String, Collection<String>> values) {
        Comparison comparison = new Comparison();
        for (Map.Entry<String, Collection<String>> entry : values.entrySet()) {
            comparison.properties.put(entry.getKey(), new ArrayList<String>(entry.getValue()));
        }
        return comparison;
    }
}
