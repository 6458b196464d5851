/*
 * Runtime-retained marker annotation for methods with no elements, so reflection can find
 * annotated methods.
 */
package com.syvovio.jedge;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface MgbusApi {
}
