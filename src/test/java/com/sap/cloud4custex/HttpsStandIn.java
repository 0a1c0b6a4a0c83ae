package com.sap.cloud4custex;

import java.io.Closeable;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Test stand-in for the HTTPS hosts the code names (CDN, store): while open, it is the JVM's https
 * proxy (https.proxyHost/Port on a free loopback port), so URLs on the https default port reach it
 * too. It tunnels only to names the hosts file (-Djdk.net.hosts.file) maps to this machine and
 * answers there itself over TLS with the test certificate the run trusts (javax.net.ssl.trustStore):
 * GET host+path from {@link #pages}, 404 for anything else; names in {@link #unreachable} are
 * refused as a proxy refuses a host it cannot reach.
 */
public final class HttpsStandIn implements Closeable {
    /** bodies by host and path, e.g. "static.example/a/b.zip" */
    public final Map<String, byte[]> pages = new ConcurrentHashMap<>();
    public final Set<String> unreachable = ConcurrentHashMap.newKeySet();
    private final ServerSocket server;
    private final SSLSocketFactory tls;

    public HttpsStandIn() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        tls = context.getSocketFactory();
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty("https.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("https.proxyPort", String.valueOf(server.getLocalPort()));
        Thread thread = new Thread(this::serve, "HttpsStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                answer(socket);
            } catch (IOException e) {
                // closed, or the client went away
            }
        }
    }

    private void answer(Socket socket) throws IOException {
        String target = head(socket.getInputStream()).split(" ")[1]; // CONNECT host:port HTTP/1.1
        String host = target.substring(0, target.lastIndexOf(':'));
        boolean here = !unreachable.contains(host) && InetAddress.getByName(host).isLoopbackAddress();
        OutputStream out = socket.getOutputStream();
        out.write((here ? "HTTP/1.1 200 OK\r\n\r\n" : "HTTP/1.1 502 Bad Gateway\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        if (!here) {
            return;
        }
        SSLSocket ssl = (SSLSocket) tls.createSocket(socket, host, socket.getPort(), false);
        ssl.setUseClientMode(false);
        byte[] body = pages.get(host + head(ssl.getInputStream()).split(" ")[1]);
        out = ssl.getOutputStream();
        out.write(((body == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK") + "\r\nContent-Length: "
                + (body == null ? 0 : body.length) + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        if (body != null) {
            out.write(body);
        }
        out.flush();
        ssl.close();
    }

    /** reads a request head up to its blank line */
    private static String head(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (head.indexOf("\r\n\r\n") < 0) {
            int c = in.read();
            if (c < 0) {
                throw new EOFException();
            }
            head.append((char) c);
        }
        return head.toString();
    }

    @Override
    public void close() throws IOException {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        server.close();
    }
}
