/*
 * Builds a table of property values as text, for side-by-side comparison. For each property
 * descriptor of the base item's type, in descriptor order, the base value comes first, then each
 * other item's value in iteration order. Referenced items appear as their ids, dates as Joda
 * DateTime text, and collections as their elements joined with commas.
 */
package com.torrotro.deployit.service.comparison;

import com.google.common.base.Joiner;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.MultimapBuilder;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.stereotype.Component;

/**
 * Per property of the base item's type, the value as text in the base and then in each other item.
 */
@Component
public class Comparator {

    public ListMultimap<String, String> compare(ConfigurationItem base, Iterable<ConfigurationItem> others) {
        // Linked keys keep the property order, and array-list values keep duplicates, so equal
        // values in several items still each hold their own column.
        ListMultimap<String, String> result = MultimapBuilder.linkedHashKeys().arrayListValues().build();
        List<ConfigurationItem> all = new ArrayList<ConfigurationItem>();
        all.add(base);
        for (ConfigurationItem other : others) {
            all.add(other);
        }
        for (PropertyDescriptor pd : base.getType().getDescriptor().getPropertyDescriptors()) {
            for (ConfigurationItem ci : all) {
                result.put(pd.getName(), asText(pd.get(ci)));
            }
        }
        return result;
    }

    private static String asText(Object value) {
        if (value == null) {
            // Null becomes an empty string, so every item still adds exactly one entry per
            // property and the columns stay aligned.
            return "";
        } else if (value instanceof ConfigurationItem) {
            return ((ConfigurationItem) value).getId();
        } else if (value instanceof Date) {
            return new DateTime(value).toString();
        } else if (value instanceof Collection) {
            List<String> texts = new ArrayList<String>();
            for (Object element : (Collection<?>) value) {
                texts.add(asText(element));
            }
            return Joiner.on(", ").join(texts);
        }
        return value.toString();
    }
}
