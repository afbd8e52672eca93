/*
 * Serves an application's admin endpoints on the JDK HttpServer, optionally registering a global
 * Jaeger tracer first. The constructor binds and starts the server at once. /health asks the admin
 * for its status on each request, and /stop replies before it calls the admin's stop.
 */
package com.bellavo.ostrich.sdk.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.jaegertracing.Configuration;
import io.jaegertracing.internal.JaegerTracer;
import io.jaegertracing.internal.reporters.NoopReporter;
import io.jaegertracing.internal.reporters.RemoteReporter;
import io.jaegertracing.spi.Reporter;
import io.jaegertracing.internal.samplers.ConstSampler;
import io.opentracing.util.GlobalTracer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;

/**
 * Admin HTTP server of an ostrich application: GET /health, and /stop for callers on this host.
 */
public class AdminHTTPServer {
    private final HttpServer httpServer;

    public AdminHTTPServer(String environment, String appName, String address, int port, OstrichServerAdmin admin,
                           String jaegerEndpoint, boolean initTracer) throws IOException {
        if (initTracer) {
            // A null or empty endpoint gives a NoopReporter, so spans are still made but never
            // sent anywhere.
            Reporter reporter = StringUtils.isEmpty(jaegerEndpoint) ? new NoopReporter() : new RemoteReporter.Builder()
                    .withSender(new Configuration.SenderConfiguration().withEndpoint(jaegerEndpoint).getSender())
                    .build();
            // registerIfAbsent keeps any tracer already registered in this JVM; ConstSampler(true)
            // samples every trace.
            GlobalTracer.registerIfAbsent(new JaegerTracer.Builder(appName)
                    .withTag("environment", environment)
                    .withSampler(new ConstSampler(true))
                    .withReporter(reporter)
                    .build());
        }
        // A backlog of 0 lets the system pick its default, and port 0 binds an ephemeral port.
        httpServer = HttpServer.create(new InetSocketAddress(address, port), 0);
        httpServer.createContext("/health", exchange -> {
            boolean statusOK = admin.isStatusOK();
            respond(exchange, statusOK ? 200 : 503, statusOK ? "OK" : "NOT OK");
        });
        httpServer.createContext("/stop", exchange -> {
            InetAddress caller = exchange.getRemoteAddress().getAddress();
            // The caller passes if its address is loopback or belongs to one of this host's
            // interfaces; any other caller gets 403.
            if (!caller.isLoopbackAddress() && NetworkInterface.getByInetAddress(caller) == null) {
                respond(exchange, 403, "FORBIDDEN");
                return;
            }
            // The reply is sent and its stream closed before admin.stop runs, so the caller gets
            // its 200 whatever stop then does.
            respond(exchange, 200, "OK");
            admin.stop();
        });
        httpServer.start();
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public void stop() {
        httpServer.stop(0);
    }
}
