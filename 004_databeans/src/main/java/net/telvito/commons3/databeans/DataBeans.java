/*
 * Builds working objects for bean-style interfaces at runtime as dynamic proxies, keeping each
 * instance's property values in maps held by its invocation handler. On the first use of an
 * interface, instantiate builds a descriptor and caches it for that interface. The descriptor
 * scans the getter-like methods of the interface and its superinterfaces, pairs each with set,
 * reset, addTo and sizeOf companions by name suffix, and rejects any public method that fits no
 * pattern. Each proxy's handler dispatches calls by method name and argument count to the
 * descriptor's name-keyed indexes. It stores plain values in one map and addTo-built lists in a
 * second, linked map. equals, hashCode, toString and validate all walk the properties in
 * alphabetical order, and validate recurses into bean elements of array properties.
 */
package net.telvito.commons3.databeans;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.telvito.commons3.types.DateTimeHolder;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * dynamic implementations for bean-like interfaces.
 * <p>
 * This class contains methods for dynamic instantiation of data beans and some
 * support methods.
 * </p>
 * <p>
 * Data beans supported by this class are implemented as dynamic proxies,
 * calling {@link #instantiate(Class)}. Each proxy also implements
 * {@link DataBeans.DataBeanImplementation}.
 * </p>
 * <p>
 * This class accept data beans with the following property patterns:
 * <ul>
 * <li>A <em>getXxx()</em>, <em>isXxx()</em> or <em>hasXxx()</em> method: a
 * getter;</li>
 * <li>Zero to one <em>setXxx()</em> method: a setter (may be undefined);</li>
 * <li>Zero to one <em>resetXxx()</em> method, for arrays: a setter for
 * undefined (may be undefined);</li>
 * <li>Zero to one <em>addToXxx()</em> method: a pseudo-setter for arrays (may
 * be undefined);</li>
 * <li>An additional <em>sizeOfXxx()</em> method that follows the same pattern
 * as <em>addToXxx()</em>.</li>
 * </ul>
 * </p>
 * <p>
 * Call {@link #validate(Object)} to check that all non-nullable properties
 * have been set.
 * </p>
 * <p>
 * Additionnaly, this class provides an implementation of the following methods.
 * <ul>
 * <li>{@link Object#equals(Object)}</li>
 * <li>{@link Object#hashCode()}</li>
 * <li>{@link Object#toString()}</li>
 * <li>Object#getClass() (from superclass)</li>
 * </ul>
 * Because invoking any other methods raises an exception, you should restrict
 * your data bean type to the methods described earlier.
 * </p>
 *
 * @see DataBeanClassDesc
 */
public abstract class DataBeans {

	/**
	 * Descriptor cache keyed by interface and shared by every thread and every proxy; the shown
	 * code only adds entries and never removes them.
	 */
	private static final Map<Class<?>, DataBeanClassDesc> DATABEAN_CLASS_DESCS = Maps.newConcurrentMap();

	/**
	 * Every new instance starts with no values, so a getter of a non-nullable, non-array property
	 * throws until its setter has run. The first call for an interface can fail with
	 * IllegalDataBeanDeclarationException while the descriptor is built.
	 */
	public static <T> T instantiate(final Class<T> clazz) {

		checkNotNull(clazz, "clazz");
		// java.lang.reflect.Proxy can only implement interfaces, so a class argument is rejected
		// here with IllegalArgumentException instead of failing inside Proxy.
		checkArgument(clazz.isInterface(), //
				"clazz should be an interface, but was: %s", clazz.getName());

		// The proxy class is defined in the interface's own loader, so Serializable and
		// DataBeanImplementation must also be visible from that loader.
		final ClassLoader classLoader = clazz.getClassLoader();

		// The descriptor is built before the proxy exists, so a malformed interface fails here and
		// no instance is returned.
		final DataBeanClassDesc classDesc = getDataBeanClassDesc(clazz);

		// A new handler per instance holds that instance's values, while the descriptor passed to
		// it is shared by all proxies of the interface.
		final Object instance = Proxy.newProxyInstance(classLoader,
				new Class<?>[] { clazz, Serializable.class, DataBeanImplementation.class },
				new DataBeanInvocationHandler(classDesc));

		return clazz.cast(instance);
	}

	/**
	 * The first lookup runs outside the lock on a concurrent map; the synchronized block only makes
	 * sure each interface gets a single descriptor.
	 */
	private static DataBeanClassDesc getDataBeanClassDesc(final Class<?> clazz) {

		DataBeanClassDesc cached = DATABEAN_CLASS_DESCS.get(clazz);

		if (cached != null) {
			return cached;
		}

		synchronized (DATABEAN_CLASS_DESCS) {

			// Re-checking under the lock stops two threads that both missed the first lookup from
			// each storing their own descriptor.
			if (!DATABEAN_CLASS_DESCS.containsKey(clazz)) {
				DATABEAN_CLASS_DESCS.put(clazz, //
						new DataBeanClassDesc(clazz));
			}
		}

		// Reading again after the lock returns whichever descriptor was stored first, whether this
		// thread stored it or another thread did.
		return DATABEAN_CLASS_DESCS.get(clazz);
	}

	/**
	 * Tries an exact public match first. Failing that, it returns a public method with that name
	 * and one parameter whose type is a subtype of paramType. For example, with paramType
	 * Object[], a setItems(String[]) is found because Object[] is assignable from String[].
	 * getMethods has no fixed order, so when several candidates fit, which one is returned is not
	 * fixed.
	 */
	@Nullable
	private static Method getMethodOrNull(final Class<?> clazz, final String methodName, final Class<?> paramType) {

		try {

			return clazz.getMethod(methodName, paramType);

		} catch (final NoSuchMethodException e) {

			for (final Method method : clazz.getMethods()) {

				if (methodName.contentEquals(method.getName())) {

					final Class<?>[] paramTypes = method.getParameterTypes();

					if (paramTypes.length == 1) {

						if (paramType.isAssignableFrom(paramTypes[0])) {

							return method;
						}
					}
				}
			}

			return null;
		}
	}

	/**
	 * Only public methods are found, including those inherited from superinterfaces.
	 */
	@Nullable
	private static Method getMethodOrNull(final Class<?> clazz, final String methodName) {

		try {

			return clazz.getMethod(methodName);

		} catch (final NoSuchMethodException e) {

			return null;
		}
	}

	/**
	 * Per-interface metadata: the parsed properties plus name-keyed indexes used by the handler
	 * for dispatch. Only dataBeanClass survives serialization, and readResolve swaps a
	 * deserialized copy for the cached descriptor.
	 */
	private static class DataBeanClassDesc implements Serializable {

		public final Class<?> dataBeanClass;

		/**
		 * Kept as an inner class so its constructor can read the enclosing dataBeanClass when
		 * deciding which companions return the proxy itself.
		 */
		private final class PropertyDesc {

			public final String propertyName;

			/**
			 * Taken from the setter's parameter if there is one, otherwise the array type of the
			 * addTo parameter, otherwise the getter's return type.
			 */
			public final Class<?> type;
			public final boolean isArray;
			public final boolean isNullable;

			public final Method getter;

			@Nullable
			public final Method setXxxMethod;
			/**
			 * True when the setter's declared return type is a supertype of the bean interface.
			 * For example, a setter returning the interface itself or Object gets the proxy back,
			 * while a void setter does not.
			 */
			public final boolean isSetterSelf;
			public final boolean hasSetterNullableArg;

			@Nullable
			public final Method resetXxxMethod;
			public final boolean isResetterSelf;

			@Nullable
			public final Method addToXxxMethod;
			public final boolean isAddToerSelf;
			public final boolean hasAddToerNullableArg;

			@Nullable
			public final Method sizeOfXxxMethod;

			PropertyDesc(final String propertyName, //
					final Class<?> type, //
					final Method getter, //
					@Nullable final Method setXxxMethod, //
					@Nullable final Method resetXxxMethod, //
					@Nullable final Method addToXxxMethod, //
					@Nullable final Method sizeOfXxxMethod) {

				this.propertyName = checkNotNull(propertyName, //
						"propertyName");

				this.type = checkNotNull(type, //
						"type");

				this.getter = checkNotNull(getter, //
						"getter");

				this.isArray = type.isArray();

				this.isNullable = getter.isAnnotationPresent(Nullable.class);

				this.setXxxMethod = setXxxMethod;
				this.resetXxxMethod = resetXxxMethod;
				this.addToXxxMethod = addToXxxMethod;
				this.sizeOfXxxMethod = sizeOfXxxMethod;

				if (setXxxMethod == null) {

					isSetterSelf = false;
					hasSetterNullableArg = false;

				} else {

					isSetterSelf = setXxxMethod.getReturnType().isAssignableFrom(dataBeanClass);
					// Index 0 is valid because both lookups that produce this method ask for
					// exactly one parameter.
					hasSetterNullableArg = hasParameterAnnotation(setXxxMethod, 0, Nullable.class);
				}

				if (resetXxxMethod == null) {

					isResetterSelf = false;

				} else {

					isResetterSelf = resetXxxMethod.getReturnType().isAssignableFrom(dataBeanClass);
				}

				if (addToXxxMethod == null) {

					isAddToerSelf = false;
					hasAddToerNullableArg = false;

				} else {

					isAddToerSelf = addToXxxMethod.getReturnType().isAssignableFrom(dataBeanClass);
					hasAddToerNullableArg = hasParameterAnnotation(addToXxxMethod, 0, //
							Nullable.class);
				}
			}

			/**
			 * Separates list-backed array properties, filled through addTo, from plain array
			 * properties; the handler stores and compares these two kinds differently.
			 */
			public boolean hasAddToer() {

				return addToXxxMethod != null;
			}
		}

		/**
		 * Filled in TreeMap key order, which is alphabetical by property name; this order drives
		 * the output of equals, hashCode, toString and validate.
		 */
		private final transient List<PropertyDesc> properties = new ArrayList<PropertyDesc>();

		/**
		 * This and the following indexes are keyed by method name only, so dispatch ignores
		 * parameter types.
		 */
		private final transient Map<String, PropertyDesc> getters = Maps.newHashMap();

		private final transient Map<String, PropertyDesc> setters = Maps.newHashMap();

		private final transient Map<String, PropertyDesc> resetters = Maps.newHashMap();

		private final transient Map<String, PropertyDesc> addToers = Maps.newHashMap();

		private final transient Map<String, PropertyDesc> sizeOfers = Maps.newHashMap();

		/**
		 * Parses all properties, fills the indexes, then checks every public method. The order
		 * matters because assertParsed searches the filled properties list.
		 */
		DataBeanClassDesc(final Class<?> dataBeanClass) {

			this.dataBeanClass = checkNotNull(dataBeanClass, //
					"dataBeanClass");

			// A TreeMap sorts entries by property name, which keeps the property order and the
			// toString output stable.
			final Map<String, PropertyDesc> propertyMap = new TreeMap<String, PropertyDesc>();

			parseMethods(dataBeanClass, dataBeanClass, propertyMap);

			for (final String propertyName : propertyMap.keySet()) {

				final PropertyDesc p = propertyMap.get(propertyName);

				properties.add(p);

				getters.put(p.getter.getName(), p);

				if (p.setXxxMethod != null) {

					setters.put(p.setXxxMethod.getName(), p);
				}

				if (p.resetXxxMethod != null) {

					resetters.put(p.resetXxxMethod.getName(), p);
				}

				if (p.addToXxxMethod != null) {

					addToers.put(p.addToXxxMethod.getName(), p);
				}

				if (p.sizeOfXxxMethod != null) {

					sizeOfers.put(p.sizeOfXxxMethod.getName(), p);
				}
			}

			// getMethods includes public methods inherited from superinterfaces, so inherited
			// declarations are checked as well.
			for (final Method method : dataBeanClass.getMethods()) {

				assertDataBeanCompatible(method);
			}
		}

		/**
		 * Walks the declared methods of clazz first, then recurses depth-first into its
		 * superinterfaces; companions are always looked up on dataBeanClass. A property seen first
		 * is kept unless a later getter's return type is not a supertype of the recorded type, in
		 * which case the later getter replaces it.
		 */
		private void parseMethods(final Class<?> dataBeanClass, //
				final Class<?> clazz, final Map<String, PropertyDesc> propertyMap) {

			checkNotNull(dataBeanClass, "dataBeanClass");
			checkNotNull(clazz, "clazz");

			for (final Method method : clazz.getDeclaredMethods()) {

				final String methodName = method.getName();
				final Class<?> returnType = method.getReturnType();

				final Class<?>[] paramTypes = method.getParameterTypes();

				final boolean noArg = paramTypes.length == 0;

				if (noArg && returnType != null) {

					final String suffix;

					// Prefixes are matched with plain startsWith, so any no-argument method whose
					// name begins with get, is or has is treated as a getter.
					if (methodName.startsWith("get")) {

						suffix = methodName.substring(3);

					} else if (methodName.startsWith("is")) {

						suffix = methodName.substring(2);

					} else if (methodName.startsWith("has")) {

						suffix = methodName.substring(3);

					} else {

						continue;
					}

					// A bare get(), is() or has() leaves no suffix and is rejected with
					// NotImplementedException.
					if (suffix.isEmpty()) {

						throw new NotImplementedException("suffix: " + suffix);
					}

					// For getFirstName the suffix is FirstName and the property is firstName;
					// companion names reuse the suffix unchanged, as in setFirstName.
					final String propertyName = StringUtils.uncapitalize(suffix);

					final PropertyDesc oldDesc = propertyMap.get(propertyName);

					// Example: when a sub-interface declares String getName() and its parent
					// declares Object getName(), the parent's getter is skipped because Object is
					// assignable from String.
					if (oldDesc != null) {

						if (returnType.isAssignableFrom(oldDesc.type)) {

							continue;
						}
					}

					final Method setXxxMethod = getMethodOrNull(dataBeanClass, //
							"set" + suffix, returnType);

					final Method resetXxxMethod;
					final Method addToXxxMethod;
					final Method sizeOfXxxMethod;

					// reset, addTo and sizeOf companions are only searched for array-typed
					// getters; non-array properties have none.
					if (returnType.isArray()) {

						resetXxxMethod = getMethodOrNull(dataBeanClass, //
								"reset" + suffix);
						// The addTo parameter must match the component type, or be a subtype of
						// it; for String[] getTags() that is addToTags(String).
						addToXxxMethod = getMethodOrNull(dataBeanClass, //
								"addTo" + suffix, returnType.getComponentType());
						sizeOfXxxMethod = getMethodOrNull(dataBeanClass, //
								"sizeOf" + suffix);

					} else {

						resetXxxMethod = null;
						addToXxxMethod = null;
						sizeOfXxxMethod = null;
					}

					final Class<?> type;

					if (setXxxMethod != null) {

						type = setXxxMethod.getParameterTypes()[0];

					} else if (addToXxxMethod != null) {

						// Builds an empty array only to obtain its class, turning for example
						// String.class into String[].class.
						type = Array.newInstance(addToXxxMethod.getParameterTypes()[0], 0).getClass();

					} else {

						type = method.getReturnType();
					}

					final PropertyDesc propertyDesc = new PropertyDesc(propertyName, //
							type, method, setXxxMethod, resetXxxMethod, addToXxxMethod, sizeOfXxxMethod);

					propertyMap.put(propertyName, propertyDesc);
				}
			}

			// Superinterfaces are visited after the current interface's own methods, so getters
			// declared closer to the bean interface are seen first.
			for (final Class<?> i : clazz.getInterfaces()) {

				parseMethods(dataBeanClass, i, propertyMap);
			}
		}

		/**
		 * A deserialized descriptor, whose transient members are not restored, gives way to the one
		 * cached for its interface.
		 */
		private Object readResolve() {

			return getDataBeanClassDesc(dataBeanClass);
		}

		public Iterable<PropertyDesc> getProperties() {

			return properties;
		}

		/**
		 * The handler always calls an is method before the matching get method, so on that path
		 * the get lookup never returns null.
		 */
		public boolean isGetter(final String methodName) {

			return getters.containsKey(methodName);
		}

		@Nullable
		public PropertyDesc getGetter(final String methodName) {

			return getters.get(methodName);
		}

		public boolean isSetter(final String methodName) {

			return setters.containsKey(methodName);
		}

		@Nullable
		public PropertyDesc getSetter(final String methodName) {

			return setters.get(methodName);
		}

		public boolean isResetter(final String methodName) {

			return resetters.containsKey(methodName);
		}

		@Nullable
		public PropertyDesc getResetter(final String methodName) {

			return resetters.get(methodName);
		}

		public boolean isAddToer(final String methodName) {

			return addToers.containsKey(methodName);
		}

		@Nullable
		public PropertyDesc getAddToer(final String methodName) {

			return addToers.get(methodName);
		}

		public boolean isSizeOfer(final String methodName) {

			return sizeOfers.containsKey(methodName);
		}

		@Nullable
		public PropertyDesc getSizeOfer(final String methodName) {

			return sizeOfers.get(methodName);
		}

		/**
		 * Every public method must be equals, hashCode, toString or getClass with the right arity,
		 * or must match a naming pattern that some parsed property accepts. The checks are loose:
		 * a getter passes when any property's type is a subtype of its return type.
		 */
		private void assertDataBeanCompatible(final Method method) {

			final String methodName = method.getName();

			final Class<?>[] paramTypes = method.getParameterTypes();
			final boolean noArg = paramTypes.length == 0;
			final boolean oneArg = paramTypes.length == 1;

			// && binds tighter than ||, so each name is paired only with its own arity.
			if ("equals".contentEquals(methodName) && oneArg || //
					"hashCode".contentEquals(methodName) && noArg || //
					"toString".contentEquals(methodName) && noArg || //
					"getClass".contentEquals(methodName) && noArg) {

				return;
			}

			if ((methodName.startsWith("get") || //
					methodName.startsWith("is") || //
					methodName.startsWith("has")) && noArg) {

				assertParsed(method, //
						p -> method.equals(p.getter) || //
								p.getter != null && //
										method.getReturnType().isAssignableFrom(p.type));

			} else if (methodName.startsWith("set") && oneArg) {

				assertParsed(method, //
						p -> method.equals(p.setXxxMethod) || //
								p.setXxxMethod != null && //
										methodName.contentEquals(p.setXxxMethod.getName()) && //
										method.getReturnType().isAssignableFrom(p.setXxxMethod.getReturnType()) && //
										method.getParameterTypes()[0].isAssignableFrom(p.setXxxMethod.getParameterTypes()[0]));

			} else if (methodName.startsWith("addTo") && oneArg) {

				assertParsed(method, //
						p -> method.equals(p.addToXxxMethod) || //
								p.addToXxxMethod != null && //
										method.getReturnType().isAssignableFrom(p.addToXxxMethod.getReturnType()));

			} else if (methodName.startsWith("reset") && noArg) {

				assertParsed(method, //
						p -> method.equals(p.resetXxxMethod) || //
								p.resetXxxMethod != null && //
										method.getReturnType().isAssignableFrom(p.resetXxxMethod.getReturnType()));

			} else if (methodName.startsWith("sizeOf") && noArg) {

				// sizeOf methods pass only when they are the exact method recorded for some
				// property.
				assertParsed(method, //
						p -> method.equals(p.sizeOfXxxMethod));

			} else {

				// Reached by names that fit no pattern and by known prefixes with the wrong arity,
				// such as a setter with two parameters.
				final String message = "Unrecognized method naming pattern: " //
						+ dataBeanClass.getName() + "." + methodName + "()";

				System.err.println(message);

				throw new IllegalDataBeanDeclarationException(message);
			}
		}

		/**
		 * Scans all properties linearly and throws IllegalDataBeanDeclarationException when none
		 * satisfies the predicate.
		 */
		private void assertParsed(final Method method, //
				final Predicate<PropertyDesc> predicate) {

			if (properties.stream().anyMatch(predicate)) {

				return;
			}

			final String message = //
					"Unrecognized accessor: " + dataBeanClass.getName() + "." + method.getName() + "()" //
							+ ". It seems a corresponding getter could not be found.";

			System.err.println(message);

			throw new IllegalDataBeanDeclarationException(message);
		}
	}

	/**
	 * Extra interface implemented by every proxy. Its invocationHandler() call returns the handler
	 * itself, which lets equals and validate reach another proxy's stored values.
	 */
	public interface DataBeanImplementation {

		DataBeanInvocationHandler invocationHandler();
	}

	/**
	 * paramIndex must be below the method's parameter count, otherwise the array lookup throws;
	 * callers in this class pass 0 for one-parameter methods.
	 */
	static boolean hasParameterAnnotation(final Method method, final int paramIndex, //
			final Class<?> annotationClass) {

		checkNotNull(method, "method");
		checkNotNull(annotationClass, "annotationClass");

		for (final Annotation annotation : //
		method.getParameterAnnotations()[paramIndex]) {

			if (annotationClass.isInstance(annotation)) {

				return true;
			}
		}

		return false;
	}

	/**
	 * invocation handler for {@link InvocationHandler dynamic proxy}.
	 */
	public static final class DataBeanInvocationHandler implements InvocationHandler, Serializable {

		/**
		 * The same descriptor is shared by all proxies of one interface.
		 */
		private final DataBeanClassDesc desc;

		/**
		 * Absent or null means unset. For list-backed arrays the value is the same List object
		 * that valueLists holds, so adding to that list updates both maps.
		 */
		private final Map<String, Object> propertyValues = Maps.newHashMap();

		/**
		 * Holds lists only for list-backed array properties; entries are created by getValueList
		 * and removed by the setter, the resetter or a null set.
		 */
		private final Map<String, List<Object>> valueLists = Maps.newHashMap();

		public DataBeanInvocationHandler(final DataBeanClassDesc desc) {

			this.desc = checkNotNull(desc, "desc");
		}

		/**
		 * The handler's own method and the Object methods are checked before property lookups; any
		 * unmatched call throws NotImplementedException. getClass never reaches this method,
		 * because Proxy forwards only equals, hashCode and toString from Object.
		 */
		@Override
		public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {

			final String methodName = method.getName();

			// Proxy passes null instead of an empty array for no-argument calls, so both cases
			// count as no arguments.
			final boolean noArg = args == null || args.length == 0;
			final boolean oneArg = args != null && args.length == 1;

			if (noArg && "invocationHandler".contentEquals(methodName)) {

				return this;

			} else if (oneArg && "equals".contentEquals(methodName)) {

				return implementEquals(args[0]);

			} else if (noArg && "hashCode".contentEquals(methodName)) {

				return implementHashCode();

			} else if (noArg && "toString".contentEquals(methodName)) {

				return implementToString();

			} else if (noArg && desc.isGetter(methodName)) {

				return implementGetter(desc.getGetter(methodName));

			} else if (oneArg && desc.isSetter(methodName)) {

				return implementSetter(proxy, desc.getSetter(methodName), args[0]);

			} else if (noArg && desc.isResetter(methodName)) {

				return implementResetter(proxy, desc.getResetter(methodName));

			} else if (oneArg && desc.isAddToer(methodName)) {

				return implementAddToer(proxy, desc.getAddToer(methodName), args[0]);

			} else if (noArg && desc.isSizeOfer(methodName)) {

				return implementSizeOfer(desc.getSizeOfer(methodName));

			} else {

				throw new NotImplementedException("methodName: " + methodName + ", in: " //
						+ desc.dataBeanClass.getName());
			}
		}

		/**
		 * Compares only the properties of this side's descriptor, reading the other side's raw
		 * stored values. Two unset values are equal. Plain arrays are compared element by element,
		 * while list-backed arrays and all other values use equals.
		 */
		private boolean implementEquals(final Object arg) {

			if (arg == null) {

				return false;
			}

			// The argument must implement this bean interface and be one of these proxies; a proxy
			// of a sub-interface passes, and only the properties known here are compared.
			if (!(desc.dataBeanClass.isInstance(arg))) {

				return false;
			}

			if (!(DataBeanImplementation.class.isInstance(arg))) {

				return false;
			}

			final DataBeanImplementation dataBean2 = DataBeanImplementation.class.cast(arg);

			final DataBeanInvocationHandler handler2 = dataBean2.invocationHandler();

			for (final DataBeanClassDesc.PropertyDesc p : desc.getProperties()) {

				final Object propertyValue = propertyValues.get(p.propertyName);
				final Object propertyValue2 = handler2.propertyValues.get(p.propertyName);

				if (propertyValue == null) {

					if (propertyValue2 == null) {

						continue;
					}

					return false;
				}

				if (propertyValue2 == null) {

					return false;
				}

				if (p.isArray && !p.hasAddToer()) {
					
					// Array.get boxes primitive elements, so two int arrays {1, 2} compare as
					// equal.
					final int total = Array.getLength(propertyValue);
					final int total2 = Array.getLength(propertyValue2);
					
					if (total != total2) {
						
						return false;
					}
					
					for (int i = 0; i < total; ++i) {
						
						final Object item = Array.get(propertyValue, i);
						final Object item2 = Array.get(propertyValue2, i);
						
						// Two null elements at the same index count as equal; one null element
						// makes the beans unequal.
						if (item != null || item2 != null) {
							
							if (item == null || item2 == null) {
								
								return false;
							}
							
							if (!item.equals(item2)) {
								
								return false;
							}
						}
					}
					
				} else if (!propertyValue.equals(propertyValue2)) {
					
					return false;
				}
			}

			return true;
		}

		/**
		 * Sums the hash codes of set, non-array values and skips every array. For example, name
		 * "a" (97) plus count 3 (3) gives 100. Equal beans have equal non-array values, so they
		 * also get equal sums.
		 */
		private int implementHashCode() {

			int hashCode = 0;

			for (final DataBeanClassDesc.PropertyDesc p : desc.getProperties()) {

				final Object propertyValue = propertyValues.get(p.propertyName);

				if (propertyValue == null || p.isArray) {

					continue;
				}

				hashCode += propertyValue.hashCode();
			}

			return hashCode;
		}

		/**
		 * Renders {name: value, ...} in property-name order, for example {count: 3, name: "a"}. An
		 * unset value prints null if nullable, [] if it is an array, and undefined otherwise.
		 */
		private String implementToString() {

			final StringBuilder sb = new StringBuilder() //
					.append('{');

			boolean start = true;
			for (final DataBeanClassDesc.PropertyDesc p : desc.getProperties()) {

				if (start) {

					start = false;

				} else {

					sb.append(", ");
				}

				sb.append(p.propertyName);

				sb.append(": ");

				final Object propertyValue = propertyValues.get(p.propertyName);

				if (propertyValue == null) {

					if (p.isNullable) {

						// Appending a null String to a StringBuilder writes the text null.
						sb.append((String) null);

					} else if (p.isArray) {

						sb.append("[]");

					} else {

						sb.append("undefined");
					}
					continue;
				}

				// The first branch whose declared type or runtime class matches wins. Types this
				// chain does not list, such as Float or Character, reach the
				// NotImplementedException at the end.
				if (boolean.class.equals(p.type) || //
						Boolean.class.equals(p.type) || //
						propertyValue instanceof Boolean) {

					sb.append(propertyValue);

				} else if (int.class.equals(p.type) || //
						Integer.class.equals(p.type) || //
						propertyValue instanceof Integer) {

					sb.append(propertyValue);

				} else if (short.class.equals(p.type) || //
						Short.class.equals(p.type) || //
						propertyValue instanceof Short) {

					sb.append(propertyValue);

				} else if (long.class.equals(p.type) || //
						Long.class.equals(p.type) || //
						propertyValue instanceof Long) {

					sb.append(propertyValue);

				} else if (double.class.equals(p.type) || //
						Double.class.equals(p.type) || //
						propertyValue instanceof Double) {

					sb.append(propertyValue);

				} else if (String.class.equals(p.type) || //
						propertyValue instanceof String) {

					// Strings are escaped and quoted, DateTime values are quoted without escaping,
					// and DateTimeHolder values, enums and nested beans are written bare.
					sb.append('"');
					sb.append(escape(propertyValue.toString()));
					sb.append('"');

				} else if (DateTime.class.equals(p.type) || //
						propertyValue instanceof DateTime) {

					sb.append('"');
					sb.append(propertyValue.toString());
					sb.append('"');

				} else if (DateTimeHolder.class.equals(p.type) || //
						propertyValue instanceof DateTimeHolder) {

					sb.append(propertyValue.toString());

				} else if (p.type.isEnum() || //
						propertyValue.getClass().isEnum()) {

					sb.append(propertyValue.toString());

				} else if (p.type.isInterface() && DataBeanImplementation.class.isInstance(propertyValue)) {

					sb.append(propertyValue.toString());

				} else if (p.isArray && p.hasAddToer()) {

					sb.append('[');

					@SuppressWarnings("unchecked")
					final List<Object> list = List.class.cast(propertyValue);

					int count = 0;
					boolean listStart = true;
					for (final Object item : list) {

						if (count >= 10) {

							sb.append("… (" + list.size() + " total)");
							break;
						}

						listStart = dumpArrayItem(sb, listStart, item);

						++count;
					}

					sb.append(']');

				} else if (p.isArray) {

					sb.append('[');

					// Array.getLength and Array.get work for primitive arrays as well, boxing each
					// element before it is printed.
					final int total = Array.getLength(propertyValue);

					int count = 0;
					boolean arrayStart = true;
					for (int i = 0; i < total; ++i) {

						if (count >= 10) {

							sb.append("… (" + total + " total)");
							break;
						}

						arrayStart = dumpArrayItem(sb, arrayStart, Array.get(propertyValue, i));

						++count;
					}

					sb.append(']');

				} else {

					throw new NotImplementedException("type: " + p.type.getName() + " (" + propertyValue + "): " //
							+ propertyValue.getClass().getName());
				}
			}

			return sb.append('}')
					.toString();
		}

		/**
		 * Returns the updated start flag, which the caller must feed back so a separator is
		 * written before every item after the first. Null items, and item types other than bean,
		 * enum, Byte, String or Integer, throw NotImplementedException.
		 */
		private static boolean dumpArrayItem(final StringBuilder sb, boolean start, @Nullable final Object item) {

			if (!start) {

				sb.append(", ");

			} else {

				start = false;
			}

			if (item == null) {

				throw new NotImplementedException("item: " + item);

			} else if (item instanceof DataBeanImplementation) {

				sb.append(item.toString());

			} else if (item.getClass().isEnum()) {

				sb.append(item.toString());

			} else if (item instanceof Byte) {

				sb.append(item.toString());

			} else if (item instanceof String) {

				sb.append('"')
						.append(escape(item.toString()))
						.append('"');

			} else if (item instanceof Integer) {

				sb.append(item);

			} else {

				throw new NotImplementedException(
						"item.class: " + item.getClass().getName() + " (" + item + ")");
			}

			return start;
		}

		/**
		 * For an unset property it returns a fresh empty array for a non-nullable array, null for
		 * a nullable property, and throws IllegalStateException otherwise. A list-backed value is
		 * copied into a new array on each call. Any other value is returned as stored, so a plain
		 * array is shared with the bean.
		 */
		private Object implementGetter(final DataBeanClassDesc.PropertyDesc p) {

			checkNotNull(p, "propertyDesc");

			final Object propertyValue = propertyValues.get(p.propertyName);

			if (propertyValue == null) {

				if (p.isArray && !p.isNullable) {

					return Array.newInstance(p.type.getComponentType(), 0);

				} else if (p.isNullable) {

					return null;

				} else {

					throw propertyShouldHaveBeenSetException(p.propertyName);
				}
			}

			if (p.isArray && p.hasAddToer()) {

				@SuppressWarnings("unchecked")
				final List<Object> list = List.class.cast(propertyValue);

				final int size = list.size();

				// The component type comes from the descriptor's type, so for String[] getTags()
				// the copy is a String[] rather than an Object[].
				final Object array = Array.newInstance(p.type.getComponentType(), size);

				int i = 0;
				for (final Object item : list) {

					if (i >= size) {

						break;
					}

					Array.set(array, i, item);

					++i;
				}

				return array;
			}

			return propertyValue;
		}

		private IllegalStateException propertyShouldHaveBeenSetException(@Nullable final String propertyName) {

			return new IllegalStateException(
					"property should have been set: " + propertyName + ", in: " //
							+ desc.dataBeanClass.getName());
		}

		private Object implementSetter(final Object proxy, final DataBeanClassDesc.PropertyDesc p,
				@Nullable final Object propertyValue) {

			checkNotNull(proxy, "proxy");
			checkNotNull(p, "propertyDesc");

			if (propertyValue == null) {

				if (!p.hasSetterNullableArg) {

					throw new IllegalArgumentException(
							"property must be non null: " + p.propertyName + ", in: " //
									+ desc.dataBeanClass.getName());
				}

				propertyValues.remove(p.propertyName);

				if (p.isArray) {

					valueLists.remove(p.propertyName);
				}

			} else if (p.isArray && p.hasAddToer()) {

				// Removing the old list first makes getValueList create a new one, so earlier
				// contents are dropped rather than kept.
				valueLists.remove(p.propertyName);

				final List<Object> valueList = getValueList(p.propertyName);

				final int count = Array.getLength(propertyValue);

				for (int i = 0; i < count; ++i) {

					final Object item = Array.get(propertyValue, i);

					valueList.add(item);
				}

			} else {

				propertyValues.put(p.propertyName, propertyValue);
			}

			// Setters declared to return the bean type or one of its super-interfaces return the
			// proxy, which allows call chaining; other return types receive null.
			return p.isSetterSelf ? proxy : null;
		}

		/**
		 * Clears both maps, which returns the property to unset: its getter then yields an empty
		 * array (or null if nullable) and sizeOf yields 0.
		 */
		private Object implementResetter(final Object proxy, final DataBeanClassDesc.PropertyDesc p) {

			checkNotNull(proxy, "proxy");
			checkNotNull(p, "propertyDesc");

			propertyValues.remove(p.propertyName);

			valueLists.remove(p.propertyName);

			return p.isResetterSelf ? proxy : null;
		}

		private Object implementAddToer(final Object proxy, final DataBeanClassDesc.PropertyDesc p, //
				@Nullable final Object propertyValue) {

			checkNotNull(proxy, "proxy");
			checkNotNull(p, "propertyDesc");

			if (propertyValue == null) {

				if (p.hasAddToerNullableArg) {

					throw new NotImplementedException("hasAddToerNullableArg");
				}

				checkArgument(false, "Each element of property: %s should be non-null, in: %s", //
						p.propertyName, desc.dataBeanClass.getName());
			}

			final List<Object> list = getValueList(p.propertyName);

			list.add(propertyValue);

			return p.isAddToerSelf ? proxy : null;
		}

		/**
		 * Creates the list on first use and registers it in both maps, which is what links
		 * valueLists to propertyValues.
		 */
		private List<Object> getValueList(final String propertyName) {

			final List<Object> cached = valueLists.get(propertyName);

			if (cached != null) {

				return cached;
			}

			synchronized (valueLists) {

				if (!valueLists.containsKey(propertyName)) {

					final List<Object> valueList = new ArrayList<Object>();

					valueLists.put(propertyName, valueList);

					propertyValues.put(propertyName, valueList);
				}

				return valueLists.get(propertyName);
			}
		}

		/**
		 * Counts only elements in an existing list and returns 0 when there is none, even if a
		 * plain array value is stored.
		 */
		private Object implementSizeOfer(final DataBeanClassDesc.PropertyDesc p) {

			checkNotNull(p, "propertyDesc");

			final List<Object> cached = valueLists.get(p.propertyName);

			return cached != null ? cached.size() : 0;
		}

		/**
		 * A non-array property fails unless it is nullable or holds a non-null value. Array
		 * properties never fail on their own, but their bean elements are validated recursively; a
		 * bean held in a non-array property is not descended into.
		 */
		private void validate() {

			for (final DataBeanClassDesc.PropertyDesc p : desc.properties) {

				if (p.isArray && p.hasAddToer()) {

					@SuppressWarnings({ "unchecked", "rawtypes" })
					final List<?> list = (List) propertyValues.get(p.propertyName);

					if (list == null) {

						continue;
					}

					for (final Object item : list) {

						if (item != null && item instanceof DataBeanImplementation) {

							final DataBeanImplementation dataBeanImplementation = //
									DataBeanImplementation.class.cast(item);

							final DataBeanInvocationHandler invocationHandler = //
									dataBeanImplementation.invocationHandler();

							invocationHandler.validate();
						}
					}

				} else if (p.isArray) {

					final Object array = propertyValues.get(p.propertyName);

					if (array == null) {

						continue;
					}

					final int count = Array.getLength(array);

					for (int i = 0; i < count; ++i) {

						final Object item = Array.get(array, i);

						if (item != null && item instanceof DataBeanImplementation) {

							final DataBeanImplementation dataBeanImplementation = //
									DataBeanImplementation.class.cast(item);

							final DataBeanInvocationHandler invocationHandler = //
									dataBeanImplementation.invocationHandler();

							invocationHandler.validate();
						}
					}

				} else if (p.isNullable || //
						propertyValues.containsKey(p.propertyName) && //
								propertyValues.get(p.propertyName) != null) {

					continue;

				} else {

					throw propertyShouldHaveBeenSetException(p.propertyName);
				}
			}
		}
	}

	/**
	 * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
	 * not doubled again. For example, a"b\ becomes a\"b\\.
	 */
	private static String escape(final String s) {

		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Rejects objects that are not these proxies with IllegalArgumentException. Otherwise it
	 * throws IllegalStateException naming the first unset required property, in alphabetical
	 * order, found in this bean or in a nested array element.
	 */
	public static void validate(final Object dataBean) {

		checkNotNull(dataBean, "dataBean");
		checkArgument(dataBean instanceof DataBeanImplementation, //
				"dataBean should be an instance of: %s, but was: %s", //
				DataBeanImplementation.class.getName(), //
				dataBean.getClass().getName());

		final DataBeanInvocationHandler invocationHandler = //
				DataBeanImplementation.class.cast(dataBean).invocationHandler();

		invocationHandler.validate();
	}
}
