/*
 * Gives a test class the base URL, or "${property}" expression, that its requests go to; runtime
 * retention lets getAnnotation read it.
 */
package net.telvito.commons3.web.it.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RestAssured {

	String value();
}
