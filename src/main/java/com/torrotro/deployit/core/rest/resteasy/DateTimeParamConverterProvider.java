/*
 * Lets resource methods take Joda DateTime parameters. getConverter hands out one shared,
 * stateless converter for that type and declines every other type.
 */
package com.torrotro.deployit.core.rest.resteasy;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.ext.ParamConverter;
import javax.ws.rs.ext.ParamConverterProvider;
import javax.ws.rs.ext.Provider;

import org.joda.time.DateTime;
import org.springframework.stereotype.Component;

/**
 * Reads DateTime parameters in ISO 8601.
 */
@Provider
@Component
public class DateTimeParamConverterProvider implements ParamConverterProvider {

    private static final ParamConverter<DateTime> CONVERTER = new ParamConverter<DateTime>() {
        @Override
        public DateTime fromString(String value) {
            // Parsing goes through the DateTime constructor, which accepts ISO 8601 text with
            // date, time and zone; a missing value stays null.
            return value == null ? null : new DateTime(value);
        }

        @Override
        public String toString(DateTime value) {
            return value.toString();
        }
    };

    @Override
    @SuppressWarnings("unchecked")
    public <T> ParamConverter<T> getConverter(Class<T> rawType, Type genericType, Annotation[] annotations) {
        // Returning null tells the runtime to ask other providers for this type.
        return rawType == DateTime.class ? (ParamConverter<T>) CONVERTER : null;
    }
}
