/*
 * Drives the account servlets through HttpServlet.service with Spring mock requests against
 * MariaDB. It covers sign-up with and without a captcha, sign-in including a password stored
 * before hashing, sign-up with an already registered email, saving account details, and the trial
 * verification link. Each test gets a unique email from System.nanoTime, so rows do not collide in
 * the shared database. tearDown stops any captcha server, removes the services file it wrote,
 * clears TContext and resets the databases. Captchas are checked by a local JDK HttpServer whose
 * URL and secret are written to the services properties file. Trial links are built by link(),
 * which encrypts ids with the servlet's own key.
 */
package com.renvalor.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.common.servlet.SaveUserAccountInformationServlet;
import com.renvalor.dao.GCThresholdDAO;
import com.renvalor.dao.UserDAO;
import com.renvalor.entity.Org;
import com.renvalor.entity.User;
import com.renvalor.framework.connector.HTTPConnector;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.license.dao.TrialDAO;
import com.renvalor.license.servlet.TrialVerificationServlet;
import com.renvalor.test.TestDatabases;
import com.renvalor.util.CaptchaVerifier;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.TContext;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServlet;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Sign-up, sign-in, saving account details and the trial verification link, through the
 * servlets, on the main database (MariaDB).
 */
class AccountsTest {

	/**
	 * JUnit creates a new instance for each test, so every test gets its own email and cannot meet
	 * rows left by earlier runs.
	 */
	private final String email = "user" + System.nanoTime() + "@mail.test";
	/**
	 * Set only by startCaptchaService and null in tests that don't need it, which tearDown checks
	 * before stopping it.
	 */
	private HttpServer captchaService;

	@BeforeEach
	void setUp() throws Exception {
		TestDatabases.reset();
		TestDatabases.useMariaDB();
	}

	@AfterEach
	void tearDown() throws Exception {
		if (captchaService != null) {
			// A delay of 0 closes the server at once, freeing its port before the next test.
			captchaService.stop(0);
		}
		// Removing the services file keeps later tests from verifying captchas against a server
		// that is already stopped.
		Files.deleteIfExists(TestDatabases.UPLOAD_DIR.resolve(HTTPConnector.SERVICES_PROPERTIES));
		TContext.clear();
		TestDatabases.reset();
	}

	@Test
	void signUpWithCaptchaThenSignIn() throws Exception {
		startCaptchaService();
		// The local service succeeds only for "right-answer", so this sign-up is refused and must
		// leave no user row.
		assertEquals("Sorry! Captcha verification failed", call(new SignupServletInternal(), signUp("wrong-answer")).getContentAsString());
		assertNull(new UserDAO().selectByEmail(email));

		MockHttpServletRequest request = signUp("right-answer");
		// A successful sign-up answers the text "true" and signs the user in by storing the User
		// in the session.
		assertEquals("true", call(new SignupServletInternal(), request).getContentAsString());
		User user = (User) request.getSession().getAttribute(TContext.USER);
		assertEquals(email, user.getEmail());
		// Sign-up also creates default GC thresholds, with max pause time 5, and an API access row
		// for the new user.
		assertEquals(5f, new GCThresholdDAO().selectByUserId(user.getUserId()).getMaxPauseTime());
		assertNotNull(new APIAccessDAO().selectAPIAccessByUserId(user.getUserId()));
		// The same email is refused a second time even with a correct captcha.
		assertEquals("Email Id is already registered", call(new SignupServletInternal(), signUp("right-answer")).getContentAsString());

		request = signIn("Secret#1");
		// rememberMe=true makes sign-in set a rememberMe cookie, which is checked below.
		request.addParameter("rememberMe", "true");
		MockHttpServletResponse response = call(new SignInServletInternal(), request);
		assertTrue(new JSONObject(response.getContentAsString()).getBoolean("status"));
		assertEquals(user.getUserId(), ((User) request.getSession().getAttribute(TContext.USER)).getUserId());
		assertNotNull(response.getCookie("rememberMe").getValue());
	}

