/*
 * Runs the example application against an OstrichAgent on loopback and checks its life cycle
 * through the agent's Registry. The Greeter answers a call, can be discovered with its file
 * descriptor and a working admin port, and is gone once the context closes. Two more tests start
 * the agent a second after the application, and close the application after the agent is down,
 * expecting its admin port to refuse connections.
 */
package com.bellavo.ostrich.example;

import static org.junit.Assert.assertEquals;

import com.bellavo.ostrich.agent.OstrichAgent;
import com.bellavo.ostrich.core.DiscoverRequest;
import com.bellavo.ostrich.core.RegistryGrpc;
import com.bellavo.ostrich.core.ServiceInfo;
import com.bellavo.ostrich.sdk.utils.NetUtils;
import com.google.protobuf.DescriptorProtos;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Server;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

public class ExampleApplicationTest {

    @Test
    public void greeterIsServedRegisteredCalledThroughDiscoveryAndDeregistered() throws Exception {
        // Port 0 gives the agent an ephemeral port, which is passed on to the application as
        // ostrich.agent.port.
        Server agent = OstrichAgent.start(0);
        ManagedChannel agentChannel = ManagedChannelBuilder.forAddress("127.0.0.1", agent.getPort()).usePlaintext().build();
        RegistryGrpc.RegistryBlockingStub registry = RegistryGrpc.newBlockingStub(agentChannel);
        DiscoverRequest discoverGreeter = DiscoverRequest.newBuilder().setServiceName(GreeterGrpc.SERVICE_NAME).build();
        try {
            ConfigurableApplicationContext context = startApplication(agent.getPort());
            try {
                assertEquals("Hello Ada", sayHello(context));

                ServiceInfo greeter = registry.discover(discoverGreeter).getServiceInfos(0);
                // Each file_descriptor_proto entry is Base64 text of a serialised
                // FileDescriptorProto; the first one decodes to hello.proto.
                assertEquals("hello.proto", DescriptorProtos.FileDescriptorProto
                        .parseFrom(Base64.getDecoder().decode(greeter.getFileDescriptorProto(0))).getName());
                HttpURLConnection health = (HttpURLConnection) new URL("http://127.0.0.1:"
                        + greeter.getInstance().getAdminPort() + "/health").openConnection();
                assertEquals(200, health.getResponseCode());
                health.disconnect();
            } finally {
                context.close();
            }
            // Checked after the context closes but while the agent still runs, so zero instances
            // means the application deregistered.
            assertEquals(0, registry.discover(discoverGreeter).getServiceInfosCount());
        } finally {
            agentChannel.shutdownNow();
            agent.shutdownNow();
        }
    }

    @Test
    public void registrationIsRetriedUntilTheAgentAnswers() throws Exception {
        int agentPort = NetUtils.getAvailablePort(InetAddress.getLoopbackAddress(), 19099);
        ConfigurableApplicationContext context = startApplication(agentPort);
        // For this second nothing listens on agentPort; the call below succeeds only if the
        // application reaches the agent after it comes up.
        Thread.sleep(1000);
        Server agent = OstrichAgent.start(agentPort);
        try {
            assertEquals("Hello Ada", sayHello(context));
        } finally {
            context.close();
            agent.shutdownNow();
        }
    }

    @Test(expected = ConnectException.class)
    public void closingStopsTheAdminServerWhenTheAgentIsGone() throws Exception {
        Server agent = OstrichAgent.start(0);
        int adminPort = NetUtils.getAvailablePort(InetAddress.getLoopbackAddress(), 19091);
        ConfigurableApplicationContext context = startApplication(agent.getPort(),
                "--ostrich.server.monitor-port=" + adminPort);
        assertEquals("Hello Ada", sayHello(context));
        // The agent is fully terminated before close, so the application shuts down with no agent
        // to answer.
        agent.shutdownNow().awaitTermination();
        context.close();
        // A ConnectException here means nothing listens on the admin port any more, which the test
        // expects.
        new Socket("127.0.0.1", adminPort).close();
    }

    private static ConfigurableApplicationContext startApplication(int agentPort, String... settings) {
        // Extra settings follow the defaults as --name=value arguments, read as Spring Boot
        // command-line properties.
        return SpringApplication.run(ExampleApplication.class, Stream.concat(
                Stream.of("--ostrich.server.address=127.0.0.1", "--ostrich.agent.port=" + agentPort),
                Stream.of(settings)).toArray(String[]::new));
    }

    private static String sayHello(ConfigurableApplicationContext context) {
        // Wait-for-ready lets the call wait until the channel is ready instead of failing at once,
        // up to the 15-second deadline.
        return context.getBean(GreeterGrpc.GreeterBlockingStub.class)
                .withWaitForReady()
                .withDeadlineAfter(15, TimeUnit.SECONDS)
                .sayHello(HelloRequest.newBuilder().setName("Ada").build())
                .getMessage();
    }
}
