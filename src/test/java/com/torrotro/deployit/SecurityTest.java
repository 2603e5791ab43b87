/*
 * Drives the security endpoints of the shared test server over HTTP as admin, alice and bob, and
 * checks both the replies and their side effects. Role and membership changes go through
 * security/role paths, while internal/security paths read and replace whole role, principal and
 * permission lists as XML. One test records every event published on the event bus during a run of
 * role changes and compares their simple class names in order. The server is shared, so whatever
 * one test creates stays visible to the others.
 */
package com.torrotro.deployit;

import com.google.common.eventbus.Subscribe;
import com.torrotro.deployit.event.EventBusHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static com.torrotro.deployit.TestServer.XML;
import static com.torrotro.deployit.TestServer.call;
import static com.torrotro.deployit.TestServer.get;
import static com.torrotro.deployit.TestServer.post;
import static com.torrotro.deployit.TestServer.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SecurityTest {

    /**
     * Bodyless PUT as admin; the role and the member are given only by path segments, as in
     * security/role/ops/alice.
     */
    private static TestServer.Response put(String path) throws Exception {
        return send("admin", "PUT", path, null, null);
    }

    @Test
    public void managesRolesAndPublishesEachChange() throws Exception {
        // Simple class names of the published events, in the order the listener receives them.
        final List<String> events = new ArrayList<String>();
        // Subscribing to Object makes every published event reach this listener, whatever its
        // type.
        Object listener = new Object() {
            @Subscribe
            public void any(Object event) {
                events.add(event.getClass().getSimpleName());
            }
        };
        EventBusHolder.register(listener);
        try {
            assertEquals(204, put("security/role/ops").status);
            put("security/role/ops/alice");
            put("security/role/ops/carol");
            // Putting an existing role again adds nothing to the expected event list at the end,
            // so it publishes no RoleCreatedEvent.
            put("security/role/ops");
            assertTrue(get("admin", "security/role").body.contains("<string>ops</string>"));
            // Without a name after roles, the path answers for the calling user, here alice,
            // unlike the admin lookup of carol below.
            assertTrue(get("alice", "security/role/roles").body.contains("<string>ops</string>"));
            assertTrue(get("admin", "security/role/roles/carol").body.contains("<string>ops</string>"));
            send("admin", "DELETE", "security/role/ops/carol", null, null);
            assertFalse(get("admin", "security/role/roles/carol").body.contains("ops"));
            // The rename carries alice's membership with it, which the next assertion reads back
            // under the new name ops2.
            post("admin", "security/role/ops?newName=ops2");
            assertTrue(get("admin", "security/role/roles/alice").body.contains("<string>ops2</string>"));
            // Deleting the role publishes only RoleDeletedEvent; alice's membership ends with it,
            // yet no PrincipalRoleAssignmentDeletedEvent is expected.
            send("admin", "DELETE", "security/role/ops2", null, null);
            assertFalse(get("admin", "security/role").body.contains("ops"));
            // The role auditors was never created, yet this publishes only a
            // PrincipalRoleAssignmentCreatedEvent and still lists dave as a member.
            put("security/role/auditors/dave");
            assertTrue(get("admin", "security/role/roles/dave").body.contains("auditors"));
            TestServer.grant("alice", "Applications/sec", "read");
            String principals = get("admin", "internal/security/principals").body;
            // Writing back the unchanged principal list still publishes
            // RolePrincipalsChangedEvent.
            call("admin", "PUT", "internal/security/principals", XML, principals);
        } finally {
            // Unregistering in finally stops the listener from collecting events of later tests
            // when an assertion fails.
            EventBusHolder.unregister(listener);
        }
        // Trace: create ops, add alice, add carol, remove carol, rename, delete, add dave, then
        // grant's membership PUT and permission PUT, then the principal replacement.
        assertEquals(Arrays.asList("RoleCreatedEvent", "PrincipalRoleAssignmentCreatedEvent", "PrincipalRoleAssignmentCreatedEvent",
                "PrincipalRoleAssignmentDeletedEvent", "RoleRenamedEvent", "RoleDeletedEvent", "PrincipalRoleAssignmentCreatedEvent",
                "PrincipalRoleAssignmentCreatedEvent", "RolePermissionsChangedEvent", "RolePrincipalsChangedEvent"), events);
    }

    @Test
    public void grantsPermissionsToRolesByIdOrName() throws Exception {
        put("security/role/deployers");
        String roles = get("admin", "internal/security/roles").body;
        // (?s) lets .* cross line breaks, and the id must come straight before the name deployers.
        assertTrue(roles, roles.matches("(?s).*<id>\\d+</id>\\s*<name>deployers</name>.*"));
        // The whole body is replaced by the captured group, so
        // "...<id>7</id><name>deployers</name>..." becomes "7".
        String id = roles.replaceAll("(?s).*<id>(\\d+)</id>\\s*<name>deployers</name>.*", "$1");
        // The role is named here only by its id; the read-back below must still show its name.
        assertEquals(204, call("admin", "PUT", "internal/security/permissions/Environments/sec", XML,
                "<list><rolePermissions><role><id>" + id + "</id></role><permissions><string>read</string></permissions></rolePermissions></list>").status);
        String granted = get("admin", "internal/security/permissions/Environments/sec").body;
        assertTrue(granted, granted.contains("<name>deployers</name>") && granted.contains("<string>read</string>"));

        // An unknown permission is refused with 400 and this exact text, while an unknown role
        // name below gives 500.
        TestServer.Response unknownPermission = call("admin", "PUT", "internal/security/permissions/Environments/sec", XML,
                "<list><rolePermissions><role><name>deployers</name></role><permissions><string>fly</string></permissions></rolePermissions></list>");
        assertEquals(400, unknownPermission.status);
        assertEquals("Permission fly does not exist.", unknownPermission.body);
        TestServer.Response unknownRole = call("admin", "PUT", "internal/security/permissions/Environments/sec", XML,
                "<list><rolePermissions><role><name>nobody</name></role><permissions><string>read</string></permissions></rolePermissions></list>");
        assertEquals(500, unknownRole.status);
        // The deployers grant survives both refused replacements.
        assertTrue(get("admin", "internal/security/permissions/Environments/sec").body.contains("deployers"));
    }

    @Test
    public void replacesAllRoleAssignments() throws Exception {
        put("security/role/keep/erin");
        String before = get("admin", "internal/security/principals").body;
        // Appends a second entry before the closing tag; this needs a non-empty list, which the
        // membership of erin guarantees.
        String added = before.replace("</list>", "<rolePrincipals><role><name>added</name></role><principals><string>frank</string></principals></rolePrincipals></list>");
        assertEquals(204, call("admin", "PUT", "internal/security/principals", XML, added).status);
        assertTrue(get("admin", "security/role/roles/frank").body.contains("added"));
        call("admin", "PUT", "internal/security/principals", XML, before);
        // Putting back the earlier list removes frank's membership, and an empty result is written
        // as <list/>.
        assertEquals("<list/>", get("admin", "security/role/roles/frank").body);
        assertTrue(get("admin", "security/role/roles/erin").body.contains("keep"));
        call("admin", "PUT", "internal/security/permissions/Environments/keep", XML,
                "<list><rolePermissions><role><name>keep</name></role><permissions><string>read</string></permissions></rolePermissions></list>");
        // With every id stripped, roles are matched by name, and the assertion shows keep keeps
        // its permissions.
        call("admin", "PUT", "internal/security/principals", XML, before.replaceAll("<id>\\d+</id>", ""));
        assertTrue(get("admin", "internal/security/permissions/Environments/keep").body.contains("<name>keep</name>"));
    }

    @Test
    public void checksGrantsOnTheIdItsAncestorsAndGlobally() throws Exception {
        assertEquals(403, get("bob", "internal/security/principals").status);
        assertEquals(403, send("bob", "PUT", "security/role/x", null, null).status);
        // A grant on global is enough to read the principal list.
        TestServer.grant("alice", "global", "edit-security");
        assertEquals(200, get("alice", "internal/security/principals").status);

        call("admin", "POST", "repository/cis", XML, "<list><core.Directory id=\"Infrastructure/sec\"/><infra.Host id=\"Infrastructure/sec/h1\">"
                + "<address>a</address></infra.Host><env.Environment id=\"Environments/sec-e1\"/></list>");
        // No grant reaches the new host yet.
        assertEquals(403, get("alice", "repository/ci/Infrastructure/sec/h1").status);
        TestServer.grant("alice", "Infrastructure/sec", "read");
        // Read on the directory covers the host stored beneath it.
        assertEquals(200, get("alice", "repository/ci/Infrastructure/sec/h1").status);
        // Environments/sec-e1 is not beneath Infrastructure/sec, so alice's grant does not reach
        // it.
        assertEquals(403, get("alice", "repository/ci/Environments/sec-e1").status);
    }
}
