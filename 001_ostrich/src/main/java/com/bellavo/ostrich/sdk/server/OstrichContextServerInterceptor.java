/*
 * Makes the four ostrich request headers readable by service code through Context keys. For each
 * incoming call it derives a Context from the current one that holds the user id, client id,
 * client ip and token headers. Contexts.interceptCall then makes that Context current while the
 * call's listener methods run.
 */
package com.bellavo.ostrich.sdk.server;

import com.bellavo.ostrich.sdk.utils.Constant;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;

/**
 * Copies the caller's user id, client id, client ip and token from the request metadata into the call's Context.
 */
public class OstrichContextServerInterceptor implements ServerInterceptor {

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers,
                                                                 ServerCallHandler<ReqT, RespT> next) {
        // A header missing from the request is stored as null, so reading its key gives null.
        Context context = Context.current().withValues(
                Constant.CTX_KEY_USER_ID, headers.get(Constant.HEADER_USER_ID),
                Constant.CTX_KEY_CLIENT_ID, headers.get(Constant.HEADER_CLIENT_ID),
                Constant.CTX_KEY_CLIENT_IP, headers.get(Constant.HEADER_CLIENT_IP),
                Constant.CTX_KEY_TOKEN, headers.get(Constant.HEADER_TOKEN));
        return Contexts.interceptCall(context, call, headers, next);
    }
}
