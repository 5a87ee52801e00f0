/*
 * Runtime method annotation that carries a timeout value for the annotated method.
 */
package com.quamemex.baymax.memcache.client;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface Memcached {

    // Reads as -1 when the annotation gives no timeout.
    int timeout() default -1;
}
