/*
 * Robolectric tests of the shake-to-match screen, the settings screen's sensitivity, identity and
 * feedback entries, and the profile editor, run against the test server from the base class. Shake
 * tests first give the phone a WiFi DHCP record and an accelerometer with phone(), then a GPS fix
 * with at(), and then feed accelerometer events with shake(). A second user is driven on its own
 * thread by peerShakes, which posts its position through the HTTP layer and answers the match.
 * Much of the screens' work runs off the test thread, so results are awaited with waitFor polling
 * instead of being asserted right after a click.
 */
package com.briritra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briritra.app.activity.AddMemberSelectQuanActivity;
import com.briritra.app.activity.FeedbackActivity;
import com.briritra.app.activity.IdentityCheckActivity;
import com.briritra.app.activity.InformationInputActivity;
import com.briritra.app.activity.PengPengActivity;
import com.briritra.app.activity.QuanMainActivity;
import com.briritra.app.activity.UserInfomationActivity;
import com.briritra.app.activity.UserInfomationEditActivity;
import com.briritra.app.logic.PengyouHttpOperate;
import com.briritra.app.service.SendInformationService;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * 碰碰 (tab 3), the settings tab (sensitivity, 邀请入圈设置, 反馈) and the profile editor, against the stand-in.
 */
public class PengPengSettingsTest extends BriritraTestBase {

	/**
	 * Position of the simulated GPS fix. The peer reports itself 0.002 degrees of latitude north
	 * of it, and the first test expects that distance to produce a match.
	 */
	private static final double LAT = 31.2304, LON = 121.4737;

