/*
 * Captures the JSON log line that a Registry service writes during one gRPC call, and checks that
 * OstrichContextServerInterceptor put the caller's headers and the trace into it. The layout feeds
 * an appender on a single logger. AdminHTTPServer is built only to register the global Jaeger
 * tracer, and the service is wrapped in the ostrich interceptor and then in the tracing one. After
 * the call and the shutdown, the one captured line is parsed and each field is checked.
 */
package com.bellavo.ostrich.sdk.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.contrib.jackson.JacksonJsonFormatter;
import ch.qos.logback.core.AppenderBase;
import com.bellavo.ostrich.core.DiscoverRequest;
import com.bellavo.ostrich.core.DiscoverResponse;
import com.bellavo.ostrich.core.RegistryGrpc;
import com.bellavo.ostrich.sdk.logback.OstrichJsonLayout;
import com.bellavo.ostrich.sdk.utils.Constant;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerInterceptors;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.MetadataUtils;
import io.grpc.stub.StreamObserver;
import io.opentracing.contrib.grpc.TracingServerInterceptor;
import io.opentracing.util.GlobalTracer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.slf4j.LoggerFactory;

public class OstrichContextServerInterceptorTest {

    @Test
    public void callerMetadataAndTraceReachTheJsonLogOfTheService() throws Exception {
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        loggerContext.putProperty("appName", "ostrich-test");
        OstrichJsonLayout layout = new OstrichJsonLayout();
        layout.setContext(loggerContext);
        layout.setJsonFormatter(new JacksonJsonFormatter());
        layout.start();
        // Lines are added on the server's call thread and read later on the test thread.
        List<String> lines = new CopyOnWriteArrayList<>();
        AppenderBase<ILoggingEvent> appender = new AppenderBase<ILoggingEvent>() {
            @Override
            protected void append(ILoggingEvent event) {
                lines.add(layout.doLayout(event));
            }
        };
        appender.setContext(loggerContext);
        appender.start();
        Logger serviceLogger = loggerContext.getLogger("test.service");
        // Only this logger feeds the appender, so the list holds the service's own log calls and
        // no others.
        serviceLogger.addAppender(appender);

        // Port 0 and a null admin are enough because no admin request is made. With tracing on and
        // an empty endpoint, the tracer uses a NoopReporter, so no spans leave the process.
        AdminHTTPServer adminServer = new AdminHTTPServer("test", "ostrich-test", "127.0.0.1", 0, null, "", true);
        RegistryGrpc.RegistryImplBase service = new RegistryGrpc.RegistryImplBase() {
            @Override
            public void discover(DiscoverRequest request, StreamObserver<DiscoverResponse> responseObserver) {
                serviceLogger.info("discover {}", request.getServiceName());
                responseObserver.onNext(DiscoverResponse.getDefaultInstance());
                responseObserver.onCompleted();
            }
        };
        // ServerInterceptors runs the last interceptor given first, so the tracing interceptor
        // sees the call before the ostrich one and before the service.
        Server server = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", 0))
                .addService(ServerInterceptors.intercept(
                        ServerInterceptors.intercept(service, new OstrichContextServerInterceptor()),
                        TracingServerInterceptor.newBuilder().withTracer(GlobalTracer.get()).build()))
                .build().start();
        ManagedChannel channel = ManagedChannelBuilder.forAddress("127.0.0.1", server.getPort()).usePlaintext().build();
        try {
            Metadata headers = new Metadata();
            headers.put(Constant.HEADER_USER_ID, "u1");
            headers.put(Constant.HEADER_CLIENT_ID, "c1");
            headers.put(Constant.HEADER_CLIENT_IP, "10.1.2.3");
            // This value must come out masked as six asterisks and must appear nowhere in the
            // line.
            headers.put(Constant.HEADER_TOKEN, "secret-t1");
            RegistryGrpc.newBlockingStub(channel)
                    .withInterceptors(MetadataUtils.newAttachHeadersInterceptor(headers))
                    .discover(DiscoverRequest.newBuilder().setServiceName("x").build());
        } finally {
            // The blocking call has already returned, so the service has logged before everything
            // shuts down.
            channel.shutdownNow();
            server.shutdownNow();
            adminServer.stop();
        }

        assertEquals(1, lines.size());
        JsonNode json = new ObjectMapper().readTree(lines.get(0));
        assertEquals("discover x", json.get("message").asText());
        assertEquals("u1", json.get("user_id").asText());
        assertEquals("c1", json.get("client_id").asText());
        assertEquals("10.1.2.3", json.get("client_ip").asText());
        assertEquals("******", json.get("token").asText());
        assertFalse(lines.get(0).contains("secret-t1"));
        assertEquals("ostrich-test", json.get("app_name").asText());
        assertTrue(json.get("timestamp").asText().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d.*"));
        // The test expects lowercase hex digits here, the id of the trace the tracing interceptor
        // started for this call.
        assertTrue(json.get("trace_id").asText().matches("[0-9a-f]+"));
    }
}
