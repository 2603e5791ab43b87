/*
 * Implements ServerService. Shutdown, maintenance mode, repository garbage collection and license
 * reload require ADMIN; shutdown and maintenance work only by publishing events on EventBusHolder,
 * while gc and licenseReload call a service first and publish afterwards. getState and getInfo
 * need no permission. getInfo combines the release version from a classpath properties file, the
 * registered plugin versions and the JVM classpath.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.collect.Lists;
import com.torrotro.deployit.booter.local.PluginVersions;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.engine.api.ServerService;
import com.torrotro.deployit.engine.api.dto.ServerInfo;
import com.torrotro.deployit.engine.api.dto.ServerPluginInfo;
import com.torrotro.deployit.engine.api.dto.ServerState;
import com.torrotro.deployit.engine.spi.event.LicenseReloadCollectedEvent;
import com.torrotro.deployit.engine.spi.event.MaintenanceStartEvent;
import com.torrotro.deployit.engine.spi.event.MaintenanceStopEvent;
import com.torrotro.deployit.engine.spi.event.RepositoryGarbageCollectedEvent;
import com.torrotro.deployit.engine.spi.event.SystemStoppedEvent;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.event.EventBusHolder;
import com.torrotro.deployit.event.ShutdownEvent;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.deployit.service.gc.GarbageCollectionService;
import com.torrotro.license.service.LicenseService;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Controller;

@Controller
public class ServerResource extends AbstractSecuredResource implements ServerService {
    @Autowired
    private GarbageCollectionService garbageCollectionService;

    @Autowired
    private LicenseService licenseService;

    @Override
    public void shutdown() {
        checkPermission(PlatformPermissions.ADMIN);
        // This method stops nothing itself. It publishes SystemStoppedEvent and then
        // ShutdownEvent, and the listeners of those events do the actual work.
        EventBusHolder.publish(new SystemStoppedEvent());
        EventBusHolder.publish(new ShutdownEvent());
    }

    @Override
    public void startMaintenance() {
        checkPermission(PlatformPermissions.ADMIN);
        EventBusHolder.publish(new MaintenanceStartEvent());
    }

    @Override
    public void stopMaintenance() {
        checkPermission(PlatformPermissions.ADMIN);
        EventBusHolder.publish(new MaintenanceStopEvent());
    }

    @Override
    public ServerState getState() {
        // The mode comes from the server-wide ServerState singleton, whose simple name clashes
        // with the DTO. It is copied into the DTO as a string.
        String currentMode = com.torrotro.deployit.ServerState.getInstance().getCurrentMode().toString();
        ServerState state = new ServerState();
        state.setCurrentMode(currentMode);
        return state;
    }

    @Override
    public ServerInfo getInfo() {
        // release.properties is read from the classpath on every call. A missing file or a read
        // error surfaces as a DeployitException wrapping the IOException, and try-with-resources
        // closes the stream in both cases.
        final ClassPathResource resource = new ClassPathResource("com/torrotro/deployit/release.properties");
        final Properties release = new Properties();
        try (InputStream in = resource.getInputStream()) {
            release.load(in);

            ServerInfo si = new ServerInfo();
            // If the file has no version key, getProperty returns null and the version stays null.
            si.setVersion(release.getProperty("version"));
            for (String plugin : PluginVersions.getRegisteredPlugins()) {
                // Each registered plugin name is paired with the version PluginVersions reports
                // for it.
                si.getPluginsInfo().add(new ServerPluginInfo(plugin, PluginVersions.getVersionFor(plugin)));
            }
            si.setClasspathEntries(getServerClassPath());
            return si;
        } catch (IOException e) {
            throw new DeployitException(e);
        }
    }

    @Override
    public void logout() {
        // Intentionally empty.
    }

    private static List<String> getServerClassPath() {
        // The classpath is split on the platform path separator, so "a.jar:b.jar" on a Unix-like
        // system gives [a.jar, b.jar].
        String classpath = System.getProperty("java.class.path");
        return Lists.newArrayList(classpath.split(System.getProperty("path.separator")));
    }

    @Override
    public void gc() {
        checkPermission(PlatformPermissions.ADMIN);
        // The event follows only a collector run that returned normally; if the collector throws,
        // no event is published.
        garbageCollectionService.runGarbageCollector();
        EventBusHolder.publish(new RepositoryGarbageCollectedEvent());
    }

    @Override
    public void licenseReload() {
        checkPermission(PlatformPermissions.ADMIN);
        // As with gc, the event is published only after reload returns without throwing.
        licenseService.reload();
        EventBusHolder.publish(new LicenseReloadCollectedEvent());
    }
}
