package com.bellavo.ostrich.sdk.client;

import com.bellavo.ostrich.core.DiscoverRequest;
import com.bellavo.ostrich.core.DiscoverResponse;
import com.bellavo.ostrich.core.InstanceInfo;
import com.bellavo.ostrich.core.RegistryGrpc;

import io.grpc.EquivalentAddressGroup;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.NameResolver;
import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Creates client channels whose addresses the ostrich agent's Registry.Discover gives.
 */
public class ManagedChannelFactory {
    /**
     * URI scheme that routes a target to AgentNameResolverFactory; create and the factory must use
     * the same value.
     */
    private static final String SCHEME = "ostrich";

    private final String agentAddress;

    private final int agentPort;

    public ManagedChannelFactory(String agentAddress, int agentPort) {
        this.agentAddress = agentAddress;
        this.agentPort = agentPort;
    }

    public ManagedChannel create(String serviceName) {
        return ManagedChannelBuilder.forTarget(SCHEME + ":///" + serviceName)
                .nameResolverFactory(new AgentNameResolverFactory())
                .usePlaintext()
                .build();
    }

    public void releaseChannel(String serviceName, ManagedChannel channel) {
        // Starts an orderly shutdown, in which calls already running may finish and new calls are
        // refused.
        channel.shutdown();
    }

    private class AgentNameResolverFactory extends NameResolver.Factory {
        @Override
        public NameResolver newNameResolver(URI targetUri, NameResolver.Args args) {
            // Null tells gRPC this factory cannot resolve the URI; substring(1) drops the leading
            // slash, so "/greeter" becomes "greeter".
            return SCHEME.equals(targetUri.getScheme()) ? new AgentNameResolver(targetUri.getPath().substring(1)) : null;
        }

        @Override
        public String getDefaultScheme() {
            return SCHEME;
        }
    }

    /**
     * Asks the agent for the service's instances when the channel connects and on each refresh.
     */
    private class AgentNameResolver extends NameResolver {
        private final String serviceName;
        /**
         * Set by start before the first resolve; both discovery callbacks report to it.
         */
        private Listener2 listener;

        AgentNameResolver(String serviceName) {
            this.serviceName = serviceName;
        }

        @Override
        public String getServiceAuthority() {
            // gRPC uses this as the call authority, so calls carry the bare service name.
            return serviceName;
        }

        @Override
        public void start(Listener2 listener) {
            this.listener = listener;
            resolve();
        }

        @Override
        public void refresh() {
            resolve();
        }

        @Override
        public void shutdown() {
        }

        private void resolve() {
            // Each resolve builds a new agent channel and makes one asynchronous Discover call
            // with a 3-second deadline, so the listener hears the result later, from the stub's
            // callback and not from this method.
            ManagedChannel agentChannel = ManagedChannelBuilder.forAddress(agentAddress, agentPort)
                    .usePlaintext()
                    .build();
            RegistryGrpc.newStub(agentChannel).withDeadlineAfter(3, TimeUnit.SECONDS).discover(
                    DiscoverRequest.newBuilder().setServiceName(serviceName).build(),
                    new StreamObserver<DiscoverResponse>() {
                        @Override
                        public void onNext(DiscoverResponse response) {
                            List<EquivalentAddressGroup> addresses = response.getServiceInfosList().stream()
                                    .map(serviceInfo -> {
                                        InstanceInfo instance = serviceInfo.getInstance();
                                        return new EquivalentAddressGroup(new InetSocketAddress(
                                                instance.getNode().getAddress().getIpv4(), instance.getPort()));
                                    })
                                    .collect(Collectors.toList());
                            // An empty list is reported as UNAVAILABLE rather than as a result
                            // with no addresses.
                            if (addresses.isEmpty()) {
                                listener.onError(Status.UNAVAILABLE.withDescription("No instance of " + serviceName));
                            } else {
                                listener.onResult(ResolutionResult.newBuilder().setAddresses(addresses).build());
                            }
                        }

                        @Override
                        public void onError(Throwable t) {
                            // The agent channel is closed here on failure and in onCompleted on
                            // success.
                            agentChannel.shutdown();
                            listener.onError(Status.UNAVAILABLE
                                    .withDescription("Cannot discover " + serviceName).withCause(t));
                        }

                        @Override
                        public void onCompleted() {
                            agentChannel.shutdown();
                        }
                    });
        }
    }
}
