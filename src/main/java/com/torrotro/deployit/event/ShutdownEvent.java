/*
 * Event with no data; a listener matches it by its class alone.
 */
package com.torrotro.deployit.event;

public class ShutdownEvent {
}
