/*
 * Tests the beans that DataBeans.instantiate builds from plain interfaces. It checks the accessor
 * patterns those instances answer to (get, set, addTo, reset and sizeOf), along with validation,
 * toString, equals, hashCode and Java serialization. Declaration shows that a method matching none
 * of these patterns makes instantiation fail. Person shows that a setter declared on a parent
 * interface still returns the bean itself.
 */
package net.telvito.commons3.databeans;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.annotation.Nullable;

import org.junit.jupiter.api.Test;

public class DataBeansTest {

	/**
	 * Name is not annotated as nullable while nickname is. The tests expect validate to fail on a
	 * fresh, empty bean and setName(null) to be refused.
	 */
	public interface Bean {

		String getName();

		Bean setName(String name);

		@Nullable
		String getNickname();

		void setNickname(@Nullable String nickname);

		String[] getTags();

		Bean addToTags(String tag);

		void resetTags();

		int sizeOfTags();
	}

	public interface Named {

		String getName();

		Named setName(String name);
	}

	public interface Person extends Named {

		int getAge();

		Person setAge(int age);
	}

	/**
	 * The method rename fits no accessor pattern, and that is what makes instantiate refuse this
	 * interface.
	 */
	public interface Declaration {

		String getName();

		void rename(String name);
	}

	@Test
	public void testBeanProperties() {

		final Bean bean = DataBeans.instantiate(Bean.class);

		assertThrows(IllegalStateException.class, () -> DataBeans.validate(bean));

		// The setter and addToTags return Bean, so the calls chain on the same instance.
		bean.setName("a\"b").addToTags("x").addToTags("y");

		DataBeans.validate(bean);

		assertNull(bean.getNickname());
		assertArrayEquals(new String[] { "x", "y" }, bean.getTags());
		assertEquals(2, bean.sizeOfTags());
		// Undoing the Java escaping of the literal, the bean should print as {name: "a\"b",
		// nickname: null, tags: ["x", "y"]}. Strings are quoted with their inner quote escaped, an
		// unset nullable prints as null, and arrays print in brackets.
		assertEquals("{name: \"a\\\"b\", nickname: null, tags: [\"x\", \"y\"]}", bean.toString());

		final Bean other = DataBeans.instantiate(Bean.class).setName("a\"b").addToTags("x").addToTags("y");

		// Two beans built with the same values are expected to be equal with equal hash codes.
		// Setting the nickname on only one of them then breaks equality.
		assertEquals(bean, other);
		assertEquals(bean.hashCode(), other.hashCode());

		other.setNickname("n");

		assertNotEquals(bean, other);

		// As the length check below shows, resetting leaves an empty array, not null.
		bean.resetTags();

		assertEquals(0, bean.sizeOfTags());
		assertEquals(0, bean.getTags().length);
		assertThrows(IllegalArgumentException.class, () -> bean.setName(null));
	}

	@Test
	public void testUnrecognisedMethodRefused() {

		assertThrows(IllegalDataBeanDeclarationException.class, () -> DataBeans.instantiate(Declaration.class));
	}

	@Test
	public void testInheritedSetterReturnsBean() {

		final Person person = DataBeans.instantiate(Person.class);

		assertSame(person, person.setName("jdoe"));
	}

	@Test
	public void testSerializedBeanKeepsItsValues() throws Exception {

		final Bean bean = DataBeans.instantiate(Bean.class).setName("n").addToTags("x");

		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			// The bean is written to bytes and read back. The copy must equal the original and
			// must still accept changes: adding y after x gives x, y.
			out.writeObject(bean);
		}

		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {

			final Bean copy = (Bean) in.readObject();

			assertEquals(bean, copy);
			assertArrayEquals(new String[] { "x", "y" }, copy.addToTags("y").getTags());
		}
	}
}