	/** The other phone, on its own thread: shakes at the place, waits until it is matched, then answers. */
	private Thread peerShakes(final String[] peer, final String answer) {
		// The peer runs on its own thread, so its blocking HTTP calls overlap with the shakes that
		// the test thread sends.
		Thread t = new Thread() {
			public void run() {
				try {
					PengyouHttpOperate pho = operateAs(peer[1]);
					// Arguments are the peer's id, an IP text, the longitude and then the
					// latitude, all as strings.
					pho.sendMatchInfo(peer[0], "0.0.0.0", Double.toString(LON), Double.toString(LAT + 0.002));
					JSONObject js;
					// Polls getMatchInfo every 100 ms for up to 8 seconds until its status is
					// true. The condition assigns js on every pass, so after the loop js holds the
					// last reply received.
					for (long end = System.currentTimeMillis() + 8000; !(js = pho.getMatchInfo(peer[0])).getBoolean("status")
							&& System.currentTimeMillis() < end;)
						Thread.sleep(100);
					// The matched user's id is read from the reply's userinfo. answer ("yes" or
					// "no") decides whether the phone under test sees a connection or a refusal.
					pho.sendConfirmMatch(peer[0], js.getJSONObject("userinfo").get("user_id").toString(), answer);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
		return t;
	}

	/** Taps a view of the current screen and builds the activity that it starts (the current one pauses). */
	private <T extends Activity> ActivityController<T> tap(ActivityController<?> from, int id, Class<T> cls) {
		// Clicks the view, takes the intent that the click queued, and checks that it targets cls.
		from.get().findViewById(id).performClick();
		Intent intent = shadowOf(from.get()).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// The source screen is paused before the new one is set up, the order Android uses when
		// one screen starts another.
		from.pause();
		// The new activity is built from that exact intent, so any extras the source put on it
		// reach it.
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** The phone's parts that 碰碰 uses: an accelerometer, a WiFi connection and (fed by at()) a GPS fix. */
	private void phone() {
		// Gives the WiFi manager a DhcpInfo to return, and registers an accelerometer so the
		// screen finds one when it asks the sensor manager.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	private void at(Activity a) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(LAT);
		l.setLongitude(LON);
		l.setTime(System.currentTimeMillis());
		// The location uses the GPS provider with the current time and is pushed through the
		// shadow location manager.
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		// Runs the queued location callbacks now, so the screen has its fix before the test
		// shakes.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Shakes the phone (x swings by amount) until a dialog shows or 40 moves are made; true if it reacted. */
	private boolean shake(float amount) throws Exception {
		// At most 40 events are sent, which is 20 full swings. The loop stops at the first event
		// after which any dialog is showing.
		for (int i = 0; i < 40; i++) {
			Thread.sleep(15);
			// Even events send x = 0 and odd ones x = amount, with 9.8 on z for gravity, so x
			// swings by amount between neighbouring events; 1.2 gives 0, 1.2, 0, 1.2 and so on.
			// The 15 ms sleep and nanoTime timestamps space the events out in real time.
			shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(SensorEventBuilder
					.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
					.setValues(new float[] { i % 2 == 0 ? 0 : amount, 0, 9.8f }).setTimestamp(System.nanoTime()).build());
			if (showingDialog() != null)
				return true;
		}
		return false;
	}

	private static boolean shown(String message) {
		// Scans every dialog shown so far, not only the latest, so a message already replaced by a
		// later dialog still counts.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (message.equals(message(d)))
				return true;
		return false;
	}

	private static String message(Dialog d) {
		// Returns null when d is null. Otherwise d is cast to AlertDialog, and String.valueOf
		// turns a null message into the text "null".
		return d == null ? null : String.valueOf(shadowOf((AlertDialog) d).getMessage());
	}

	@Test
	public void shakeMatchesTheOtherUserWhoIsThenPutIntoACircle() throws Exception {
		// Element 0 of the returned array is the peer's user id (parsed as an int for friendId
		// below), and element 1 is what operateAs takes.
		String[] lin = otherUser("13900000002", "林");
		String me = login("13900000001", "123456", "王");
		// Creates the circle that the matched friend is later put into; the selection screen lists
		// it by this name.
		new PengyouHttpOperate(app).setNewGroup(me, "同事", "1");
		phone();
		ActivityController<QuanMainActivity> quan = Robolectric.buildActivity(QuanMainActivity.class).setup();
		// shake() counts any showing dialog as a reaction, so any dialog that QuanMainActivity
		// shows on start must be gone first.
		waitFor(() -> showingDialog() == null);
		final PengPengActivity pp = tap(quan, R.id.pengpeng, PengPengActivity.class).get();
		at(pp);
		Thread peer = peerShakes(lin, "yes");
		// Gives the peer time to send its position before this phone shakes.
		Thread.sleep(200);
		assertTrue(shake(1.2f));
		// The first dialog is the connecting message. It is later replaced by a prompt that names
		// the peer.
		assertEquals("正在连接好友", message(showingDialog()));
		waitFor(() -> "确定和林连接？".equals(message(showingDialog())));
		((AlertDialog) showingDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work that the positive click posted before the waiting dialog is looked for.
		shadowOf(Looper.getMainLooper()).idle();
		// shown() is used because the waiting dialog may already have been replaced by the time of
		// this check.
		assertTrue(shown("等待好友确认"));
		waitFor(() -> shadowOf(pp).peekNextStartedActivity() != null);
		// Joins the peer so that its confirm call has returned before the started intent is read
		// and consumed.
		peer.join();
		Intent intent = shadowOf(pp).getNextStartedActivity();
		assertEquals(Integer.parseInt(lin[0]), intent.getIntExtra("friendId", 0));
		AddMemberSelectQuanActivity select = Robolectric.buildActivity(AddMemberSelectQuanActivity.class, intent).setup().get();
		ListView list = (ListView) select.findViewById(R.id.selectGroupList);
		// Creates the list's child views, so getChildAt(0) returns the row for the first circle.
		shadowOf(list).populateItems();
		assertEquals("同事", ((TextView) list.getChildAt(0).findViewById(R.id.quanName)).getText().toString());
		list.getChildAt(0).performClick();
		select.findViewById(R.id.rightButton).performClick();
		// Selecting the row and pressing the right button adds the friend; success is shown as a
		// toast naming the circle.
		waitFor(() -> "已加入\"同事\"圈".equals(ShadowToast.getTextOfLatestToast()));
		// Checks, acting as the peer, that the circle now appears in the peer's invitation list on
		// the server.
		JSONObject invites = operateAs(lin[1]).getInviteMeGroup(lin[0]);
		assertEquals("同事", invites.getJSONArray("groups").getJSONObject(0).getString("group_name"));
	}

	@Test
	public void aGentleShakeNeedsALowerSensitivityAndAloneFindsNobody() throws Exception {
		login("13900000001", "123456", "王");
		phone();
		ActivityController<UserInfomationActivity> settings = Robolectric.buildActivity(UserInfomationActivity.class).setup();
		ActivityController<PengPengActivity> pp = tap(settings, R.id.pengpeng, PengPengActivity.class);
		at(pp.get());
		// With the stored default sensitivity, a 0.6 swing draws no dialog in 40 events.
		assertFalse(shake(0.6f));
		settings = tap(pp, R.id.setting, UserInfomationActivity.class);
		settings.get().findViewById(R.id.sensitityLayout).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("碰碰灵敏度", shadowOf(dialog).getTitle().toString());
		SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.sensitivity_dialog_seekbar);
		// The seek bar opens at 5. Setting it to 2 and closing the dialog stores "2" under the
		// "sensitivity" shared key.
		assertEquals(5, seekBar.getProgress());
		seekBar.setProgress(2);
		dialog.findViewById(R.id.closeButton).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("2", app.getSharedate("sensitivity"));
		// A new shake screen is built after the save, and the same 0.6 swing now brings up the
		// connecting dialog.
		pp = tap(settings, R.id.pengpeng, PengPengActivity.class);
		at(pp.get());
		assertTrue(shake(0.6f));
		assertEquals("正在连接好友", message(showingDialog()));
		// No peer is shaking here, so the match ends with the no-user message.
		waitFor(() -> "没有匹配到用户".equals(message(showingDialog())));
	}

	@Test
	public void whenTheOtherSideSaysNoTheConnectionFails() throws Exception {
		String[] lin = otherUser("13900000002", "林");
		login("13900000001", "123456", "王");
		phone();
		// The shake screen is built directly, so no start-up dialog from QuanMainActivity is
		// involved.
		final PengPengActivity pp = Robolectric.buildActivity(PengPengActivity.class).setup().get();
		at(pp);
		Thread peer = peerShakes(lin, "no");
		Thread.sleep(200);
		assertTrue(shake(1.2f));
		waitFor(() -> "确定和林连接？".equals(message(showingDialog())));
		((AlertDialog) showingDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The peer's "no" is reported in a toast that names the peer.
		waitFor(() -> "连接失败，林没有确认连接".equals(ShadowToast.getTextOfLatestToast()));
		peer.join();
		// After the refusal no further screen is started.
		assertNull(shadowOf(pp).peekNextStartedActivity());
	}

	@Test
	public void identityCheckShowsAndSavesTheServersValue() throws Exception {
		final String me = login("13900000001", "123456", "王");
		final PengyouHttpOperate pho = new PengyouHttpOperate(app);
		// Sets confirm_add_group to "1" on the server before the screen opens. The screen must
		// then check its check radio and save "1" as the "identity" shared value.
		pho.sendConfirm(me, "confirm_add_group", "1");
		ActivityController<UserInfomationActivity> settings = Robolectric.buildActivity(UserInfomationActivity.class).setup();
		final IdentityCheckActivity ic = tap(settings, R.id.identityLayout, IdentityCheckActivity.class).get();
		waitFor(() -> ((RadioButton) ic.findViewById(R.id.checkRadio)).isChecked());
		assertEquals("1", app.getSharedate("identity"));
		ic.findViewById(R.id.publicRadio).performClick();
		// Clicking the public radio must send "0" to the server; the save is awaited because it
		// runs in the background.
		waitFor(() -> "0".equals(pho.getConfirm(me, "confirm_add_group").getString("value")));
	}

	@Test
	public void feedbackSendsTheTextAndShowsThePickedPicture() throws Exception {
		final String me = login("13900000001", "123456", "王");
		ActivityController<UserInfomationActivity> settings = Robolectric.buildActivity(UserInfomationActivity.class).setup();
		final FeedbackActivity fb = tap(settings, R.id.feedbackLayout, FeedbackActivity.class).get();
		// Attaches a camera picture before the text is entered, and the preview must show it.
		takePhoto(fb, R.id.getImage);
		assertNotNull(((ImageView) fb.findViewById(R.id.showImage)).getDrawable());
		((EditText) fb.findViewById(R.id.quanboEditText)).setText("摇一摇很好用");
		fb.findViewById(R.id.rightButton).performClick();
		waitFor(() -> fb.isFinishing());
		assertEquals("提交成功，感谢您对我们的产品进行评价", ShadowToast.getTextOfLatestToast());
		// server.feedbacks() lists what the server received. Entry 0 must carry the text, the
		// sender's id from login, and an image field.
		assertEquals("摇一摇很好用", server.feedbacks().get(0).get("comment"));
		assertEquals(me, server.feedbacks().get(0).get("user_id"));
		assertNotNull("the picture is sent along", server.feedbacks().get(0).get("image"));
	}

	/** Picks "拍照" in the screen's picture dialog and answers the camera with a photo. */
	private void takePhoto(Activity a, int trigger) {
		a.findViewById(trigger).performClick();
		// Item 0 of the picture dialog is the camera choice, whose start must be an
		// ACTION_IMAGE_CAPTURE intent.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());
		// The result returns a 40x30 bitmap under "data", the extra in which a capture intent
		// without an output file returns its thumbnail.
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
	}

	/** Starts what the profile editor asked for: SendInformationService, as the system would. */
	private void runStartedService(Activity from) {
		// Robolectric does not run started services by itself. The service's intent is therefore
		// taken from the shadow, and an instance is built, created and given one start command
		// with startId 1.
		Intent intent = shadowOf(from).getNextStartedService();
		assertEquals(SendInformationService.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(SendInformationService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void profileEditorSavesEachFieldAndTheSettingsScreenShowsIt() throws Exception {
		final String me = login("13900000001", "123456", "王");
		final PengyouHttpOperate pho = new PengyouHttpOperate(app);
		final ActivityController<UserInfomationActivity> settings = Robolectric.buildActivity(UserInfomationActivity.class).setup();
		// Waits until settings shows the current name, so that the later change to the new
		// nickname can be told apart from the initial load.
		waitFor(() -> "王".equals(((TextView) settings.get().findViewById(R.id.userNameText)).getText().toString()));
		final UserInfomationEditActivity edit = tap(settings, R.id.editInfomationBtn, UserInfomationEditActivity.class).get();
		String[] keys = { "userName", "address", "profession", "signname" };
		String[] values = { "小王", "上海市浦东新区世纪大道一号", "工程师", "你好" };
		// Each pair is the layout to tap and the view that shows the saved value. keys, values and
		// ids are parallel by index.
		int[][] ids = { { R.id.userNameLayout, R.id.userNameText }, { R.id.userAddressLayout, R.id.userAddressText },
				{ R.id.userProfessLayout, R.id.professionText }, { R.id.signNameLayout, R.id.signNameInput } };
		for (int i = 0; i < keys.length; i++) {
			edit.findViewById(ids[i][0]).performClick();
			IntentForResult request = shadowOf(edit).getNextStartedActivityForResult();
			assertEquals(keys[i], request.intent.getStringExtra("key"));
			// The input screen is built from the intent that the editor asked to start for a
			// result, so it gets the field's "key" extra.
			final InformationInputActivity input = Robolectric.buildActivity(InformationInputActivity.class, request.intent).setup().get();
			((EditText) input.findViewById(R.id.userInformationText)).setText(values[i]);
			input.findViewById(R.id.rightButton).performClick();
			waitFor(() -> input.isFinishing());
			// The input screen finishes with result code 10, and receiveResult hands that code and
			// its intent to the editor as the system would.
			assertEquals(10, shadowOf(input).getResultCode());
			shadowOf(edit).receiveResult(request.intent, 10, shadowOf(input).getResultIntent());
			// The address comes back cut to its first 10 characters: the 13-character input loses
			// its last three. The server's stored address at the end is cut the same way.
			assertEquals(i == 1 ? "上海市浦东新区世纪大" : values[i], ((TextView) edit.findViewById(ids[i][1])).getText().toString());
		}
		edit.findViewById(R.id.femaleBtn).performClick();
		// Choosing a gender starts SendInformationService, which has to be run by hand here.
		runStartedService(edit);
		edit.findViewById(R.id.userBirthdayLayout).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so month 4 is May and the field shows 1992-05-20.
		date.updateDate(1992, 4, 20);
		date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1992-05-20", ((TextView) edit.findViewById(R.id.birthdayInput)).getText().toString());
		runStartedService(edit);
		new File(app.getIMAGE_PATH()).mkdirs(); // the app's folder on the card, made at its first start
		// The photo goes through the same picture dialog and camera answer as the feedback screen,
		// and then another service start.
		takePhoto(edit, R.id.editPhotoLayout);
		runStartedService(edit);
		// Polls until the server's avatar field is non-empty. The avatar is then expected as a
		// file named after that value, with a .jpg suffix, under the image path.
		waitFor(() -> !"".equals(pho.getUserInformation(me, null).getJSONObject("userinfo").getString("avatar")));
		JSONObject info = pho.getUserInformation(me, null).getJSONObject("userinfo");
		waitFor(() -> new File(app.getIMAGE_PATH() + info.getString("avatar") + ".jpg").exists());
		// All six server fields are compared as one string, so a failure shows every value at
		// once; gender is stored as "female".
		assertEquals("[小王, 上海市浦东新区世纪大, 工程师, 你好, female, 1992-05-20]", Arrays.toString(new String[] { info.getString("nickname"),
				info.getString("address"), info.getString("occupation"), info.getString("signature"), info.getString("gender"), info.getString("birthday") }));
		edit.findViewById(R.id.leftButton).performClick();
		assertTrue(edit.isFinishing());
		// Resuming settings must make it show the new nickname and a photo.
		settings.resume();
		waitFor(() -> "小王".equals(((TextView) settings.get().findViewById(R.id.userNameText)).getText().toString())
				&& ((ImageView) settings.get().findViewById(R.id.userPhotoImg)).getDrawable() != null);
	}

	@Test
	public void aRefusalOfTheServerIsShown() throws Exception {
		login("13900000001", "123456", "王");
		// Replacing the saved session id makes the server refuse the calls that follow, which
		// shows up as the expired-login toast.
		app.editSharedate("sessionId", "expired");
		final IdentityCheckActivity ic = Robolectric.buildActivity(IdentityCheckActivity.class).setup().get();
		waitFor(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		ic.findViewById(R.id.checkRadio).performClick();
		// A refused save of the identity choice is reported with the network-failure toast, not
		// the expired-login text.
		waitFor(() -> "网络连接失败，请检查网络后重新尝试。".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue("the unsaved choice is taken back", ((RadioButton) ic.findViewById(R.id.publicRadio)).isChecked());
		// Built with the extras the editor passes: the current value, a label tag and the field
		// key.
		final InformationInputActivity input = Robolectric.buildActivity(InformationInputActivity.class,
				new Intent().putExtra("value", "王").putExtra("tag", "昵称").putExtra("key", "userName")).setup().get();
		((EditText) input.findViewById(R.id.userInformationText)).setText("小王");
		input.findViewById(R.id.rightButton).performClick();
		waitFor(() -> showingDialog() != null);
		// When the input screen's save is refused, it shows the expired-login text as a dialog
		// title and does not finish.
		assertEquals("登录已失效，请重新登录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(input.isFinishing());
		// the profile editor shows the refusal of a save, and its failure with no connection
		UserInfomationEditActivity edit = Robolectric.buildActivity(UserInfomationEditActivity.class).setup().get();
		edit.findViewById(R.id.femaleBtn).performClick();
		runStartedService(edit);
		waitFor(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		// Stopping the server turns the next save from a refusal into a connection failure with
		// its own toast.
		server.stop();
		edit.findViewById(R.id.maleBtn).performClick();
		runStartedService(edit);
		waitFor(() -> "网络连接失败，请检查网络后重新尝试。".equals(ShadowToast.getTextOfLatestToast()));
	}
}
