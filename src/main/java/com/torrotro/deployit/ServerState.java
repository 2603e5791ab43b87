/*
 * Holds one process-wide mode that event bus subscribers flip between RUNNING and MAINTENANCE.
 * getInstance creates and registers the single instance on its first call, so events switch the
 * mode only after someone has asked for the instance.
 */
package com.torrotro.deployit;

import com.google.common.eventbus.Subscribe;
import com.torrotro.deployit.engine.spi.event.MaintenanceStartEvent;
import com.torrotro.deployit.engine.spi.event.MaintenanceStopEvent;
import com.torrotro.deployit.event.EventBusHolder;

/**
 * The server's mode, switched by the maintenance events.
 */
public class ServerState {

    public enum Mode {
        RUNNING, MAINTENANCE
    }

    private static ServerState instance;

    /**
     * Volatile because the event bus thread writes it while request threads read it.
     */
    private volatile Mode currentMode = Mode.RUNNING;

    public static synchronized ServerState getInstance() {
        if (instance == null) {
            instance = new ServerState();
            EventBusHolder.register(instance);
        }
        return instance;
    }

    public Mode getCurrentMode() {
        return currentMode;
    }

    @Subscribe
    public void startMaintenance(MaintenanceStartEvent event) {
        currentMode = Mode.MAINTENANCE;
    }

    @Subscribe
    public void stopMaintenance(MaintenanceStopEvent event) {
        currentMode = Mode.RUNNING;
    }
}
