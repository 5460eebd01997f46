/*
 * Runs this test class once per spec loaded from users-web-spec.json, against the users server,
 * with Bearer superadmin as the base authorization. The others server is registered as a second
 * target, described by OthersController. UserBean and Role mirror the JSON that TestServer
 * returns.
 */
package net.telvito.commons3.web.it.utils;

import java.util.List;

import javax.annotation.Nullable;

import net.telvito.commons3.api.tests.TestsSpec;
import net.telvito.commons3.web.AbstractController;

import org.junit.jupiter.params.ParameterizedClass;
import org.junit.jupiter.params.provider.MethodSource;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@RestAssured("${users.apiBaseURL}")
@ParameterizedClass
@MethodSource("specs")
public class UsersWebApiTest extends AbstractWebApiTest {

	/**
	 * JSONUtils matches enum constants by exact name, so these must be spelled as in the JSON.
	 * TestServer always answers ADMIN.
	 */
	public enum Role {
		ADMIN, GUEST
	}

	/**
	 * The manager property nests this same type. Tags has only addToTags, so JSONUtils fills it
	 * one item at a time.
	 */
	public interface UserBean {

		String getUsername();

		void setUsername(String username);

		Role getRole();

		void setRole(Role role);

		int getAge();

		void setAge(int age);

		String[] getTags();

		void addToTags(String tag);

		@Nullable
		UserBean getManager();

		void setManager(@Nullable UserBean manager);

		@Nullable
		String getAuthorization();

		void setAuthorization(@Nullable String authorization);
	}

	/**
	 * Carries only the GET mapping for /others/{name}, which is handed to moreRestAssured with the
	 * others base URL. Its body is empty.
	 */
	public static final class OthersController extends AbstractController {

		@RequestMapping(value = "/others/{name}", method = RequestMethod.GET)
		public void get() {
		}
	}

	public static List<TestsSpec.TestSpec> specs() throws Exception {

		return TestsSpec.load("users-web-spec.json");
	}

	public UsersWebApiTest(final TestsSpec.TestSpec spec) {

		super(spec, "Bearer superadmin");

		moreRestAssured("${others.apiBaseURL}", OthersController.class);
	}

	static {
		// Starting the servers sets the properties that @RestAssured and moreRestAssured() name.
		System.out.println("Servers: " + TestServer.USERS.url + ", " + TestServer.OTHERS.url);
	}
}
