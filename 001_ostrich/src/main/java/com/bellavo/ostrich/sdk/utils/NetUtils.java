package com.bellavo.ostrich.sdk.utils;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.Collections;

public final class NetUtils {
    private static final int MAX_PORT = 65535;

    private NetUtils() {
    }

    /**
     * A non-loopback IPv4 address of this host, or the loopback address when there is none.
     */
    public static InetAddress getLocalAddress() throws SocketException {
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                continue;
            }
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                if (address instanceof Inet4Address) {
                    return address;
                }
            }
        }
        return InetAddress.getLoopbackAddress();
    }

    /**
     * The given port when it is free on the address, else the next free one.
     */
    public static int getAvailablePort(InetAddress address, int port) {
        for (int candidate = port; candidate <= MAX_PORT; candidate++) {
            try (ServerSocket ignored = new ServerSocket(candidate, 1, address)) {
                return candidate;
            } catch (IOException e) {
                // taken, try the next one
            }
        }
        throw new IllegalStateException("No free port from " + port + " on " + address);
    }
}
