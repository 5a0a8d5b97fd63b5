/*
 * Marks methods with an optional string label, empty by default, kept at runtime so reflection can
 * read it.
 */
package com.brameto.common.record;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RecordLog {
    String value() default "";
}
