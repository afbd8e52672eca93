/*
 * Holds a loopback port open with a ServerSocket on port 0, then checks that getAvailablePort,
 * asked to start at that port, returns a different one.
 */
package com.bellavo.ostrich.sdk.utils;

import static org.junit.Assert.assertNotEquals;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

public class NetUtilsTest {

    @Test
    public void getAvailablePortPassesOverATakenPort() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (ServerSocket taken = new ServerSocket(0, 1, loopback)) {
            assertNotEquals(taken.getLocalPort(), NetUtils.getAvailablePort(loopback, taken.getLocalPort()));
        }
    }
}
