// Stand-in for the XPath binding library, which is not to be had here.
package net.telvito.binding;

import static java.util.Objects.requireNonNull;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.telvito.binding.annotation.XPath;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Binds @XPath-annotated interfaces to DOM nodes.
 */
public abstract class XPathBinder {

	/**
	 * Returns a proxy of the type bound to the node that the type's @XPath selects from the given
	 * one (the given node itself when the type has none). Each getter evaluates its @XPath from
	 * that node: a String, or an array of annotated interfaces, one bound proxy per node.
	 */
	public static <T> T bind(final Node node, final Class<T> type) throws XPathExpressionException {

		requireNonNull(node, "node");
		requireNonNull(type, "type");

		final javax.xml.xpath.XPath xpath = XPathFactory.newInstance().newXPath();

		final XPath typeXPath = type.getAnnotation(XPath.class);

		final Node bound = typeXPath == null //
				? node //
				: (Node) xpath.evaluate(typeXPath.value(), node, XPathConstants.NODE);

		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, //
				(proxy, method, args) -> {

					final XPath methodXPath = method.getAnnotation(XPath.class);

					if (methodXPath == null) {

						throw new UnsupportedOperationException("No @XPath on: " + method);
					}

					final Class<?> returnType = method.getReturnType();

					if (!returnType.isArray()) {

						return xpath.evaluate(methodXPath.value(), bound);
					}

					final NodeList nodes = (NodeList) xpath.evaluate(methodXPath.value(), bound, //
							XPathConstants.NODESET);

					final Object array = Array.newInstance(returnType.getComponentType(), nodes.getLength());

					for (int i = 0; i < nodes.getLength(); ++i) {

						Array.set(array, i, bind(nodes.item(i), returnType.getComponentType()));
					}

					return array;
				}));
	}
}
