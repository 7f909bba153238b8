/*
 * Marker annotation with no members, allowed on types, fields, methods and constructors, and shown
 * in generated Javadoc.
 */
package com.norvoro.sodex.gms.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Documented
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface KeepName {

}
