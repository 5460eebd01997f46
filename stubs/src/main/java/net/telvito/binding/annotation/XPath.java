// Stand-in for the XPath binding library, which is not to be had here.
package net.telvito.binding.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The XPath expression that binds a type to a node, or a getter to its value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface XPath {

	String value();
}
