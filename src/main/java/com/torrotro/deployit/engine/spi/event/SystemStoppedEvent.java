/*
 * Event with no data; a listener matches it by its class alone.
 */
package com.torrotro.deployit.engine.spi.event;

public class SystemStoppedEvent {
}
