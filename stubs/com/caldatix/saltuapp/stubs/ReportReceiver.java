package com.caldatix.saltuapp.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the crash report server: accepts the reports POSTed to /acra.php on this machine
 * (the run's jdk.net.hosts.file resolves the report host to 127.0.0.1) and keeps their bodies.
 */
public class ReportReceiver implements AutoCloseable {
    private final HttpServer server;
    public final List<String> reports = new CopyOnWriteArrayList<>();

    public ReportReceiver(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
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
