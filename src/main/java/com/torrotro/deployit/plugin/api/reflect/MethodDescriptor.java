package com.torrotro.deployit.plugin.api.reflect;

import java.util.Map;

/**
 * A control task of a type. The shipped types have none.
 */
public interface MethodDescriptor {

    String getName();

    String getFqn();

    String getDescription();

    String getLabel();

    Type getParameterObjectType();

    Map<String, String> getAttributes();
}
