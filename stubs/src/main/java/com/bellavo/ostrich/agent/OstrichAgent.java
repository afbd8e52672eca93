/*
 * Keeps registrations in a concurrent map keyed by service id, so a second register with the same
 * id replaces the first. Discover filters the map by kind name, and deregister reports whether an
 * entry was removed.
 */
package com.bellavo.ostrich.agent;

import ch.qos.logback.classic.Level;

import com.bellavo.ostrich.core.DeregisterRequest;
import com.bellavo.ostrich.core.DeregisterResponse;
import com.bellavo.ostrich.core.DiscoverRequest;
import com.bellavo.ostrich.core.DiscoverResponse;
import com.bellavo.ostrich.core.RegisterRequest;
import com.bellavo.ostrich.core.RegisterResponse;
import com.bellavo.ostrich.core.RegistryGrpc;
import com.bellavo.ostrich.core.ServiceInfo;

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the ostrich agent, the server that runs on each host and keeps its registry of services.
 * It serves the Registry on 127.0.0.1 from memory, for trying and testing the SDK on one machine.
 */
public class OstrichAgent extends RegistryGrpc.RegistryImplBase {
    private static final Logger LOG = LoggerFactory.getLogger(OstrichAgent.class);

    private final Map<String, ServiceInfo> services = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException, InterruptedException {
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(Level.INFO);
        start(args.length > 0 ? Integer.parseInt(args[0]) : 9099).awaitTermination();
    }

    public static Server start(int port) throws IOException {
        Server server = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", port))
                .addService(new OstrichAgent())
                .build()
                .start();
        LOG.info("Ostrich agent listening on 127.0.0.1:{}", server.getPort());
        return server;
    }

    @Override
    public void register(RegisterRequest request, StreamObserver<RegisterResponse> responseObserver) {
        ServiceInfo serviceInfo = request.getServiceInfo();
        services.put(serviceInfo.getId(), serviceInfo);
        LOG.info("Register {} ({} file descriptors)", serviceInfo.getId(), serviceInfo.getFileDescriptorProtoCount());
        responseObserver.onNext(RegisterResponse.newBuilder().setServiceInfo(serviceInfo).build());
        responseObserver.onCompleted();
    }

    @Override
    public void deregister(DeregisterRequest request, StreamObserver<DeregisterResponse> responseObserver) {
        boolean success = services.remove(request.getServiceId()) != null;
        LOG.info("Deregister {}: {}", request.getServiceId(), success);
        responseObserver.onNext(DeregisterResponse.newBuilder().setSuccess(success).build());
        responseObserver.onCompleted();
    }

    @Override
    public void discover(DiscoverRequest request, StreamObserver<DiscoverResponse> responseObserver) {
        DiscoverResponse response = DiscoverResponse.newBuilder()
                .addAllServiceInfos(services.values().stream()
                        .filter(serviceInfo -> serviceInfo.getKind().getName().equals(request.getServiceName()))
                        .collect(Collectors.toList()))
                .build();
        LOG.info("Discover {}: {} instances", request.getServiceName(), response.getServiceInfosCount());
        responseObserver.onNext(response);
        responseObserver.onCompleted();
    }
}
