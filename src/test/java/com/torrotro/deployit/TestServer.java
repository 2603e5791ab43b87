/*
 * Starts one Server on first use and hands the same instance to every later caller, so all tests
 * in a JVM share its repository and security state. Every request goes through send, which adds
 * Basic credentials built from the user name, writes an optional body and returns the status code
 * with the body text; get, post, call and upload only choose its method, content type and body.
 * grant combines these requests to give a user permissions on an id through a role named after
 * both.
 */
package com.torrotro.deployit;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

/**
 * One server for all tests, started through Server.start on a free port, and an HTTP client for it.
 * Users: admin; alice, who holds only what tests grant her through roles; bob, who holds nothing.
 */
public class TestServer {

    public static final String XML = "application/xml";
    /**
     * Set only when server() first starts the server; null until then.
     */
    public static File repositoryDir;
    private static Server server;

    /**
     * Each call makes a fresh temporary repository directory, and every configured user's value
     * equals the user name, which matches the default credentials built in send.
     */
    public static Properties configuration(int port) throws IOException {
        Properties configuration = new Properties();
        configuration.setProperty("httpBindAddress", "127.0.0.1");
        configuration.setProperty("httpPort", String.valueOf(port));
        configuration.setProperty("uploadFileBufferSize", "16");
        configuration.setProperty("repositoryDir", Files.createTempDirectory("repository").toString());
        configuration.setProperty("user.admin", "admin");
        configuration.setProperty("user.alice", "alice");
        configuration.setProperty("user.bob", "bob");
        return configuration;
    }

    /**
     * Synchronized so concurrent first callers start a single server.
     */
    public static synchronized Server server() throws IOException {
        if (server == null) {
            Properties configuration = configuration(0);
            repositoryDir = new File(configuration.getProperty("repositoryDir"));
            server = Server.start(configuration);
        }
        return server;
    }

    public static class Response {
        public final int status;
        public final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    public static Response get(String user, String path) throws IOException {
        return send(user, "GET", path, null, null);
    }

    public static Response post(String user, String path) throws IOException {
        return send(user, "POST", path, null, null);
    }

    /**
     * The body must not be null; it is sent as UTF-8.
     */
    public static Response call(String user, String method, String path, String contentType, String body) throws IOException {
        return send(user, method, path, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    public static Response send(String user, String method, String path, String contentType, byte[] body) throws IOException {
        // The path is appended unchanged to the server's URL.
        HttpURLConnection connection = (HttpURLConnection) new URL(server().getUrl() + path).openConnection();
        connection.setRequestMethod(method);
        if (user != null) {
            // A user containing a colon is taken as user:password; otherwise the name doubles as
            // password, so "bob" becomes "bob:bob".
            String credentials = user.contains(":") ? user : user + ":" + user;
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        int status = connection.getResponseCode();
        // For statuses of 400 and above the body is read from the error stream, and a missing
        // stream gives an empty body.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new Response(status, in == null ? "" : new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8));
    }

    /**
     * A multipart/form-data upload of the item's XML, then a file with the given name and content.
     */
    public static Response upload(String method, String path, String xml, String filename, byte[] content) throws IOException {
        // The content must not contain this boundary text, or the server would split the part
        // early.
        String boundary = "----part-boundary";
        // The first part, named ci, holds the XML; the second, named data, carries the file name
        // and raw bytes.
        byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"ci\"\r\nContent-Type: application/xml\r\n\r\n" + xml
                + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"data\"; filename=\"" + filename
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        // The body is joined as bytes, so binary content never passes through a String.
        byte[] body = new byte[head.length + content.length + tail.length];
        System.arraycopy(head, 0, body, 0, head.length);
        System.arraycopy(content, 0, body, head.length, content.length);
        System.arraycopy(tail, 0, body, head.length + content.length, tail.length);
        return send("admin", method, path, "multipart/form-data; boundary=" + boundary, body);
    }

    /**
     * Grants the permissions on the id to a new role that holds the user, keeping the other grants on it.
     */
    public static void grant(String user, String id, String... permissions) throws IOException {
        // Slashes become dashes: alice and Infrastructure/sec give the role
        // alice-Infrastructure-sec.
        String role = user + "-" + id.replace('/', '-');
        send("admin", "PUT", "security/role/" + role + "/" + user, null, null);
        // The current grants are read first because the PUT below replaces the id's whole
        // permission list.
        String granted = get("admin", "internal/security/permissions/" + id).body.trim();
        // Stripping the outer tags turns "<list/>" into "" and "<list>X</list>" into "X", so the
        // existing entries are kept and the new one is appended.
        StringBuilder xml = new StringBuilder("<list>").append(granted.replaceAll("^<list/?>|</list>$", ""))
                .append("<rolePermissions><role><name>").append(role).append("</name></role><permissions>");
        for (String permission : permissions) {
            xml.append("<string>").append(permission).append("</string>");
        }
        call("admin", "PUT", "internal/security/permissions/" + id, XML, xml.append("</permissions></rolePermissions></list>").toString());
    }
}
