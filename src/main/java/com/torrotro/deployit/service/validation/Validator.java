/*
 * Checks every required property of an item's type and throws through checkArgument on the first
 * empty value. For a list, checking stops at the first failing item.
 */
package com.torrotro.deployit.service.validation;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

import static com.torrotro.deployit.checks.Checks.checkArgument;

/**
 * Refuses an item whose required property is empty.
 */
@Component
public class Validator {

    public void validateCis(List<ConfigurationItem> cis) {
        for (ConfigurationItem ci : cis) {
            validateCi(ci);
        }
    }

    public void validateCi(ConfigurationItem ci) {
        for (PropertyDescriptor pd : ci.getType().getDescriptor().getPropertyDescriptors()) {
            if (pd.isRequired()) {
                Object value = pd.get(ci);
                // A value is empty when it is null, the empty string, an empty collection or an
                // empty map. A string of spaces or a zero counts as set.
                boolean empty = value == null || "".equals(value) || value instanceof Collection && ((Collection<?>) value).isEmpty()
                        || value instanceof Map && ((Map<?, ?>) value).isEmpty();
                checkArgument(!empty, "Property [%s] of [%s] is required", pd.getName(), ci.getId());
            }
        }
    }
}
