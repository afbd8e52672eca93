/*
 * Starts an AdminHTTPServer on a free loopback port with an admin whose status is a volatile field
 * and whose stop counts down a latch. It then checks that /health follows that field and that
 * /stop reaches the admin. Tracer setup is off, so the global tracer is left alone.
 */
package com.bellavo.ostrich.sdk.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.bellavo.ostrich.sdk.utils.NetUtils;

import org.junit.Test;

public class AdminHTTPServerTest {
    /**
     * Volatile because the server's handler thread reads it after the test thread writes it.
     */
    private volatile boolean statusOK = true;
    private final CountDownLatch stopped = new CountDownLatch(1);

    @Test
    public void healthFollowsTheAdminAndStopReachesIt() throws Exception {
        int port = NetUtils.getAvailablePort(InetAddress.getLoopbackAddress(), 19091);
        AdminHTTPServer adminServer = new AdminHTTPServer("test", "ostrich-test", "127.0.0.1", port,
                new OstrichServerAdmin() {
                    @Override
                    public boolean isStatusOK() {
                        return statusOK;
                    }

                    @Override
                    public void stop() {
                        stopped.countDown();
                    }
                }, "", false);
        try {
            assertEquals(200, status(port, "/health"));
            statusOK = false;
            assertEquals(503, status(port, "/health"));
            assertEquals(200, status(port, "/stop"));
            // The admin's stop runs after the reply is sent, so the test waits on the latch rather
            // than checking at once.
            assertTrue(stopped.await(5, TimeUnit.SECONDS));
        } finally {
            adminServer.stop();
        }
    }

    private static int status(int port, String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }
}
