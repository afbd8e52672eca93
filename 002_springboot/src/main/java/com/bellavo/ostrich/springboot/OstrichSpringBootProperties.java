/*
 * Binds settings under the ostrich prefix into three nested groups: server, agent and jaeger. Each
 * group is a final field created with its defaults, so the getters never return null. Spring fills
 * the nested setters through those getters, e.g. ostrich.server.port=8080 calls
 * getServer().setPort(8080).
 */
package com.bellavo.ostrich.springboot;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "ostrich")
public class OstrichSpringBootProperties {
    private final OstrichSpringBootServerProperties server = new OstrichSpringBootServerProperties();

    private final OstrichSpringBootAgentProperties agent = new OstrichSpringBootAgentProperties();

    private final OstrichJaegerProperties jaeger = new OstrichJaegerProperties();

    public OstrichSpringBootServerProperties getServer() {
        return server;
    }

    public OstrichSpringBootAgentProperties getAgent() {
        return agent;
    }

    public OstrichJaegerProperties getJaeger() {
        return jaeger;
    }

    public static class OstrichSpringBootServerProperties {
        /**
         * Address to serve on; empty: the host's non-loopback address.
         */
        private String address = "";

        /**
         * Defaults to 9090 unless ostrich.server.port is set.
         */
        private int port = 9090;

        /**
         * Bound from ostrich.server.monitor-port, since relaxed binding maps the dashed form to
         * monitorPort; defaults to 9091.
         */
        private int monitorPort = 9091;

        /**
         * Bound from ostrich.server.disable-registry and false unless set.
         */
        private boolean disableRegistry = false;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public int getMonitorPort() {
            return monitorPort;
        }

        public void setMonitorPort(int monitorPort) {
            this.monitorPort = monitorPort;
        }

        public boolean isDisableRegistry() {
            return disableRegistry;
        }

        public void setDisableRegistry(boolean disableRegistry) {
            this.disableRegistry = disableRegistry;
        }
    }

    public static class OstrichSpringBootAgentProperties {
        private String address = "127.0.0.1";

        private int port = 9099;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }
    }

    /**
     * Group bound from ostrich.jaeger.*, holding only the endpoint string.
     */
    public static class OstrichJaegerProperties {
        private String endpoint = "";

        public String getEndpoint() {
            return endpoint;
        }

        public void setEndpoint(String endpoint) {
            this.endpoint = endpoint;
        }
    }
}
