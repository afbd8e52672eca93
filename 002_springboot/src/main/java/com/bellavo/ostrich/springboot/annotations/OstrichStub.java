package com.bellavo.ostrich.springboot.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Ostrich stub，for grpc client
 */
@Documented
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.SOURCE)
public @interface OstrichStub {

    /**
     * grpc service timeout.
     */
    @Deprecated
    int timeout() default 3000;
}
