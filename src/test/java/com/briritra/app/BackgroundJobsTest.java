/*
 * Robolectric tests for the app's off-screen work. They cover the polling service that sets unread
 * badges and posts notifications, the crash handler that reports to the server and kills the
 * process, and the upgrade prompt. That prompt either downloads and installs a newer APK or waits
 * a day. family and linPostsAndInvites build server state with two users, 王 (the logged-in app)
 * and 林, before the poller is started by hand from the intent the app records. Foreground or
 * background is faked through ActivityManager's process list, and killProcess is replaced by a
 * shadow that records the pid and stops the thread.
 */
package com.briritra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.briritra.app.activity.NotificationSettingActivity;
import com.briritra.app.activity.QuanMainActivity;
import com.briritra.app.activity.QuanboGroupList;
import com.briritra.app.activity.UserInfomationActivity;
import com.briritra.app.logic.PengyouHttpOperate;
import com.briritra.app.service.DownLoadApkService;
import com.briritra.app.service.GetNewNotificationService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's background jobs against the stand-in: polling for badges and notifications, the crash report and the
 * daily upgrade check.
 */
public class BackgroundJobsTest extends BriritraTestBase {

	/**
	 * Destroyed after each test so polling does not run on into the next one.
	 */
	private ServiceController<GetNewNotificationService> poller;
	/**
	 * me is 王's user id; gid is the id of the 家人 group.
	 */
	private String me, gid;
	/**
	 * lin[0] is 林's user id; lin[1] is what operateAs takes to act as 林.
	 */
	private String[] lin;

	@After
	public void stopPoller() {
		if (poller != null)
			poller.destroy();
	}

	/** 王 (the app) owns 家人, which 林 joined (a member change that 王 has not polled yet). */
	private void family() throws Exception {
		lin = otherUser("13900000002", "林");
		me = login("13900000001", "123456", "王");
		PengyouHttpOperate pho = new PengyouHttpOperate(app);
		// The new group's id is read from group.group_id in the reply.
		gid = pho.setNewGroup(me, "家人", "0").getJSONObject("group").get("group_id").toString();
		pho.setGroupUser(me, gid, lin[0], "");
		// 林 joins through his own operator, a change that 王 only learns of by polling.
		operateAs(lin[1]).joinGroup(lin[0], gid);
	}

	/** 林 posts in 家人 and invites 王 into a circle of his own. */
	private void linPostsAndInvites() throws Exception {
		PengyouHttpOperate pho = operateAs(lin[1]);
		pho.sendQuanboMessage(lin[0], gid, "周末聚餐", null);
		// 林's own group, 球友, to which he adds 王, giving 王 an invitation.
		String ball = pho.setNewGroup(lin[0], "球友", "2").getJSONObject("group").get("group_id").toString();
		pho.setGroupUser(lin[0], ball, me, "");
	}

