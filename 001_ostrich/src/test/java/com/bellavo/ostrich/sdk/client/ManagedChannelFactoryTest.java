/*
 * Serves a stock gRPC health service and a fake Registry from one Netty server on a loopback
 * ephemeral port, and points a ManagedChannelFactory at it. A channel made for a service name is
 * then expected to reach whatever address discover returns for that name. Discover answers with
 * this same server only for the health service name, and with an empty list for any other name.
 */
package com.bellavo.ostrich.sdk.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.bellavo.ostrich.core.AddressInfo;
import com.bellavo.ostrich.core.DiscoverRequest;
import com.bellavo.ostrich.core.DiscoverResponse;
import com.bellavo.ostrich.core.InstanceInfo;
import com.bellavo.ostrich.core.NodeInfo;
import com.bellavo.ostrich.core.RegistryGrpc;
import com.bellavo.ostrich.core.ServiceInfo;

import io.grpc.ManagedChannel;
import io.grpc.Server;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.health.v1.HealthCheckRequest;
import io.grpc.health.v1.HealthCheckResponse;
import io.grpc.health.v1.HealthGrpc;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.services.HealthStatusManager;
import io.grpc.stub.StreamObserver;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ManagedChannelFactoryTest {
    private Server server;
    private ManagedChannelFactory factory;

    @Before
    public void startRegistryAndHealth() throws Exception {
        // A fresh HealthStatusManager reports SERVING for the empty service name, which is what
        // the default HealthCheckRequest asks about.
        server = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", 0))
                .addService(new HealthStatusManager().getHealthService())
                .addService(new RegistryGrpc.RegistryImplBase() {
                    @Override
                    public void discover(DiscoverRequest request, StreamObserver<DiscoverResponse> responseObserver) {
                        DiscoverResponse.Builder response = DiscoverResponse.newBuilder();
                        if (request.getServiceName().equals(HealthGrpc.SERVICE_NAME)) {
                            response.addServiceInfos(ServiceInfo.newBuilder().setInstance(InstanceInfo.newBuilder()
                                    .setNode(NodeInfo.newBuilder().setAddress(AddressInfo.newBuilder().setIpv4("127.0.0.1")))
                                    .setPort(server.getPort())));
                        }
                        responseObserver.onNext(response.build());
                        responseObserver.onCompleted();
                    }
                })
                .build().start();
        // The factory gets this server's address, so its discover calls land in the fake Registry
        // above.
        factory = new ManagedChannelFactory("127.0.0.1", server.getPort());
    }

    @After
    public void stop() {
        server.shutdownNow();
    }

    @Test
    public void callReachesTheServiceAtTheDiscoveredAddress() {
        ManagedChannel channel = factory.create(HealthGrpc.SERVICE_NAME);
        try {
            assertEquals(HealthCheckResponse.ServingStatus.SERVING,
                    HealthGrpc.newBlockingStub(channel).check(HealthCheckRequest.getDefaultInstance()).getStatus());
        } finally {
            // The channel is released in finally under the same name it was created for, even when
            // the assertion fails.
            factory.releaseChannel(HealthGrpc.SERVICE_NAME, channel);
        }
    }

    @Test
    public void callToAnUndiscoveredServiceIsUnavailable() {
        ManagedChannel channel = factory.create("unknown.Service");
        try {
            HealthGrpc.newBlockingStub(channel).check(HealthCheckRequest.getDefaultInstance());
            // Reached only if the call succeeds; with no instance discovered, the call is expected
            // to end UNAVAILABLE instead.
            fail();
        } catch (StatusRuntimeException e) {
            assertEquals(Status.Code.UNAVAILABLE, e.getStatus().getCode());
        } finally {
            factory.releaseChannel("unknown.Service", channel);
        }
    }
}
