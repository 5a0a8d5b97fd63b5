/*
 * Runtime-kept method marker that SysTimeAspect matches to time calls; its value is not read
 * there.
 */
package com.brameto.common.time;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RecordTime {
    String value() default "";
}
