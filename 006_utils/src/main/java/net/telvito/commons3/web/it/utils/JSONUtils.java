package net.telvito.commons3.web.it.utils;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static net.telvito.commons3.core.tests.CoreTestUtils.invoke;
import static org.apache.commons.lang3.StringUtils.capitalize;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.telvito.commons3.databeans.DataBeans;

import org.apache.commons.lang3.ClassUtils;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Turns the JSON bodies of responses into data beans.
 */
public abstract class JSONUtils {

	/**
	 * Parses the JSON into the type: a data bean whose properties are set through its setXxx
	 * methods (addToXxx for an array), each value converted to the parameter's type. A null value
	 * leaves the property unset.
	 */
	public static <T> T parseJSON(final String json, final Class<T> type) throws ParseException {

		checkNotNull(json, "json");
		checkNotNull(type, "type");

		return type.cast(convert(type, new JSONParser().parse(json)));
	}

	/**
	 * Converts a parsed JSON value to the type: String, int, long, boolean and their boxes, an
	 * enum constant by name, a data bean, or an array of these.
	 */
	private static Object convert(final Class<?> type, final Object value) {

		// The value must be a JSON list, else ClassCastException. Items are converted one by one,
		// so arrays of beans or enums work.
		if (type.isArray()) {

			final List<?> items = (List<?>) value;

			final Object array = Array.newInstance(type.getComponentType(), items.size());

			for (int i = 0; i < items.size(); ++i) {

				Array.set(array, i, convert(type.getComponentType(), items.get(i)));
			}

			return array;

		} else if (type.isInterface()) {

			// Every interface is taken for a data bean, and the value must be a JSON object.
			return toDataBean(type, (Map<?, ?>) value);

		} else if (type.isEnum()) {

			for (final Object enumConstant : type.getEnumConstants()) {
				// Names match exactly, with case; no match throws below.
				if (((Enum<?>) enumConstant).name().contentEquals(value.toString())) {
					return enumConstant;
				}
			}

			throw new IllegalArgumentException("value: " + value + ", for enum class: " + type.getName());

		} else if (int.class.equals(type) || Integer.class.equals(type)) {

			// json-simple gives whole numbers as Long, and intValue keeps the low 32 bits:
			// 4294967297 becomes 1.
			return ((Number) value).intValue();

		} else if (long.class.equals(type) || Long.class.equals(type)) {

			return ((Number) value).longValue();
		}

		// Other types, such as String and boolean, are cast as parsed, so a JSON string given for
		// a boolean throws ClassCastException.
		return ClassUtils.primitiveToWrapper(type).cast(value);
	}

	private static Object toDataBean(final Class<?> type, final Map<?, ?> json) {

		final Object dataBean = DataBeans.instantiate(type);

		for (final Map.Entry<?, ?> entry : json.entrySet()) {

			// A null value never reaches a setter, so the property keeps its unset default.
			if (entry.getValue() == null) {
				continue;
			}

			// For example, key "tags" gives setTags and then addToTags.
			final String suffix = capitalize(entry.getKey().toString());

			// When both exist, the setter wins over addTo.
			final Method setter = extractOneArgMethod(type, "set" + suffix);

			if (setter != null) {

				invoke(setter, dataBean, convert(setter.getParameterTypes()[0], entry.getValue()));

				continue;
			}

			final Method addToer = extractOneArgMethod(type, "addTo" + suffix);

			// A key with neither method is refused, for example "nickname" for UserBean.
			checkArgument(addToer != null, //
					"No setter for property: %s, in: %s", entry.getKey(), type.getName());

			// An addTo property needs a JSON list, and each item is converted to the parameter
			// type.
			for (final Object item : (List<?>) entry.getValue()) {

				invoke(addToer, dataBean, convert(addToer.getParameterTypes()[0], item));
			}
		}

		return dataBean;
	}

	@Nullable
	private static Method extractOneArgMethod(final Class<?> type, final String methodName) {

		// getMethods includes inherited interface methods. The first one-argument method with the
		// name is taken, so overloads make the choice unspecified.
		for (final Method method : type.getMethods()) {
			if (method.getParameterCount() == 1 && methodName.contentEquals(method.getName())) {
				return method;
			}
		}

		return null;
	}
}
