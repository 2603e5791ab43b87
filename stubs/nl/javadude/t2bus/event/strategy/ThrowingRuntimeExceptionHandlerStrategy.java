// Stand-in for the t2bus event library, which no registry serves: only what this project calls.
package nl.javadude.t2bus.event.strategy;

/**
 * Rethrows a subscriber's RuntimeException to the publisher.
 */
public class ThrowingRuntimeExceptionHandlerStrategy implements ExceptionHandlingStrategy {

    @Override
    public void handle(Object event, RuntimeException exception) {
        throw exception;
    }
}
