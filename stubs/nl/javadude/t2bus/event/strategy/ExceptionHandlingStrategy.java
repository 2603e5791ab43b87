// Stand-in for the t2bus event library, which no registry serves: only what this project calls.
package nl.javadude.t2bus.event.strategy;

/**
 * Decides what happens when a subscriber throws while an event is published.
 */
public interface ExceptionHandlingStrategy {

    void handle(Object event, RuntimeException exception);
}
