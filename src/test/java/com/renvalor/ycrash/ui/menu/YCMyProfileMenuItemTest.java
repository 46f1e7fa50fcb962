/*
 * Builds the profile menu from YCMyProfileMenuItem for a request with and without a signed-in
 * user, and checks the greeting, the profile link and the logout link. A second test builds the
 * greeting for two users in turn and checks that the first item keeps its own text.
 */
package com.renvalor.ycrash.ui.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.entity.MenuItem;
import com.renvalor.entity.User;
import com.renvalor.util.AppOfferingEnum;
import com.renvalor.util.CodecUtil;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The profile menu shows the signed-in user's entries.
 */
class YCMyProfileMenuItemTest {

	@AfterEach
	void reset() {
		// The offering property is cleared after each test, so other tests don't run as the free
		// edition.
		System.clearProperty(AppOfferingEnum.APP_OFFERING);
	}

	@Test
	void buildsTheSignedInUsersMenu() {
		System.setProperty(AppOfferingEnum.APP_OFFERING, AppOfferingEnum.FREE.name());
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setContextPath("/app");
		// With no user in the session, buildMenu returns an empty list.
		assertTrue(YCMyProfileMenuItem.buildMenu(request).isEmpty());

		User user = new User();
		user.setEmail("ann@example.com");
		request.getSession().setAttribute("user", user);
		List<MenuItem> menu = YCMyProfileMenuItem.buildMenu(request);

		// The menu holds one item per enum value, in the enum's order.
		assertEquals(List.of(YCMyProfileMenuItem.values()), menu.stream().map(MenuItem::getType).collect(Collectors.toList()));
		assertEquals("Hello ann@example.com", menu.get(0).getUiText());
		assertEquals("/app/yc-my-profile.jsp", menu.get(1).getTargetURL());
		// Links are prefixed with the context path /app; the logout link carries the Base64
		// encoding of YC as parameter a.
		assertEquals("/app/logout?a=" + CodecUtil.base64Encode("YC"), menu.get(4).getTargetURL());
	}

	@Test
	void eachUserKeepsTheirOwnGreeting() {
		MockHttpServletRequest ann = new MockHttpServletRequest();
		User user = new User();
		user.setEmail("ann@example.com");
		ann.getSession().setAttribute("user", user);
		// Ann's item is built before Bob's, so the check below shows that building for Bob does
		// not change it.
		MenuItem annsName = YCMyProfileMenuItem.UserName.build(ann);

		MockHttpServletRequest bob = new MockHttpServletRequest();
		user = new User();
		user.setEmail("bob@example.com");
		bob.getSession().setAttribute("user", user);
		assertEquals("Hello bob@example.com", YCMyProfileMenuItem.UserName.build(bob).getUiText());

		assertEquals("Hello ann@example.com", annsName.getUiText());
		// The enum constant's own uiText stays empty; each greeting lives only in the MenuItem
		// built for that request.
		assertEquals("", YCMyProfileMenuItem.UserName.uiText());
	}
}