	/** Whether the app's process is what the user sees (ActivityManager tells the service). */
	private void inForeground(boolean foreground) {
		// A single process entry for this app, whose importance decides foreground or background.
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
		info.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(info));
	}

	/** The service that LoginActivity starts after a login, started as the system would; its first poll is made at once. */
	private void startPolling() throws Exception {
		app.startNotifiService();
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		// The service is built from the intent the app recorded and started as the system would.
		// The group UI broadcast marks that the first poll has finished.
		poller = Robolectric.buildService(GetNewNotificationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		waitFor(() -> broadcastSent("briritra.update.group.ui.reciver"));
	}

	private boolean broadcastSent(String action) {
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (action.equals(intent.getAction()))
				return true;
		return false;
	}

	/** The count that a badge shows, or null when it is hidden. */
	private static String shownText(View in, int badge, int count) {
		// Reads the count only when the badge view is visible.
		return in.findViewById(badge).getVisibility() == View.VISIBLE ? ((TextView) in.findViewById(count)).getText().toString() : null;
	}

	private static boolean checked(Activity a, int id) {
		return ((CheckBox) a.findViewById(id)).isChecked();
	}

	private ActivityController<QuanboGroupList> home() throws Exception {
		ActivityController<QuanboGroupList> home = Robolectric.buildActivity(QuanboGroupList.class).setup();
		// The list has an adapter only after its background load, so it is waited for.
		waitFor(() -> ((ListView) home.get().findViewById(R.id.quanboGroupList)).getAdapter() != null);
		return home;
	}

	@Test
	public void newPostsInvitationsAndMemberChangesShowAsBadges() throws Exception {
		family();
		inForeground(true);
		final View quan = Robolectric.buildActivity(QuanMainActivity.class).setup().get().getWindow().getDecorView();
		// Waits until no dialog is showing before the badges are checked.
		waitFor(() -> showingDialog() == null);
		assertNull(shownText(quan, R.id.briritraShowUnread, R.id.groupUnreadCount));
		linPostsAndInvites();
		startPolling();
		// The post, the member change and the invitation each raise a badge.
		waitFor(() -> "1".equals(shownText(quan, R.id.quanboShowUnread, R.id.quanboUnreadCount)));
		assertEquals("2", shownText(quan, R.id.briritraShowUnread, R.id.groupUnreadCount));
		assertEquals("1", shownText(quan, R.id.myQuanShowUnread, R.id.cUnreadCount));
		assertEquals("1", shownText(quan, R.id.inviteShowUnread, R.id.yUnreadCount));
		// In the foreground only badges change and nothing is posted.
		assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
	}

	@Test
	public void aNewPostRefreshesTheQuanboListOnScreen() throws Exception {
		family();
		inForeground(true);
		final ListView list = (ListView) home().get().findViewById(R.id.quanboGroupList);
		// The first row has no new-message mark before 林 posts.
		assertNull(shownText(list.getAdapter().getView(0, null, list), R.id.newMessage, R.id.newMessage));
		linPostsAndInvites();
		startPolling();
		waitFor(() -> "1".equals(shownText(list.getAdapter().getView(0, null, list), R.id.newMessage, R.id.newMessage)));
	}

	@Test
	public void notificationSwitchesPersistAndInTheBackgroundANotificationIsPostedAsTheyAllow() throws Exception {
		family();
		ActivityController<UserInfomationActivity> settings = Robolectric.buildActivity(UserInfomationActivity.class).setup();
		settings.get().findViewById(R.id.notificationLayout).performClick();
		ActivityController<NotificationSettingActivity> ns = Robolectric.buildActivity(NotificationSettingActivity.class,
				shadowOf(settings.get()).getNextStartedActivity()).setup();
		// All three switches start on.
		assertTrue(checked(ns.get(), R.id.voice) && checked(ns.get(), R.id.quanboNotifi) && checked(ns.get(), R.id.briritraNotifi));
		ns.get().findViewById(R.id.quanboNotifi).performClick();
		ns.get().findViewById(R.id.voice).performClick();
		ns.pause().stop().destroy();
		ns = Robolectric.buildActivity(NotificationSettingActivity.class).setup();
		// A fresh screen shows the two switches still off, so the choices were stored, not just
		// held by the first screen.
		assertFalse(checked(ns.get(), R.id.voice) || checked(ns.get(), R.id.quanboNotifi));
		assertTrue(checked(ns.get(), R.id.briritraNotifi));
		ns.pause().stop();
		// In the background the poller posts notifications instead of relying on badges.
		inForeground(false);
		linPostsAndInvites();
		startPolling();
		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// Only the invitation is posted, because post notifications were switched off.
		assertEquals(1, posted.size());
		assertEquals("您被邀请加入圈子", posted.get(0).tickerText.toString());
		// Voice is off, so the notification does not ask for the default sound.
		assertEquals(0, posted.get(0).defaults & Notification.DEFAULT_SOUND);
		assertEquals(QuanMainActivity.class.getName(),
				shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
	}

	/** On a device killProcess does not return: nothing after it runs (here the System.exit that would end the JVM). */
	@Implements(Process.class)
	public static class ShadowKilledProcess extends ShadowProcess {
		/**
		 * Every pid passed to killProcess, checked by the crash test.
		 */
		static final List<Integer> KILLED = new ArrayList<Integer>();

		@Implementation
		protected static void killProcess(int pid) {
			KILLED.add(pid);
			// Stops the calling thread as a real kill would, so nothing after killProcess runs.
			throw new ThreadDeath();
		}
	}

	@Test
	@Config(shadows = ShadowKilledProcess.class)
	public void aCrashIsReportedToTheServerAndEndsTheApp() throws Exception {
		family();
		home();
		// The exception is left uncaught on its own thread, so the app's crash handling has to
		// report it.
		Thread worker = new Thread() {
			public void run() {
				throw new IllegalStateException("圈博列表出错");
			}
		};
		worker.start();
		worker.join();
		assertEquals(1, server.crashReports().size());
		String info = server.crashReports().get(0).get("info");
		// The report starts with the message, followed by the anonymous thread class's name.
		assertTrue(info, info.startsWith("圈博列表出错com.briritra.app.BackgroundJobsTest$"));
		assertEquals("1.0", server.crashReports().get(0).get("appVersion"));
		assertTrue(ShadowKilledProcess.KILLED.contains(Process.myPid()));
	}

	private AlertDialog upgradeAsked() throws Exception {
		// A newer version on the server makes the check offer an upgrade.
		server.latestVersion = "1.1";
		// Any APK left from an earlier run is removed, so the existence checks below start clean.
		new File(BriritraApplication.getROOTPATH() + "briritra_test.apk").delete();
		family();
		home();
		waitFor(() -> showingDialog() != null);
		AlertDialog ask = (AlertDialog) showingDialog();
		assertEquals("已经有最新的版本", shadowOf(ask).getTitle().toString());
		assertEquals("圈加 1.1 版已经发布，是否现在下载更新？", shadowOf(ask).getMessage().toString());
		return ask;
	}

	@Test
	public void theDailyCheckFindsANewerVersionAndOnYesDownloadsAndInstallsIt() throws Exception {
		// Yes starts DownLoadApkService once the main looper runs.
		upgradeAsked().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent download = shadowOf(app).getNextStartedService();
		assertEquals(DownLoadApkService.class.getName(), download.getComponent().getClassName());
		Robolectric.buildService(DownLoadApkService.class, download).create().startCommand(0, 1);
		waitFor(() -> "正在下载，请稍后".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installed file holds exactly what the server served for 1.1.
		assertEquals("圈加 1.1", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void aFailedDownloadIsToldAndNotInstalledAndARestartWithoutIntentDoesNotCrash() throws Exception {
		upgradeAsked().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Stopping the server before the service starts makes the download fail.
		server.stop();
		Robolectric.buildService(DownLoadApkService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		waitFor(() -> ShadowToast.showedToast("更新失败，请重新尝试"));
		assertNull(shadowOf(app).getNextStartedActivity());
		// the system restarts the killed (sticky) service with no intent
		Robolectric.buildService(DownLoadApkService.class).create().get().onStartCommand(null, 0, 1);
	}

	@Test
	public void onNoNothingIsDownloadedAndTheCheckWaitsADay() throws Exception {
		upgradeAsked().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(showingDialog());
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(new File(BriritraApplication.getROOTPATH() + "briritra_test.apk").exists());
		// The time of the prompt, which must not change when the app is opened again.
		Long asked = app.getSharedate("updateTime", 0L);
		// Clears Robolectric's record of dialogs, so only a new prompt would count.
		ShadowDialog.reset();
		home();
		// The serial executor runs tasks in order, so this no-op finishing means earlier
		// AsyncTasks such as the version check are done.
		FutureTask<Void> later = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(later);
		later.get();
		// Runs their main-thread follow-ups before the absence of a dialog is asserted.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(showingDialog());
		assertEquals(asked, app.getSharedate("updateTime", 0L));
	}
}
