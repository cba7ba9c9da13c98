package com.caldatix.saltuapp.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the crash report server: accepts the reports POSTed over HTTPS to /acra.php on this
 * machine (the run's jdk.net.hosts.file resolves the report host to 127.0.0.1) and keeps their
 * bodies. Its certificate for the report host is in stubs/crashreports.p12, which the tests' JVM
 * also trusts (javax.net.ssl.trustStore).
 */
public class ReportReceiver implements AutoCloseable {
    private final HttpsServer server;
    public final List<String> reports = new CopyOnWriteArrayList<>();

    public ReportReceiver(int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/crashreports.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/acra.php", exchange -> {
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            reports.add(body);
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
