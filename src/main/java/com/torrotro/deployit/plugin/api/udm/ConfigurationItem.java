/*
 * The id and type every item exposes; property values are reached by casting to
 * BaseConfigurationItem.
 */
package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.reflect.Type;

public interface ConfigurationItem {

    String getId();

    Type getType();
}
