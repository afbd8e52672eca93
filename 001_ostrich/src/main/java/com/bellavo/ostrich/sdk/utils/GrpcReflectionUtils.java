/*
 * Calls two boolean setters on the builder's runtime class by reflection and passes false to each.
 */
package com.bellavo.ostrich.sdk.utils;

import io.grpc.ServerBuilder;

import java.lang.reflect.Method;

public final class GrpcReflectionUtils {
    private GrpcReflectionUtils() {
    }

    /**
     * Turns off gRPC's census stats and tracing, which ServerBuilder does not expose.
     */
    public static void disableStatsAndTracingModule(ServerBuilder<?> serverBuilder) {
        invokeWithFalse(serverBuilder, "setStatsEnabled");
        invokeWithFalse(serverBuilder, "setTracingEnabled");
    }

    private static void invokeWithFalse(ServerBuilder<?> serverBuilder, String methodName) {
        try {
            // getDeclaredMethod searches only the runtime class itself, not its superclasses, so a
            // builder type lacking these methods ends in IllegalStateException; settings must be
            // applied before build().
            Method method = serverBuilder.getClass().getDeclaredMethod(methodName, boolean.class);
            method.setAccessible(true);
            method.invoke(serverBuilder, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot call " + methodName + " on " + serverBuilder.getClass(), e);
        }
    }
}
