/*
 * Keeps one process-wide list of listener objects and delivers each published event by reflection,
 * synchronously, on the publishing thread. A failing subscriber goes to an exception strategy;
 * with the default one, which logs, delivery then continues with the other methods and listeners.
 */
package com.torrotro.deployit.event;

import com.google.common.eventbus.Subscribe;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.javadude.t2bus.event.strategy.ExceptionHandlingStrategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A synchronous event bus: an event goes to every registered listener's public method that is
 * annotated with Subscribe and takes one parameter of the event's class or a super type.
 */
public class EventBusHolder {

    private static final Logger logger = LoggerFactory.getLogger(EventBusHolder.class);

    /**
     * Copy-on-write, so register or unregister during delivery is allowed; a publish that is
     * running iterates over the list as it was when it began. A listener registered twice is kept
     * twice and gets each event twice.
     */
    private static final List<Object> listeners = new CopyOnWriteArrayList<Object>();

    private static final ExceptionHandlingStrategy LOGGING = new ExceptionHandlingStrategy() {
        @Override
        public void handle(Object event, RuntimeException exception) {
            logger.error("A subscriber failed on event " + event, exception);
        }
    };

    public static void register(Object listener) {
        listeners.add(listener);
    }

    public static void unregister(Object listener) {
        listeners.remove(listener);
    }

    public static void publish(Object event) {
        publish(event, LOGGING);
    }

    public static void publish(Object event, ExceptionHandlingStrategy strategy) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                // A null event matches no method, since isInstance is false for null; an Object
                // parameter matches every event, and getMethods also returns inherited public
                // methods.
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterTypes().length == 1 && method.getParameterTypes()[0].isInstance(event)) {
                    invoke(listener, method, event, strategy);
                }
            }
        }
    }

    private static void invoke(Object listener, Method method, Object event, ExceptionHandlingStrategy strategy) {
        try {
            // Lets a public method declared in a non-public class be called; without it that call
            // throws IllegalAccessException.
            method.setAccessible(true);
            method.invoke(listener, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // A checked cause is wrapped, so the strategy always receives a RuntimeException; if
            // the strategy throws, the remaining subscribers get nothing.
            strategy.handle(event, cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
