/*
 * Robolectric tests of moving between screens. Each test builds an activity, clicks a view, and
 * checks which activity class the shadow recorded as started next, or which child activity a
 * tabbed host shows. The launcher's target depends on whether login saved a session first, so
 * tests that need a logged-in user call login before building any screen.
 */
package com.briritra.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;

import com.briritra.app.activity.AllGroupActivity;
import com.briritra.app.activity.IndexMainActivity;
import com.briritra.app.activity.InviteMeQuanListActivity;
import com.briritra.app.activity.LoginActivity;
import com.briritra.app.activity.PengPengActivity;
import com.briritra.app.activity.QuanMainActivity;
import com.briritra.app.activity.QuanboGroupList;
import com.briritra.app.activity.SelectQuanActivity;
import com.briritra.app.activity.UserInfomationActivity;
import com.briritra.app.activity.register.RegisterOneActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FrameTest extends BriritraTestBase {

	/**
	 * Returns the class name from the shadow's next started intent. getNextStartedActivity removes
	 * that intent from the queue, so each started activity is read once and each click needs its
	 * own call.
	 */
	private String nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void launcherOffersLoginAndRegister() {
		// Without a saved session, the launcher shows the login and register buttons and stays put
		// until one is clicked.
		Activity index = Robolectric.buildActivity(IndexMainActivity.class).setup().get();
		Button login = (Button) index.findViewById(R.id.login);
		Button register = (Button) index.findViewById(R.id.register);
		assertEquals("登录", login.getText().toString());
		assertEquals("注册", register.getText().toString());
		login.performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(index));
		// A new launcher is built, so the register click is read from a screen whose start queue
		// holds only that click.
		index = Robolectric.buildActivity(IndexMainActivity.class).setup().get();
		index.findViewById(R.id.register).performClick();
		assertEquals(RegisterOneActivity.class.getName(), nextStarted(index));
	}

	@Test
	public void savedSessionOpensQuanbo() throws Exception {
		// With a session saved first, building the launcher starts the post-circle list straight
		// away, with no click.
		login("13800000001", "secret", "小明");
		Activity index = Robolectric.buildActivity(IndexMainActivity.class).setup().get();
		assertEquals(QuanboGroupList.class.getName(), nextStarted(index));
	}

	@Test
	public void footerTabsOpenTheirScreens() throws Exception {
		login("13800000001", "secret", "小明");
		Activity settings = Robolectric.buildActivity(UserInfomationActivity.class).setup().get();
		// tabs and screens are parallel by index: clicking tabs[i] must start screens[i], so
		// reordering one array without the other breaks the loop's assertions.
		int[] tabs = { R.id.quanbo, R.id.publish, R.id.briritra, R.id.pengpeng };
		Class<?>[] screens = { QuanboGroupList.class, SelectQuanActivity.class, QuanMainActivity.class, PengPengActivity.class };
		for (int i = 0; i < tabs.length; i++) {
			settings.findViewById(tabs[i]).performClick();
			assertEquals(screens[i].getName(), nextStarted(settings));
		}
		// The post-circle list has its own settings button, which leads back to the settings
		// screen.
		Activity quanbo = Robolectric.buildActivity(QuanboGroupList.class).setup().get();
		quanbo.findViewById(R.id.setting).performClick();
		assertEquals(UserInfomationActivity.class.getName(), nextStarted(quanbo));
	}

	@Test
	public void circleTabHostsMyCirclesAndInvitations() throws Exception {
		login("13800000001", "secret", "小明");
		QuanMainActivity quan = Robolectric.buildActivity(QuanMainActivity.class).setup().get();
		// QuanMainActivity hosts its children through a LocalActivityManager. After setup the
		// current child is AllGroupActivity, and the two buttons switch the child between that and
		// the invitation list.
		assertEquals(AllGroupActivity.class, quan.getLocalActivityManager().getCurrentActivity().getClass());
		quan.findViewById(R.id.inviteMeQuan).performClick();
		assertEquals(InviteMeQuanListActivity.class, quan.getLocalActivityManager().getCurrentActivity().getClass());
		quan.findViewById(R.id.myQuan).performClick();
		assertEquals(AllGroupActivity.class, quan.getLocalActivityManager().getCurrentActivity().getClass());
	}
}