	@Test
	void regressionTestUserSignsUpWithoutCaptcha() throws Exception {
		// TEST_EMAIL is fixed, so a row left by an earlier run is deleted first, or sign-up would
		// report the email as registered.
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement("DELETE FROM user WHERE email = ?")) {
			statement.setString(1, SignupServletInternal.TEST_EMAIL);
			statement.executeUpdate();
		}
		// signUp(null) adds no captcha parameter, and sign-up for this email must still succeed
		// without one.
		MockHttpServletRequest request = signUp(null);
		request.setParameter("emailId", SignupServletInternal.TEST_EMAIL);
		assertEquals("true", call(new SignupServletInternal(), request).getContentAsString());
		assertNotNull(new UserDAO().selectByEmail(SignupServletInternal.TEST_EMAIL));
	}

	@Test
	void wrongPasswordIsRefused() throws Exception {
		User user = insertUser(false);
		// A wrong password and the stored hashed value are both refused with the same message, and
		// neither puts a user into the session.
		for (String password : new String[] {"not-the-password", user.getPassword()}) {
			MockHttpServletRequest request = signIn(password);
			JSONObject answer = new JSONObject(call(new SignInServletInternal(), request).getContentAsString());
			assertFalse(answer.getBoolean("status"));
			assertEquals("Sorry! Your password is incorrect", answer.getString("message"));
			assertNull(request.getSession().getAttribute(TContext.USER));
		}
		// a password stored before hashing signs in and is stored hashed
		new UserDAO().updatePasswordByUserId("Secret#1", user.getUserId());
		assertTrue(new JSONObject(call(new SignInServletInternal(), signIn("Secret#1")).getContentAsString()).getBoolean("status"));
		// Equality with insertUser's value shows the rewritten column is
		// base64Encode(md5Hex(password)).
		assertEquals(user.getPassword(), new UserDAO().selectByEmail(email).getPassword());
	}

	@Test
	void signUpWithARegisteredEmailSignsInOnlyItsOwner() throws Exception {
		// A verified user already holds this email, so the sign-ups below either sign that user in
		// or are refused.
		User user = insertUser(true);
		MockHttpServletRequest request = signUp("any");
		request.setParameter("password", "Other#2");
		// Parameter a carries a Base64-encoded app code, the same form the org sign-in test uses.
		request.addParameter("a", CodecUtil.base64Encode("YCC"));
		assertEquals("Email Id is already registered", call(new SignupServletInternal(false), request).getContentAsString());
		assertNull(request.getSession().getAttribute(TContext.USER));
		// With the owner's password, the same request signs in the existing user instead of
		// creating a new one.
		request.setParameter("password", "Secret#1");
		call(new SignupServletInternal(false), request);
		assertEquals(user.getUserId(), ((User) request.getSession().getAttribute(TContext.USER)).getUserId());

		// an account without password takes one from its signed-in owner alone
		new UserDAO().updatePasswordByUserId(null, user.getUserId());
		request = signUp("any");
		// With the stored password cleared, a sign-up from a session with no user is refused and
		// the password stays null.
		assertEquals("Email Id is already registered", call(new SignupServletInternal(false), request).getContentAsString());
		assertNull(request.getSession().getAttribute(TContext.USER));
		assertNull(new UserDAO().selectByEmail(email).getPassword());
		// Putting the owner into the session lets the same sign-up set the password, stored as the
		// hash of the request's password.
		request.getSession().setAttribute(TContext.USER, user);
		assertEquals("true", call(new SignupServletInternal(false), request).getContentAsString());
		assertEquals(user.getPassword(), new UserDAO().selectByEmail(email).getPassword());
	}

	@Test
	void signInToTheRCACloudAppSetsUpTheOrg() throws Exception {
		insertUser(true);
		MockHttpServletRequest request = signIn("Secret#1");
		// Setting a to the Base64 of YCC selects the app whose sign-in sets up an org: the org
		// named after the enterprise from insertUser goes into the session and becomes the user's
		// last visited org.
		request.addParameter("a", CodecUtil.base64Encode("YCC"));
		call(new SignInServletInternal(), request);
		Org org = (Org) request.getSession().getAttribute("org");
		assertEquals("Acme", org.getOrgName());
		assertEquals(org.getOrgId(), new UserDAO().selectByEmail(email).getLastVisitedOrgId());
	}

	@Test
	void savingAccountDetailsInsertsThenUpdates() throws Exception {
		MockHttpServletRequest request = saveAccount("Ann", "First#1");
		// With no session user and no row for this email, the save inserts the user and signs the
		// session in.
		JSONObject answer = new JSONObject(call(new SaveUserAccountInformationServlet(), request).getContentAsString());
		assertTrue(answer.getBoolean("status"));
		User user = new UserDAO().selectByEmail(email);
		assertEquals("555-0100", user.getPhoneNum());
		assertEquals(user.getUserId(), ((User) request.getSession().getAttribute(TContext.USER)).getUserId());

		// another session changes nothing; the signed-in owner's own session does
		assertFalse(new JSONObject(call(new SaveUserAccountInformationServlet(), saveAccount("Eve", "Third#3")).getContentAsString()).getBoolean("status"));
		assertEquals("Ann", new UserDAO().selectByEmail(email).getName());
		MockHttpServletRequest again = saveAccount("Ann Lee", "Second#2");
		again.setSession(request.getSession());
		call(new SaveUserAccountInformationServlet(), again);
		user = new UserDAO().selectByEmail(email);
		assertEquals("Ann Lee", user.getName());
		// Passwords are stored as base64Encode(md5Hex(...)), so the new password is compared in
		// that form.
		assertEquals(CodecUtil.base64Encode(CodecUtil.md5Hex("Second#2")), user.getPassword());
	}

	@Test
	void trialLinkVerifiesItsUserAndABadLinkReachesTheErrorPage() throws Exception {
		TContext.getTContext().put(TContext.IS_TEST, Boolean.TRUE);
		// insertUser(false) leaves the user unverified, so isVerified below can only become true
		// through the link.
		User user = insertUser(false);
		int trialId = new TrialDAO().insert(user.getUserId(), "GC_EASY", "licenses/trial.lic", 0, 14, "127.0.0.1",
				"trial-key", "India", "Engineer", null, null, null);
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/trialVerification");
		// Both ids travel encrypted and Base64-encoded in the form link() produces.
		request.addParameter("id", link(user.getUserId()));
		request.addParameter("tId", link(trialId));
		call(new TrialVerificationServlet(), request);
		assertTrue(new UserDAO().select(user.getUserId()).isVerified());
		assertNotNull(request.getSession().getAttribute(TContext.USER));

		request = new MockHttpServletRequest("GET", "/trialVerification");
		// Integer.MAX_VALUE is an id far beyond any inserted user, so verification fails and
		// forwards to /error.jsp.
		request.addParameter("id", link(Integer.MAX_VALUE));
		MockHttpServletResponse response = call(new TrialVerificationServlet(), request);
		assertEquals("/error.jsp", response.getForwardedUrl());
		assertEquals("Sorry! Failed to verify your account.", request.getAttribute("errorMsg"));
	}

	/**
	 * service() dispatches on the mock's method, so POST requests reach doPost and GET requests
	 * reach doGet.
	 */
	private static MockHttpServletResponse call(HttpServlet servlet, MockHttpServletRequest request) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		return response;
	}

	/**
	 * Builds a sign-up form for this test's email with password Secret#1; the captcha is added
	 * only when not null, which the regression-user test relies on.
	 */
	private MockHttpServletRequest signUp(String captcha) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/signup");
		request.addParameter("name", "Ann");
		request.addParameter("emailId", email);
		request.addParameter("password", "Secret#1");
		request.addParameter("companyName", "Acme");
		request.addParameter("terms", "on");
		if (captcha != null) {
			request.addParameter("captcha", captcha);
		}
		return request;
	}

	private MockHttpServletRequest signIn(String password) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/signin");
		request.addParameter("emailId", email);
		request.addParameter("password", password);
		return request;
	}

	/**
	 * The account details go as a JSON body rather than form parameters, and the phone number is
	 * fixed so the first save can be recognised by it.
	 */
	private MockHttpServletRequest saveAccount(String name, String password) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/saveUserAccountInformation");
		request.setContent(new JSONObject().put("name", name).put("email", email).put("password", password)
				.put("phoneNum", "555-0100").toString().getBytes(StandardCharsets.UTF_8));
		return request;
	}

	/**
	 * Inserts through UserDAO with the password already in stored form, then reads the row back so
	 * the returned User carries its database id.
	 */
	private User insertUser(boolean verified) {
		User user = new User();
		user.setName("Ann");
		user.setEmail(email);
		user.setEnterprise("Acme");
		user.setPassword(CodecUtil.base64Encode(CodecUtil.md5Hex("Secret#1")));
		user.setIsVerified(verified);
		new UserDAO().insert(user);
		return new UserDAO().selectByEmail(email);
	}

	/** A verify service that accepts the answer "right-answer" with the secret of services.xml. */
	private void startCaptchaService() throws Exception {
		// Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
		captchaService = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		captchaService.createContext("/verify", exchange -> {
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// The form is matched by substring, so the answer is success only when both the secret
			// written to the services file and the right answer were sent.
			boolean success = form.contains("secret=test-secret") && form.contains("response=right-answer");
			byte[] answer = new JSONObject().put("success", success).toString().getBytes(StandardCharsets.UTF_8);
			// The exact length is declared, so the whole body must be written before the stream
			// closes.
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		captchaService.start();
		Properties settings = new Properties();
		// The URL uses the port chosen at start, read back from the server's address.
		settings.setProperty(CaptchaVerifier.VERIFY_URL, "http://127.0.0.1:" + captchaService.getAddress().getPort() + "/verify");
		settings.setProperty(CaptchaVerifier.SECRET, "test-secret");
		try (OutputStream out = Files.newOutputStream(TestDatabases.UPLOAD_DIR.resolve(HTTPConnector.SERVICES_PROPERTIES))) {
			// The settings are written in the XML properties format.
			settings.storeToXML(out, null);
		}
	}

	/** The id as the link carries it, encrypted with the servlet's own key the way AESUtil decrypts. */
	private static String link(int id) throws Exception {
		// AES_KEY is private to the servlet, so reflection reads it; the SHA-256 digest of its
		// string is the 32-byte AES-256 key.
		Field keyField = TrialVerificationServlet.class.getDeclaredField("AES_KEY");
		keyField.setAccessible(true);
		byte[] key = MessageDigest.getInstance("SHA-256").digest(((String) keyField.get(null)).getBytes(StandardCharsets.UTF_8));
		// A fresh random 12-byte IV is used for each link and placed in front of the ciphertext,
		// so the decrypting side can read it back.
		byte[] iv = new byte[12];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// With a 128-bit tag, doFinal appends 16 tag bytes, so sealed is the id's digits plus 16;
		// for id 7 that is 1 + 16 = 17 bytes, and the buffer below holds 12 + 17 = 29.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		byte[] sealed = cipher.doFinal(String.valueOf(id).getBytes(StandardCharsets.UTF_8));
		// The IV and ciphertext are Base64-encoded by the JDK, then encoded again by
		// CodecUtil.base64Encode, giving the double encoding the link carries.
		return CodecUtil.base64Encode(Base64.getEncoder().encodeToString(ByteBuffer.allocate(12 + sealed.length).put(iv).put(sealed).array()));
	}
}
