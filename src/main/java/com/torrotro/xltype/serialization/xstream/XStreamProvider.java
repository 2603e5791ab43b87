package com.torrotro.xltype.serialization.xstream;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an XStream converter that the XML provider registers, with tagName as the alias of the
 * readable class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface XStreamProvider {

    String tagName();

    Class<?> readable();
}
