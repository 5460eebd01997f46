/*
 * Runs every test of users-spec.json against UsersController, backed by an in-memory user service.
 * JUnit builds one instance per TestSpec returned by specs and runs the inherited test() on it.
 * The controller maps POST and GET on a user's path, a profile path with no HTTP method, and a
 * query search that answers 206. testWrongStatusFails builds its own instance from a spec whose
 * expected status does not match, and expects test() to fail. Being in a parameterized class, it
 * also runs once for each spec.
 */
package net.telvito.commons3.core.tests;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import net.telvito.commons3.api.exception.ServiceException;
import net.telvito.commons3.api.tests.TestsSpec;
import net.telvito.commons3.client.SessionPropagator;
import net.telvito.commons3.core.CorrelationService;
import net.telvito.commons3.databeans.DataBeans;
import net.telvito.commons3.utils.Clock;
import net.telvito.commons3.web.AbstractController;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedClass;
import org.junit.jupiter.params.provider.MethodSource;
import org.opentest4j.AssertionFailedError;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@ParameterizedClass
@MethodSource("specs")
public class UsersApiTest extends AbstractServiceApiTest<Void> {

	public interface UserBean {

		String getUsername();

		UserBean setUsername(String username);

		String getRole();

		UserBean setRole(String role);
	}

	/**
	 * The request body of create: only the role is read, while the username comes from the path.
	 */
	public interface UserData {

		String getRole();
	}

	public interface UserService {

		UserBean create(String username, String role) throws ServiceException;

		UserBean get(String username) throws ServiceException;

		UserBean findByRole(String role) throws ServiceException;
	}

	public static final class UsersController extends AbstractController {

		private final UserService service;

		public UsersController(final CorrelationService correlationService, //
				final SessionPropagator sessionPropagator, final UserService service) {

			this.service = service;
		}

		/**
		 * create and get share a pattern and differ only in their declared HTTP method, which
		 * ControllerContextUtils compares against the step's method.
		 */
		@RequestMapping(value = "/users/{username}", method = RequestMethod.POST)
		public UserBean create(@PathVariable(name = "username") final String username, //
				@RequestBody final UserData data) throws ServiceException {

			return service.create(username, data.getRole());
		}

		@RequestMapping(value = "/users/{username}", method = RequestMethod.GET)
		public UserBean get(@PathVariable(name = "username") final String username) throws ServiceException {

			return service.get(username);
		}

		/**
		 * No HTTP method is declared, so any of GET, POST, PUT or DELETE on "/users/jdoe/profile"
		 * maps here.
		 */
		@RequestMapping("/users/{username}/profile")
		public UserBean profile(@PathVariable(name = "username") final String username) throws ServiceException {

			return service.get(username);
		}

		/**
		 * The role comes from the query: "GET /users?role=admin" gives role "admin". The status is
		 * set to 206, so a step can tell this answer from a default one.
		 */
		@RequestMapping(value = "/users", method = RequestMethod.GET)
		public ResponseEntity<UserBean> find(@RequestParam(name = "role") final String role) throws ServiceException {

			return ResponseEntity.status(206).body(service.findByRole(role));
		}
	}

	private static final class UserServiceInMemory implements UserService {

		/**
		 * Created once per test instance, so users persist across the steps of one spec but not
		 * between specs.
		 */
		private final Map<String, UserBean> users = Maps.newHashMap();

		@Override
		public UserBean create(final String username, final String role) throws ServiceException {

			// A second create for the same username answers 409.
			if (users.containsKey(username)) {
				throw new ServiceException(409, "username: " + username);
			}

			users.put(username, DataBeans.instantiate(UserBean.class).setUsername(username).setRole(role));

			return users.get(username);
		}

		@Override
		public UserBean get(final String username) throws ServiceException {

			// An unknown username yields null, not an exception.
			return users.get(username);
		}

		@Override
		public UserBean findByRole(final String role) throws ServiceException {

			// HashMap iteration order decides which match comes first when several users share the
			// role. Optional.get throws NoSuchElementException when none has it.
			return users.values().stream().filter(user -> role.equals(user.getRole())).findFirst().get();
		}
	}

	public static List<TestsSpec.TestSpec> specs() throws Exception {

		return TestsSpec.load("users-spec.json");
	}

	public UsersApiTest(final TestsSpec.TestSpec spec) {

		// Hands the base class the spec, the Authorization value it keeps as
		// superadminAuthorization, and the controller class under test.
		super(spec, "Bearer superadmin", UsersController.class);

		inject(UserService.class, new UserServiceInMemory());
	}

	@Override
	protected Void getBeans(final Clock clock) {

		return null;
	}

	@Test
	public void testWrongStatusFails() throws Exception {

		// Only the first test of that file is used.
		final UsersApiTest wrongStatus = new UsersApiTest(TestsSpec.load("wrong-status-spec.json").get(0));

		// The status assertion's assertEquals throws AssertionFailedError, which propagates out of
		// test().
		assertThrows(AssertionFailedError.class, wrongStatus::test);
	}
}
