/*
 * Holds the keys that carry caller identity from request metadata into the gRPC Context: four
 * ASCII metadata header keys and four Context keys, paired by name, that
 * OstrichContextServerInterceptor copies between.
 */
package com.bellavo.ostrich.sdk.utils;

import io.grpc.Context;
import io.grpc.Metadata;

public final class Constant {
    public static final Metadata.Key<String> HEADER_USER_ID = Metadata.Key.of("x-user-id", Metadata.ASCII_STRING_MARSHALLER);
    public static final Metadata.Key<String> HEADER_CLIENT_ID = Metadata.Key.of("x-client-id", Metadata.ASCII_STRING_MARSHALLER);
    public static final Metadata.Key<String> HEADER_CLIENT_IP = Metadata.Key.of("x-client-ip", Metadata.ASCII_STRING_MARSHALLER);
    public static final Metadata.Key<String> HEADER_TOKEN = Metadata.Key.of("x-token", Metadata.ASCII_STRING_MARSHALLER);

    /**
     * Context keys match by instance, not by name, so code must read values through these same
     * constants.
     */
    public static final Context.Key<String> CTX_KEY_USER_ID = Context.key("user_id");
    public static final Context.Key<String> CTX_KEY_CLIENT_ID = Context.key("client_id");
    public static final Context.Key<String> CTX_KEY_CLIENT_IP = Context.key("client_ip");
    public static final Context.Key<String> CTX_KEY_TOKEN = Context.key("token");

    private Constant() {
    }
}
