/*
 * Checks the server's metadata, state, info, licence, download and shutdown endpoints through the
 * shared test server, plus the 401 and 403 answers for missing, wrong or unknown credentials and
 * non-admin callers. Two tests register event bus listeners around one request: one records the
 * request context a subscriber sees, the other confirms that a failed licence reload publishes
 * nothing; both unregister in finally. The last test starts Server in a separate JVM with its own
 * configuration file and stops it over HTTP.
 */
package com.torrotro.deployit;

import com.google.common.eventbus.Subscribe;
import com.torrotro.deployit.core.api.DownloadService;
import com.torrotro.deployit.core.rest.resteasy.PathInterceptor;
import com.torrotro.deployit.engine.spi.event.LicenseReloadCollectedEvent;
import com.torrotro.deployit.engine.spi.event.MaintenanceStartEvent;
import com.torrotro.deployit.event.EventBusHolder;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.repository.WorkDirFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.slf4j.MDC;

import static com.torrotro.deployit.TestServer.post;
import static com.torrotro.deployit.TestServer.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ServerTest {

    @Test
    public void listsTheDescriptorsButTheVirtualOnes() throws Exception {
        String types = get("admin", "metadata/type").body;
        assertTrue(types, types.contains("<descriptor type=\"infra.Host\"") && types.contains("<descriptor type=\"file.File\""));
        assertFalse(types.contains("type=\"base.Artifact\""));
        String host = get("admin", "metadata/type/infra.Host").body;
        // The host descriptor must give its root, a port property and that property's default 22.
        assertTrue(host, host.contains("root=\"Infrastructure\"") && host.contains("name=\"port\"") && host.contains("default=\"22\""));
        assertEquals(404, get("admin", "metadata/type/no.Such").status);
    }

    @Test
    public void listsPermissionsAndNoOrchestrators() throws Exception {
        String permissions = get("admin", "metadata/permissions").body;
        for (String name : new String[] {"read", "edit-repository", "edit-security", "admin"}) {
            assertTrue(permissions, permissions.contains("<permissionName>" + name + "</permissionName>"));
        }
        // No orchestrators are known, so the list is empty.
        assertEquals("<list/>", get("admin", "metadata/orchestrators").body);
    }

    @Test
    public void switchesMaintenanceMode() throws Exception {
        assertTrue(get("admin", "server/state").body.contains("RUNNING"));
        assertEquals(204, post("admin", "server/maintenance/start").status);
        assertTrue(get("admin", "server/state").body.contains("MAINTENANCE"));
        // Stopping restores RUNNING for the later tests that share the server.
        post("admin", "server/maintenance/stop");
        assertTrue(get("admin", "server/state").body.contains("RUNNING"));
    }

    @Test
    public void namesPathAndUserDuringARequest() throws Exception {
        final List<String> seen = new ArrayList<String>();
        Object listener = new Object() {
            @Subscribe
            public void started(MaintenanceStartEvent event) {
                // Reads the PathInterceptor value and the MDC username; seeing both filled shows
                // the subscriber runs while the request's context is still set.
                seen.add(PathInterceptor.PATH.get() + " " + MDC.get("username"));
            }
        };
        EventBusHolder.register(listener);
        try {
            post("admin", "server/maintenance/start");
        } finally {
            EventBusHolder.unregister(listener);
            // Stops maintenance in finally, so a failed request cannot leave the shared server in
            // maintenance.
            post("admin", "server/maintenance/stop");
        }
        // Exactly one event, carrying the path with a leading slash and the calling user.
        assertEquals(Arrays.asList("/server/maintenance/start admin"), seen);
    }

    @Test
    public void givesVersionAndClassPath() throws Exception {
        String info = get("admin", "server/info").body;
        assertTrue(info, info.contains("<version>1.0.0-SNAPSHOT</version>") && info.contains("<classpathEntries>"));
        // Logout answers a plain GET with 204.
        assertEquals(204, get("admin", "server/logout").status);
    }

    @Test
    public void refusesLicenceReloadWithoutEvent() throws Exception {
        final AtomicInteger events = new AtomicInteger();
        Object listener = new Object() {
            @Subscribe
            public void reloaded(LicenseReloadCollectedEvent event) {
                events.incrementAndGet();
            }
        };
        EventBusHolder.register(listener);
        try {
            // The LicenseService stub always throws, so the reload ends in 500 and the counter
            // stays at zero.
            assertEquals(500, post("admin", "server/license/reload").status);
            assertEquals(0, events.get());
        } finally {
            EventBusHolder.unregister(listener);
        }
    }

    @Test
    public void refusesUnknownUsersAndNonAdmins() throws Exception {
        // A null user sends no Authorization header; "admin:wrong" is passed on as user and
        // password.
        assertEquals(401, get(null, "server/state").status);
        assertEquals(401, get("admin:wrong", "server/state").status);
        assertEquals(401, get("nobody", "server/state").status);
        for (String path : new String[] {"server/maintenance/start", "server/gc", "server/license/reload", "server/shutdown"}) {
            // The path is the assertion message, naming the endpoint that failed; server/shutdown
            // is in the list, so the RUNNING check below also proves bob did not stop the server.
            assertEquals(path, 403, post("bob", path).status);
        }
        assertTrue(get("admin", "server/state").body.contains("RUNNING"));
    }

    @Test
    public void streamsARegisteredFileOnce() throws Exception {
        WorkDir workDir = new WorkDirFactory().newWorkDir("download");
        File file = workDir.newFile("report.txt").getFile();
        Files.write(file.toPath(), "content".getBytes(StandardCharsets.UTF_8));
        // The key returned by the registration is the only handle the download path needs.
        String key = TestServer.server().context.getBean(DownloadService.class).register(file, workDir, "text/plain");
        TestServer.Response download = get("admin", "internal/download/" + key);
        assertEquals("content", download.body);
        // After one download the work directory is gone, along with the file.
        assertFalse(workDir.getDir().exists());
        // A second fetch with the same key finds nothing, so each registration serves once.
        assertEquals(404, get("admin", "internal/download/" + key).status);
    }

    @Test
    public void shutsDownAfterAnswering() throws Exception {
        int port;
        // The socket is closed straight away; only its free port number is kept for the child
        // server.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File conf = File.createTempFile("server", ".conf");
        try (FileOutputStream out = new FileOutputStream(conf)) {
            TestServer.configuration(port).store(out, null);
        }
        // The child JVM reuses this classpath, and merging stderr into stdout lets the loop below
        // see the start line on either stream.
        Process process = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), Server.class.getName(), conf.getPath())
                .redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        // Blocks until the server logs "Listening on" or its output ends.
        for (String line = output.readLine(); line != null && !line.startsWith("Listening on"); line = output.readLine()) {
            // skip the start log
        }
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + port + "/server/shutdown").openConnection();
        connection.setRequestMethod("POST");
        // Sets a fixed Basic credential header itself, since send always targets the shared
        // server.
        connection.setRequestProperty("Authorization", "Basic YWRtaW46YWRtaW4=");
        assertEquals(204, connection.getResponseCode());
        // waitFor returns true only if the child exits within 30 seconds of the 204 answer.
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
    }
}
