/*
 * Integration tests for the repository REST endpoints through TestServer. They cover create, read,
 * update, validate, query, candidate values, move, copy, rename, delete, artifact upload with
 * checksums, permission checks and garbage collection. Item ids differ from test to test, so the
 * tests don't collide on stored items. alice acts only through grants set with TestServer.grant,
 * and bob has none.
 */
package com.torrotro.deployit;

import com.google.common.hash.Hashing;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.services.SearchParameters;
import com.torrotro.deployit.plugin.api.udm.CandidateValuesFilter;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import static com.torrotro.deployit.TestServer.XML;
import static com.torrotro.deployit.TestServer.call;
import static com.torrotro.deployit.TestServer.get;
import static com.torrotro.deployit.TestServer.post;
import static com.torrotro.deployit.TestServer.send;
import static com.torrotro.deployit.TestServer.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RepositoryTest {

    /**
     * Host XML with only an id and an address. The port is left to its default, which
     * createsAndReadsItems expects to be 22.
     */
    private static String host(String id, String address) {
        return "<infra.Host id=\"" + id + "\"><address>" + address + "</address></infra.Host>";
    }

    private static TestServer.Response create(String user, String id, String xml) throws Exception {
        return call(user, "POST", "repository/ci/" + id, XML, xml);
    }

    /**
     * Every query runs as admin and returns only the response body.
     */
    private static String query(String parameters) throws Exception {
        return get("admin", "repository/query?" + parameters).body;
    }

    /**
     * Candidate-value filter registered under the name clusterHosts. It restricts candidates to
     * infra.Host items whose parent is Infrastructure/cv, and it ignores its ci and pd arguments.
     */
    @CandidateValuesFilter(name = "clusterHosts")
    public static SearchParameters clusterHosts(ConfigurationItem ci, PropertyDescriptor pd) {
        SearchParameters params = new SearchParameters();
        params.setType(Type.valueOf("infra.Host"));
        params.setParent("Infrastructure/cv");
        return params;
    }

    @Test
    public void createsAndReadsItems() throws Exception {
        String created = create("admin", "Infrastructure/r1", host("Infrastructure/r1", "r1.local")).body;
        assertTrue(created, created.contains("<address>r1.local</address>") && created.contains("<port>22</port>"));
        // A second create of an existing id is refused with 400.
        assertEquals(400, create("admin", "Infrastructure/r1", host("Infrastructure/r1", "again")).status);
        // One batch creates a directory and then a host inside it, with the parent listed before
        // its child.
        assertEquals(200, call("admin", "POST", "repository/cis", XML, "<list>" + host("Infrastructure/r2", "r2")
                + "<core.Directory id=\"Infrastructure/rd\"/>" + host("Infrastructure/rd/r3", "r3") + "</list>").status);
        // The nested file artifact is stored with the application and can then be read at its own
        // id.
        assertEquals(200, create("admin", "Applications/ra", "<app.Application id=\"Applications/ra\"><artifacts><file.File id=\"Applications/ra/f\">"
                + "<fileUri>file:///etc/hostname</fileUri></file.File></artifacts></app.Application>").status);
        assertTrue(get("admin", "repository/ci/Applications/ra/f").body.contains("<fileUri>file:///etc/hostname</fileUri>"));
        assertEquals("<boolean>true</boolean>", get("admin", "repository/exists/Infrastructure/rd/r3").body);
        assertEquals("<boolean>false</boolean>", get("admin", "repository/exists/Infrastructure/none").body);

        // alice may read only Infrastructure/r2, so a batch read of both ids returns r2 and
        // silently leaves r1 out instead of failing.
        TestServer.grant("alice", "Infrastructure/r2", "read");
        String read = call("alice", "POST", "repository/cis/read", XML, "<list><string>Infrastructure/r1</string><string>Infrastructure/r2</string></list>").body;
        assertTrue(read, read.contains("id=\"Infrastructure/r2\"") && !read.contains("Infrastructure/r1"));
    }

    @Test
    public void updatesAndValidatesItems() throws Exception {
        create("admin", "Infrastructure/u1", host("Infrastructure/u1", "old"));
        assertTrue(call("admin", "PUT", "repository/ci/Infrastructure/u1", XML, host("Infrastructure/u1", "new")).body.contains("<address>new</address>"));
        // A batch update may mix an existing item with a new one; both come back with their new
        // addresses.
        String updated = call("admin", "PUT", "repository/cis", XML, "<list>" + host("Infrastructure/u1", "newer") + host("Infrastructure/u2", "u2") + "</list>").body;
        assertTrue(updated, updated.contains("<address>newer</address>") && updated.contains("<address>u2</address>"));
        assertEquals(200, call("admin", "POST", "repository/validate", XML, "<list>" + host("Infrastructure/u3", "u3") + "</list>").status);

        // The host lacks its required address; a port alone does not satisfy validation.
        String missingAddress = "<list><infra.Host id=\"Infrastructure/u4\"><port>1</port></infra.Host></list>";
        TestServer.Response invalid = call("admin", "POST", "repository/validate", XML, missingAddress);
        assertEquals(400, invalid.status);
        // The body is exactly the message Validator builds for the first empty required property.
        assertEquals("Property [address] of [Infrastructure/u4] is required", invalid.body);
        // A batch create runs the same validation, and the refused item must not exist afterwards.
        assertEquals(400, call("admin", "POST", "repository/cis", XML, missingAddress).status);
        assertEquals("<boolean>false</boolean>", get("admin", "repository/exists/Infrastructure/u4").body);
    }

    @Test
    public void queriesByTypeParentAncestorNameAndTime() throws Exception {
        // Builds q with a subdirectory d holding hosts h10 through h39 (30 hosts), plus host x
        // directly under q. Including q itself, that is 33 items.
        StringBuilder hosts = new StringBuilder("<list><core.Directory id=\"Infrastructure/q\"/><core.Directory id=\"Infrastructure/q/d\"/>");
        for (int i = 10; i < 40; i++) {
            hosts.append(host("Infrastructure/q/d/h" + i, "h"));
        }
        call("admin", "POST", "repository/cis", XML, hosts.append(host("Infrastructure/q/x", "x")).append("</list>").toString());
        // Splitting on "<ci " and subtracting one counts result elements. The 30 hosts under d
        // plus x give 31; the type filter drops directory d.
        assertEquals(31, query("type=infra.Host&ancestor=Infrastructure/q").split("<ci ").length - 1);
        // parent matches direct children only, which here are d and x.
        assertEquals(2, query("parent=Infrastructure/q").split("<ci ").length - 1);
        assertTrue(query("parent=Infrastructure/q").contains("<ci ref=\"Infrastructure/q/d\" type=\"core.Directory\"/>"));
        // %25 decodes to %, which acts as a wildcard. h%1% matches h10 through h19, h21 and h31:
        // 12 names.
        assertEquals(12, query("ancestor=Infrastructure/q&namePattern=h%251%25").split("<ci ").length - 1);
        // Without wildcards the pattern must match the whole name, so h1 finds nothing.
        assertEquals("<list/>", query("ancestor=Infrastructure/q&namePattern=h1"));
        assertTrue(query("ancestor=Infrastructure/q&namePattern=x").contains("Infrastructure/q/x"));
        assertEquals("<list/>", query("ancestor=Infrastructure/q&lastModifiedBefore=2000-01-01T00:00:00Z"));
        // 32 items lie below q: d, the 30 hosts and x. q itself is not counted, so ancestor means
        // strictly below.
        assertEquals(32, query("ancestor=Infrastructure/q&lastModifiedBefore=2999-01-01T00:00:00Z").split("<ci ").length - 1);
        assertEquals("<list/>", query("ancestor=Infrastructure/q&lastModifiedAfter=2999-01-01T00:00:00Z"));
        assertEquals(32, query("ancestor=Infrastructure/q&lastModifiedAfter=2000-01-01T00:00:00Z").split("<ci ").length - 1);
        // Pages count from zero. With two results per page, page 1 holds the third and fourth
        // hosts, h12 and h13, and not h11.
        String page = query("ancestor=Infrastructure/q/d&resultsPerPage=2&page=1");
        assertTrue(page, page.contains("q/d/h12") && page.contains("q/d/h13") && !page.contains("h11"));
        // With resultsPerPage=0 the test expects 25 of the 32 items.
        assertEquals(25, query("ancestor=Infrastructure/q&resultsPerPage=0").split("<ci ").length - 1);
    }

    @Test
    public void givesCandidateValues() throws Exception {
        create("admin", "Infrastructure/cv", "<core.Directory id=\"Infrastructure/cv\"/>");
        create("admin", "Infrastructure/cv/h", host("Infrastructure/cv/h", "h"));
        // The members candidates of an environment include the host under cv but no core.Directory
        // item.
        String members = call("admin", "POST", "repository/candidate-values?propertyName=members", XML, "<env.Environment id=\"Environments/c\"/>").body;
        assertTrue(members, members.contains("<ci ref=\"Infrastructure/cv/h\" type=\"infra.Host\"/>") && !members.contains("core.Directory"));
        String filtered = call("admin", "POST", "repository/candidate-values?propertyName=hosts", XML, "<test.Cluster id=\"Environments/c\"/>").body;
        // A split length of 2 means exactly one "<ci " element: the single host the clusterHosts
        // filter allows.
        assertTrue(filtered, filtered.contains("Infrastructure/cv/h") && filtered.split("<ci ").length == 2);
        // Both the variables property and an unknown property name end in 500.
        for (String property : Arrays.asList("variables", "none")) {
            assertEquals(500, call("admin", "POST", "repository/candidate-values?propertyName=" + property, XML, "<env.Environment id=\"Environments/c\"/>").status);
        }
    }

    @Test
    public void movesCopiesAndRenamesWithWhatIsUnder() throws Exception {
        call("admin", "POST", "repository/cis", XML, "<list><core.Directory id=\"Infrastructure/m\"/>" + host("Infrastructure/m/h", "h") + "</list>");
        // A move carries children with it, so the child is gone from its old path.
        assertEquals(200, post("admin", "repository/move/Infrastructure/m?to=Infrastructure/m2").status);
        assertEquals(404, get("admin", "repository/ci/Infrastructure/m/h").status);
        // A copy leaves the source and its child in place.
        assertEquals(200, post("admin", "repository/copy/Infrastructure/m2?to=Infrastructure/m3").status);
        assertEquals(200, get("admin", "repository/ci/Infrastructure/m2/h").status);
        // Rename takes a new last segment only. The child follows to m4, and m3 no longer exists.
        assertEquals(200, post("admin", "repository/rename/Infrastructure/m3?newName=m4").status);
        assertTrue(get("admin", "repository/ci/Infrastructure/m4/h").body.contains("<address>h</address>"));
        assertEquals(404, get("admin", "repository/ci/Infrastructure/m3").status);
        // Moving or copying from Infrastructure into Environments is refused with 400.
        assertEquals(400, post("admin", "repository/move/Infrastructure/m2?to=Environments/m2").status);
        assertEquals(400, post("admin", "repository/copy/Infrastructure/m2?to=Environments/m2").status);
    }

    @Test
    public void deletesItemsWithWhatIsUnder() throws Exception {
        call("admin", "POST", "repository/cis", XML, "<list><core.Directory id=\"Infrastructure/del\"/>" + host("Infrastructure/del/h", "h")
                + host("Infrastructure/del2", "h") + host("Infrastructure/del3", "h") + "</list>");
        // Deleting a directory also removes its child and answers 204. A second delete of the same
        // id answers 404.
        assertEquals(204, send("admin", "DELETE", "repository/ci/Infrastructure/del", null, null).status);
        assertEquals(404, get("admin", "repository/ci/Infrastructure/del/h").status);
        assertEquals(404, send("admin", "DELETE", "repository/ci/Infrastructure/del", null, null).status);
        // The batch delete takes a list of ids in the body.
        call("admin", "POST", "repository/delete", XML, "<list><string>Infrastructure/del2</string><string>Infrastructure/del3</string></list>");
        assertEquals(404, get("admin", "repository/ci/Infrastructure/del3").status);
    }

    @Test
    @SuppressWarnings("deprecation")
    public void storesArtifactsWithTheirChecksum() throws Exception {
        // The server is started before the temp directory is listed, so files its startup creates
        // are not counted as leftovers.
        TestServer.server();
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        // Snapshot of the temp directory's names. After the upload no new name may remain, so
        // upload handling must leave no temp files behind.
        java.util.Set<String> before = new java.util.HashSet<String>(Arrays.asList(tmp.list()));
        byte[] content = "artifact content".getBytes(StandardCharsets.UTF_8);
        // The expected checksum is the SHA-1 hex of the exact uploaded bytes.
        String sha1 = Hashing.sha1().hashBytes(content).toString();
        TestServer.Response uploaded = upload("POST", "repository/ci/Applications/up", "<file.File id=\"Applications/up\"/>", "app.txt", content);
        assertTrue(uploaded.body, uploaded.body.contains("<checksum>" + sha1 + "</checksum>"));
        java.util.Set<String> after = new java.util.HashSet<String>(Arrays.asList(tmp.list()));
        after.removeAll(before);
        assertEquals(java.util.Collections.emptySet(), after);
        // A PUT that sends the same content under another file name is accepted.
        assertEquals(200, upload("PUT", "repository/ci/Applications/up", "<file.File id=\"Applications/up\"/>", "app2.txt", content).status);

        // Builds a one-entry ZIP in memory that a file.Folder accepts. Plain bytes named a.zip are
        // refused, so the content decides, not the .zip name.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("a.txt"));
            out.write(content);
        }
        assertEquals(200, upload("POST", "repository/ci/Applications/zip", "<file.Folder id=\"Applications/zip\"/>", "a.zip", zip.toByteArray()).status);
        TestServer.Response notZip = upload("POST", "repository/ci/Applications/nozip", "<file.Folder id=\"Applications/nozip\"/>", "a.zip", content);
        assertEquals(400, notZip.status);
        assertTrue(notZip.body.contains("is not a valid ZIP archive"));

        // A file given by a file: URI is read at create time and gets the same checksum as the
        // uploaded bytes.
        File source = File.createTempFile("source", ".txt");
        Files.write(source.toPath(), content);
        String byUri = "<file.File id=\"Applications/uri\"><fileUri>" + source.toURI() + "</fileUri></file.File>";
        assertTrue(create("admin", "Applications/uri", byUri).body.contains("<checksum>" + sha1 + "</checksum>"));
        // A file.File with neither an upload nor a fileUri is refused.
        assertEquals(400, create("admin", "Applications/none", "<file.File id=\"Applications/none\"/>").status);
        // The replace turns the id into Applications/both while keeping the fileUri, so sending an
        // upload and a URI together is refused.
        assertEquals(400, upload("POST", "repository/ci/Applications/both", byUri.replace("uri", "both"), "a.txt", content).status);
    }

    @Test
    public void refusesLinksToUnreadableItemsAndChangesWithoutEdit() throws Exception {
        create("admin", "Infrastructure/secret", host("Infrastructure/secret", "s"));
        // alice may edit Environments/link but cannot read Infrastructure/secret. Linking to it is
        // therefore refused with 403, and the message names the unreadable id.
        TestServer.grant("alice", "Environments/link", "edit-repository");
        TestServer.Response linked = create("alice", "Environments/link", "<env.Environment id=\"Environments/link\"><members><ci ref=\"Infrastructure/secret\"/></members></env.Environment>");
        assertEquals(403, linked.status);
        assertTrue(linked.body, linked.body.contains("[Infrastructure/secret]"));
        // The same environment without the link is accepted, so only the unreadable reference
        // caused the refusal.
        assertEquals(200, create("alice", "Environments/link", "<env.Environment id=\"Environments/link\"/>").status);
        // bob holds no grants, so both his create and his update are refused.
        assertEquals(403, create("bob", "Infrastructure/bob", host("Infrastructure/bob", "b")).status);
        assertEquals(403, call("bob", "PUT", "repository/ci/Infrastructure/secret", XML, host("Infrastructure/secret", "b")).status);
    }

    @Test
    public void collectsUnreferencedArtifactFiles() throws Exception {
        // Uploads kept.txt so one referenced file exists, then writes stray.txt into the
        // repository directory, where no item refers to it.
        upload("POST", "repository/ci/Applications/gc", "<file.File id=\"Applications/gc\"/>", "kept.txt", new byte[] {1});
        File stray = new File(TestServer.repositoryDir, "stray.txt");
        Files.write(stray.toPath(), new byte[] {2});
        // list() counts only top-level entries. Garbage collection must remove exactly the stray
        // file, leaving one entry fewer.
        int stored = TestServer.repositoryDir.list().length;
        assertEquals(204, post("admin", "server/gc").status);
        assertFalse(stray.exists());
        assertEquals(stored - 1, TestServer.repositoryDir.list().length);
    }
}
