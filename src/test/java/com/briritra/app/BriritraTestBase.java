package com.briritra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.briritra.app.logic.PengyouHttpOperate;
import com.briritra.stub.BackendStub;

import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host for every test: the server stand-in on a loopback port, the app pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BriritraTestBase {

	protected BackendStub server;
	protected BriritraApplication app;
	/** QuanboGroupList installs the app's CrashHandler, which ends the process: put the JVM's handler back after each test. */
	private Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

	@BeforeClass
	public static void setUpPaths() {
		// Set once per class, before any test builds the application, under the JVM's temp
		// directory.
		BriritraApplication.setROOTPATH(System.getProperty("java.io.tmpdir") + "/briritra/");
		BriritraApplication.setQUANBO_IMAGE_PATH(BriritraApplication.getROOTPATH() + "quanbo/");
	}

	@Before
	public void setUpHost() throws Exception {
		// Replaces the flags the framework reads with a fake that has only this sandbox flag, set
		// off, so every activity in these tests is built with it off.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl();
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
		server = new BackendStub();
		String url = server.start();
		BriritraApplication.setAPIDOMAIN(url + "v2/");
		BriritraApplication.setIMAGESERVICEURL(url + "image/");
		app = (BriritraApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDownHost() throws Exception {
		Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
		finishBackgroundTasks();
		server.stop();
	}

	/** Lets the tasks a test left running end in that test, not in the next one's set-up, where their toasts have no shadow. */
	private void finishBackgroundTasks() throws Exception {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		shadowOf(Looper.getMainLooper()).idle(); // what the last task posted after waitFor's idle
	}

	/** Runs the main looper until the condition holds (background work finishes on real threads). */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives up after 15 s. The looper is idled before each check so that results posted by
		// finished tasks count, and the condition gets one last check before the timeout
		// assertion.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Registers an account on the stand-in through the app's own calls and returns its user id. */
	protected String register(String mobile, String password, String nickname) throws Exception {
		PengyouHttpOperate pho = new PengyouHttpOperate(app);
		// Cleared so the new account's calls don't go out under the previous user's session.
		app.editSharedate("sessionId", "");
		pho.sendVerifyCode(mobile);
		pho.checkVerifyCode(mobile, server.lastSmsCode(mobile));
		JSONObject js = pho.getNewUserId(mobile, password);
		String userId = js.get("user_id").toString();
		// setUserStepOne needs the new account's session. It stays stored in the app afterwards,
		// which otherUser relies on.
		app.editSharedate("sessionId", js.getString("session"));
		pho.setUserStepOne(userId, nickname, "male");
		return userId;
	}

	/** Registers an account and saves it as the logged-in user, as LoginActivity does. */
	protected String login(String mobile, String password, String nickname) throws Exception {
		String userId = register(mobile, password, nickname);
		app.editSharedate("userID", userId);
		app.editSharedate("mobile", mobile);
		app.editSharedate("nickname", nickname);
		return userId;
	}

	protected Context context() {
		return app;
	}

	/** The activity that the screen started, of the class given, set up from its intent. */
	protected <T extends Activity> T next(Activity from, Class<T> opened) throws Exception {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails instead of building the wrong screen when some other activity was started first.
		assertEquals(opened.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(opened, intent).setup().get();
	}

	/** The dialog on screen, or null. */
	protected static Dialog showingDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** Registers another account, for a second phone: {user id, session}; log the app in as someone else afterwards. */
	protected String[] otherUser(String mobile, String nickname) throws Exception {
		String userId = register(mobile, "123456", nickname);
		// register left this session stored in the app while userID is unchanged, so the app stays
		// mixed until the caller logs someone in.
		return new String[] { userId, app.getSharedate("sessionId") };
	}

	/** The app's calls made as another user with its session (see otherUser), e.g. on that phone's own thread. */
	protected PengyouHttpOperate operateAs(final String session) {
		// The session goes in the URL path instead of the app's stored sessionId, so calls through
		// this object do not depend on who the app is logged in as.
		return new PengyouHttpOperate(new BriritraApplication() {
			@Override
			public String getApiUrl() {
				return BriritraApplication.getAPIDOMAIN() + session;
			}
		});
	}
}
