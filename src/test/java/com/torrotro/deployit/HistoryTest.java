/*
 * Tests the history endpoints on one host that is created once and updated twice. That leaves
 * three revisions, 1.0, 2.0 and 3.0, with the addresses first, second and third.
 */
package com.torrotro.deployit;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.torrotro.deployit.TestServer.XML;
import static com.torrotro.deployit.TestServer.call;
import static com.torrotro.deployit.TestServer.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HistoryTest {

    private static String host(String address) {
        return "<infra.Host id=\"Infrastructure/hist\"><address>" + address + "</address></infra.Host>";
    }

    @BeforeClass
    public static void createAndUpdateTwice() throws Exception {
        call("admin", "POST", "repository/ci/Infrastructure/hist", XML, host("first"));
        call("admin", "PUT", "repository/ci/Infrastructure/hist", XML, host("second"));
        call("admin", "PUT", "repository/ci/Infrastructure/hist", XML, host("third"));
    }

    @Test
    public void listsEachStoredRevision() throws Exception {
        String revisions = get("admin", "internal/history/revisions/Infrastructure/hist").body;
        // (?s) lets .* cross line breaks. The pattern requires the revisions in order and a
        // createdAt that starts with a year from 2000 to 2099.
        assertTrue(revisions, revisions.matches("(?s)<list>\\s*<revision>\\s*<revisionId>1\\.0</revisionId>\\s*<createdAt>20\\d\\d-.*"
                + "<revisionId>2\\.0</revisionId>.*<revisionId>3\\.0</revisionId>.*"));
        // The -1 limit keeps trailing empty pieces, so the piece count minus one equals the number
        // of matches: one admin entry per revision.
        assertEquals(3, revisions.split("<username>admin</username>", -1).length - 1);
    }

    @Test
    public void readsARevisionOrTheCurrentItem() throws Exception {
        assertTrue(get("admin", "internal/history/revision/Infrastructure/hist?revision=1.0").body.contains("<address>first</address>"));
        assertTrue(get("admin", "internal/history/revision/Infrastructure/hist?revision=current").body.contains("<address>third</address>"));
        // A revision that was never stored gives 404, not an empty body.
        assertEquals(404, get("admin", "internal/history/revision/Infrastructure/hist?revision=9.0").status);
    }

    @Test
    public void comparesRevisionsWithTheFirstNamed() throws Exception {
        String comparison = get("admin", "internal/history/compare/Infrastructure/hist?revision=current&revision=1.0&revision=2.0").body;
        // The first-named revision leads, so current's "third" comes before "first" and "second",
        // in the order the revisions were named.
        assertTrue(comparison, comparison.matches("(?s).*<string>address</string>\\s*<list>\\s*<string>third</string>\\s*"
                + "<string>first</string>\\s*<string>second</string>\\s*</list>.*"));
        TestServer.Response one = get("admin", "internal/history/compare/Infrastructure/hist?revision=1.0");
        assertEquals(400, one.status);
        // One revision alone is refused with 400 and this exact message.
        assertEquals("Need two revisions to compare.", one.body);
        // Comparing revisions of an item that does not exist is a bad request, not a 404.
        assertEquals(400, get("admin", "internal/history/compare/Infrastructure/none?revision=1.0&revision=2.0").status);
    }
}
