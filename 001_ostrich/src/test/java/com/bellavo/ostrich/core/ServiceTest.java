/*
 * Builds a ServiceInfo with every nested message filled, serialises it to bytes and parses it
 * back. It then checks protobuf equality and reads nested and map fields from the parsed copy. It
 * also pins the number of message types in the proto file behind Service and the presence of
 * file_descriptor_proto.
 */
package com.bellavo.ostrich.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import io.grpc.health.v1.HealthCheckResponse;

import org.junit.Test;

public class ServiceTest {

    @Test
    public void serviceInfoRoundTripsThroughBytes() throws Exception {
        ServiceInfo serviceInfo = ServiceInfo.newBuilder()
                .setId("helloworld.Greeter/127.0.0.1:9090")
                .setKind(ServiceKind.newBuilder().setName("helloworld.Greeter"))
                .setInstance(InstanceInfo.newBuilder()
                        .setId("127.0.0.1:9090")
                        .setNode(NodeInfo.newBuilder()
                                .setAddress(AddressInfo.newBuilder().setIpv4("127.0.0.1").setHostname("localhost"))
                                .setDatacenter(DatacenterInfo.newBuilder().setName("dc1"))
                                .setSegment(SegmentInfo.newBuilder().setName("seg1"))
                                .putMeta("rack", "r1"))
                        .setPort(9090)
                        .setAdminPort(9091))
                .setStatus(HealthCheckResponse.ServingStatus.SERVING)
                .putMeta("version", "1")
                .addTags("canary")
                .build();

        // Generated messages compare by field values, so the equality check below covers every
        // field set above.
        ServiceInfo parsed = ServiceInfo.parseFrom(serviceInfo.toByteArray());

        assertEquals(serviceInfo, parsed);
        assertEquals("127.0.0.1", parsed.getInstance().getNode().getAddress().getIpv4());
        assertEquals("1", parsed.getMetaOrThrow("version"));
        assertEquals("r1", parsed.getInstance().getNode().getMetaOrThrow("rack"));
        // Fails when a message type is added to or removed from that proto file, not only when
        // data changes.
        assertEquals(7, Service.getDescriptor().getMessageTypes().size());
        assertNotNull(Service.getDescriptor().findMessageTypeByName("ServiceInfo").findFieldByName("file_descriptor_proto"));
    }
}
