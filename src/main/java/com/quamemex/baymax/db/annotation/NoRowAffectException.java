package com.quamemex.baymax.db.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 影响行数为0异常继续执行，不抛出异常
 */
@Documented
@Target(value= {ElementType.METHOD})
@Retention(value= RetentionPolicy.RUNTIME)
public @interface NoRowAffectException {

}
