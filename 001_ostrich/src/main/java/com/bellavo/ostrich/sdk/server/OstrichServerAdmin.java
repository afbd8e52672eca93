package com.bellavo.ostrich.sdk.server;

public interface OstrichServerAdmin {

    /**
     * check status of server
     */
    boolean isStatusOK();

    /**
     * stop the server
     */
    void stop();
}
