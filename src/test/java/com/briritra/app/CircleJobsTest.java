/*
 * Drives the app's circle screens under Robolectric against the backend stub, checking both what
 * the screens show and what the server records afterwards. Tests build their accounts and circles
 * directly through PengyouHttpOperate (world, invitedBy, circle), switching users by rewriting the
 * session in the app's shared data, then open screens and follow each activity they start with
 * started(). Lists and grids load on background threads, so every read waits through waitFor until
 * an adapter is set. asks() reads a user's circles back from the server as name-plus-state
 * strings, so the server side of an action is checked in one assertion. A fake contacts provider,
 * installed before each test, supplies the phone book.
 */
package com.briritra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briritra.app.activity.AddMemberSelectQuanActivity;
import com.briritra.app.activity.AddQuanActivity;
import com.briritra.app.activity.AddQuanFromQuanFriendActivity;
import com.briritra.app.activity.AddQuanNameActivity;
import com.briritra.app.activity.CreateQuanboActivity;
import com.briritra.app.activity.FriendListActivity;
import com.briritra.app.activity.GroupMemberActivity;
import com.briritra.app.activity.InviteMeQuanActivity;
import com.briritra.app.activity.MyJoinedQuanActivity;
import com.briritra.app.activity.MyQuanActivity;
import com.briritra.app.activity.QuanMainActivity;
import com.briritra.app.logic.CnToSpell;
import com.briritra.app.logic.PengyouHttpOperate;
import com.briritra.app.pojo.Group;
import com.briritra.app.pojo.UserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/**
 * The circle (圈子) jobs, from the 圈子 tab (QuanMainActivity, which the footer opens) against the stand-in.
 */
public class CircleJobsTest extends BriritraTestBase {

	private static final String PW = "123456";
	/**
	 * Every account uses PW; ME is the phone's own user (张三), BAI and DORA own or join circles
	 * with it.
	 */
	private static final String ME = "13900000001", BAI = "13900000002", DORA = "13900000004";

	/** The phone's contacts, as the device hands the phone numbers out: sorted by the names' pinyin. */
	public static class PhoneContacts extends ContentProvider {
		/**
		 * Seven contacts in mixed scripts, unsorted; the contact-list assertions expect six rows,
		 * without 客服.
		 */
		static final String[][] PEOPLE = { { "王小明", "13811110001" }, { "Alice", "+8613811110002" }, { "李雷", "13811110003" },
				{ "Bob", "13811110004" }, { "阿芳", "13811110005" }, { "8哥", "13811110006" }, { "客服", "10086" } };

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			List<String[]> people = new ArrayList<String[]>(Arrays.asList(PEOPLE));
			// Sorting by lower-cased pinyin puts Chinese and Latin names into one alphabetical
			// order, which the contact list and its letter headers are asserted against.
			people.sort(Comparator.comparing((String[] p) -> CnToSpell.toPinYin(p[0]).toLowerCase()));
			// The cursor takes the caller's projection; MatrixCursor's row builder ignores
			// add(column, value) for columns not in it, so any projection of these three columns
			// works. Row ids start at 1.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (int i = 0; i < people.size(); i++)
				cursor.newRow().add(Phone._ID, i + 1).add(Phone.NUMBER, people.get(i)[1]).add(Phone.DISPLAY_NAME, people.get(i)[0]);
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		/**
		 * The provider is read-only: inserts, deletes and updates change nothing.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * User ids of the three accounts, set only by world(), invitedBy() or a test's own login.
	 */
	private String me, bai, dora;

	@Before
	public void setUpContacts() {
		// Registered under the contacts authority before each test, so the app's ContactsContract
		// queries reach PhoneContacts instead of an empty provider.
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
	}

	/**
	 * A new operate on the app each time, so every call carries whichever session is in the shared
	 * data at that moment.
	 */
	private PengyouHttpOperate pho() {
		return new PengyouHttpOperate(app);
	}

	/** Switches the phone to an account made before (as its user would log in). */
	private void as(String mobile) throws Exception {
		// Writes the same keys as the base's login(), so every later pho() call and screen acts as
		// this user.
		JSONObject js = pho().userLogin(mobile, PW);
		app.editSharedate("sessionId", js.getString("session"));
		app.editSharedate("userID", js.get("user_id").toString());
		app.editSharedate("nickname", js.getString("nickname"));
	}

	private String circle(String name) throws Exception {
		// Owner is the userID currently saved, so this must follow as() or login(); returns the id
		// from the response's group object.
		return pho().setNewGroup(app.getSharedate("userID"), name, "1").getJSONObject("group").get("group_id").toString();
	}

	private void inviteMe(String owner, String circle) throws Exception {
		// Invites by mobile through the JSON array rather than by user id, so it works before ME
		// has registered.
		pho().setGroupUser(owner, circle, null, "[{\"mobile\":\"" + ME + "\",\"nickname\":\"张三\"}]");
	}

	/** 白雪 owns 篮球, which I (张三) joined; I own 同学, which 白雪 joined and Dora is invited to. */
	private void world() throws Exception {
		// Order matters: 白雪 invites ME's number to 篮球 before ME exists, then ME registers and
		// joins it.
		dora = register(DORA, PW, "Dora");
		bai = register(BAI, PW, "白雪");
		as(BAI);
		String basketball = circle("篮球");
		inviteMe(bai, basketball);
		me = login(ME, PW, "张三");
		pho().joinGroup(me, basketball);
		String classmates = circle("同学");
		// Invites by user id, comma-separated; only 白雪 accepts below, so Dora stays invited and
		// never joins.
		pho().setGroupUser(me, classmates, bai + "," + dora, "");
		as(BAI);
		pho().joinGroup(bai, classmates);
		// Ends as ME, so each test starts with 张三 logged in; the grid then reads 创建圈子, 篮球, 同学.
		as(ME);
	}

	/** The 圈子 tab (what the footer's 圈子 button starts) once its 我的圈子 grid has loaded. */
	private QuanMainActivity circlesTab() throws Exception {
		// setup() runs create, start and resume; the grid is filled later by background work,
		// hence the wait.
		QuanMainActivity tab = Robolectric.buildActivity(QuanMainActivity.class).setup().get();
		waitFor(() -> grid(tab).getAdapter() != null);
		return tab;
	}

	private GridView grid(QuanMainActivity tab) {
		// The tab hosts its pages as child activities; "myQuan" is the one holding the 我的圈子 grid.
		return (GridView) tab.getLocalActivityManager().getActivity("myQuan").findViewById(R.id.quanGrid);
	}

	/** The 邀请我的 tab's list, once loaded. */
	private ListView invitations(QuanMainActivity tab) throws Exception {
		// The 邀请我的 child is looked up after the click that switches to it.
		tab.findViewById(R.id.inviteMeQuan).performClick();
		ListView list = (ListView) tab.getLocalActivityManager().getActivity("inviteMeQuan").findViewById(R.id.inviteQuanList);
		waitFor(() -> list.getAdapter() != null);
		return list;
	}

	private <T extends Activity> ListView loaded(T activity, int listId) throws Exception {
		ListView list = (ListView) activity.findViewById(listId);
		waitFor(() -> list.getAdapter() != null);
		return list;
	}

	/** What the rows of a list or grid show in one of their TextViews ("" where a row hides it). */
	private List<String> texts(AdapterView<?> list, int textId) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are built fresh from the adapter with no convertView, so they show the
			// adapter's current data, and clicks on them run the adapter's own listeners.
			TextView text = (TextView) row(list, i, textId);
			texts.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : "");
		}
		return texts;
	}

	private View row(AdapterView<?> list, int position, int viewId) {
		return list.getAdapter().getView(position, null, list).findViewById(viewId);
	}

	private String text(Activity activity, int textId) {
		return ((TextView) activity.findViewById(textId)).getText().toString();
	}

	/** Waits for the app to start an activity of that class, and starts it. */
	private <T extends Activity> T started(Class<T> cls) throws Exception {
		// Only the next recorded start is checked, so a start of another class that no test
		// consumed makes this time out.
		waitFor(() -> {
			Intent next = shadowOf(app).peekNextStartedActivity();
			return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName());
		});
		return Robolectric.buildActivity(cls, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	/** Waits for the SMS composer that the app opens. */
	private Intent smsComposer() throws Exception {
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent sms = shadowOf(app).getNextStartedActivity();
		// The SMS composer is told apart from other starts by its MIME type.
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		return sms;
	}

	private AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The circles of that user on the server, each with its state (C, J, P, Y). */
	private String asks(String userId) throws Exception {
		String asks = "";
		// Owned and invited circles are joined as name directly followed by state, e.g. "篮球C 同学J";
		// a user with none gives "".
		for (JSONObject js : new JSONObject[] { pho().getAllMyGroup(userId), pho().getInviteMeGroup(userId) })
			for (int i = 0; i < js.getJSONArray("groups").length(); i++)
				asks += " " + js.getJSONArray("groups").getJSONObject(i).getString("group_name") + js.getJSONArray("groups").getJSONObject(i).getString("ask");
		return asks.trim();
	}

	@Test
	public void createCircle() throws Exception {
		login(ME, PW, "张三");
		QuanMainActivity tab = circlesTab();
		assertEquals(Arrays.asList("创建圈子"), texts(grid(tab), R.id.quanText));
		// Cell 0 is the 创建圈子 cell, the only one when the user has no circles.
		shadowOf(grid(tab)).performItemClick(0);
		AddQuanNameActivity name = started(AddQuanNameActivity.class);
		assertEquals("创建圈子", text(name, R.id.title));
		name.findViewById(R.id.rightButton).performClick();
		// An empty name is refused with a toast and starts nothing.
		assertEquals("请输入圈子的名称", ShadowToast.getTextOfLatestToast());
		((TextView) name.findViewById(R.id.quanNameEdit)).setText("同学");
		name.findViewById(R.id.rightButton).performClick();
		assertEquals("添加圈子成员", text(started(AddQuanActivity.class), R.id.title));
		// A new tab reloads from the server, so the created circle shows up.
		assertEquals(Arrays.asList("创建圈子", "同学"), texts(grid(circlesTab()), R.id.quanText));
	}

	@Test
	public void twentyFirstCircleIsRefused() throws Exception {
		login(ME, PW, "张三");
		// Twenty circles are made through the API; the grid's create cell then refuses with a
		// toast and starts nothing.
		for (int i = 1; i <= 20; i++)
			circle("圈" + i);
		shadowOf(grid(circlesTab())).performItemClick(0);
		assertEquals("最多只能创建20个圈子", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());

		// The second way in opens the name screen; the refusal comes only after submitting, as a
		// dialog that waitFor polls for.
		Robolectric.buildActivity(CreateQuanboActivity.class).setup().get().findViewById(R.id.createQuanBtn).performClick();
		AddQuanNameActivity name = started(AddQuanNameActivity.class);
		((TextView) name.findViewById(R.id.quanNameEdit)).setText("第二十一");
		name.findViewById(R.id.rightButton).performClick();
		waitFor(() -> "您最多只能创建20个圈子".equals(shadowOf(dialog()).getMessage().toString()));
	}

	@Test
	public void addMembersFromContactsAndCircleFriends() throws Exception {
		world();
		circle("旅行");
		// 旅行 is the newest circle, in cell 3 after 创建圈子, 篮球 and 同学.
		shadowOf(grid(circlesTab())).performItemClick(3);
		started(MyQuanActivity.class).findViewById(R.id.addMember).performClick();
		AddQuanActivity add = started(AddQuanActivity.class);
		TextView footer = (TextView) add.findViewById(R.id.addMemberButton);
		Activity contacts = add.getLocalActivityManager().getActivity("from_contact");
		ListView list = loaded(contacts, R.id.contactList);
		footer.performClick();
		assertEquals("请选择要添加的成员", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("8哥", "阿芳", "Alice", "Bob", "李雷", "王小明"), texts(list, R.id.userName));
		// A letter shows only on the first row of its group; Alice shares A with 阿芳, so her header
		// is hidden.
		assertEquals(Arrays.asList("#", "A", "", "B", "L", "W"), texts(list, R.id.alpha));
		View bar = contacts.findViewById(R.id.MyLetterListView01);
		// If the bar has 27 equal slots, # then A to Z, a touch at 12.5/27 of its height lands in
		// the middle of slot 12.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 12.5f * bar.getHeight() / 27, 0)); // L
		// Touching L selects 李雷, the first L row, at position 4.
		assertEquals(4, list.getSelectedItemPosition());
		shadowOf(list).performItemClick(4);
		// Selects 李雷 and Alice; the footer counts picks from both pages.
		shadowOf(list).performItemClick(2);
		waitFor(() -> footer.getText().toString().equals("选择了2个成员"));

		add.findViewById(R.id.addFromQuanFriend).performClick();
		// Only circle members who joined are circle friends: 白雪, not Dora.
		ListView friends = loaded(add.getLocalActivityManager().getActivity("from_friend"), R.id.contactList);
		assertEquals(Arrays.asList("白雪"), texts(friends, R.id.userName));
		shadowOf(friends).performItemClick(0);
		waitFor(() -> footer.getText().toString().equals("选择了3个成员"));
		footer.performClick();
		Intent sms = smsComposer();
		// Only picked contacts go to the SMS, each followed by ";"; 白雪 has an account and is
		// invited through the server instead.
		assertEquals("+8613811110002;13811110003;", sms.getStringExtra("address"));
		assertEquals("我是张三，邀请您加入我在圈加的圈子“旅行”。下载圈加：" + server.getBaseUrl() + "download/briritra.apk",
				sms.getStringExtra("sms_body"));
		assertTrue(add.isFinishing());

		as(BAI);
		assertEquals("篮球C 同学J 旅行Y", asks(bai));
		// 李雷 registers with the texted number and sees 旅行 as an invitation, so invitations follow
		// the mobile number.
		login("13811110003", PW, "李雷");
		assertEquals(Arrays.asList("旅行"), texts(invitations(circlesTab()), R.id.quanText));
	}

	@Test
	public void browseMyCirclesAndInvitations() throws Exception {
		world();
		as(DORA);
		pho().setGroupUser(dora, circle("旅行"), me, "");
		as(ME);
		QuanMainActivity tab = circlesTab();
		assertEquals(Arrays.asList("创建圈子", "篮球", "同学"), texts(grid(tab), R.id.quanText));
		// The create cell hides its count; each circle counts 2 here.
		assertEquals(Arrays.asList("", "2", "2"), texts(grid(tab), R.id.quanCount));
		shadowOf(grid(tab)).performItemClick(1);
		assertEquals("篮球", text(started(MyJoinedQuanActivity.class), R.id.title));
		shadowOf(grid(tab)).performItemClick(2);
		assertEquals("同学", text(started(MyQuanActivity.class), R.id.title));
		ListView invitations = invitations(tab);
		assertEquals(Arrays.asList("旅行"), texts(invitations, R.id.quanText));
		assertEquals(Arrays.asList("Dora"), texts(invitations, R.id.ownerName));
	}

	private MyQuanActivity myCircle(int cell) throws Exception {
		shadowOf(grid(circlesTab())).performItemClick(cell);
		MyQuanActivity mine = started(MyQuanActivity.class);
		loaded(mine, R.id.memberList);
		return mine;
	}

	@Test
	public void ownerSeesMembersReinvitesAndRemoves() throws Exception {
		// The stub's clock runs 25 hours behind only while world() sends its invitations.
		server.clockOffsetMs = -25 * 3600 * 1000L; // the invitations were sent a day ago
		world();
		server.clockOffsetMs = 0;
		MyQuanActivity mine = myCircle(2);
		ListView members = (ListView) mine.findViewById(R.id.memberList);
		assertEquals("张三", text(mine, R.id.ownerNickname));
		assertEquals(Arrays.asList("白雪", "Dora"), texts(members, R.id.userName));
		// Dora has not joined, so her status is hidden and her row offers 重新邀请.
		assertEquals(Arrays.asList("已加入", ""), texts(members, R.id.memberStatus));
		row(members, 1, R.id.reInvite).performClick();
		Intent sms = smsComposer();
		assertEquals(DORA, sms.getStringExtra("address"));
		assertTrue(sms.getStringExtra("sms_body").startsWith("Dora，您好！我是张三，邀请您加入我在圈加的圈子“同学”"));

		mine.findViewById(R.id.manageMember).performClick();
		row(members, 0, R.id.deleteMember).performClick();
		assertEquals("确定要将白雪从圈子中删除？", shadowOf(dialog()).getMessage().toString());
		// Cancelling the dialog keeps 白雪; the second tap and confirmation remove her.
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		row(members, 0, R.id.deleteMember).performClick();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> members.getAdapter().getCount() == 1);
		assertEquals(Arrays.asList("Dora"), texts(members, R.id.userName));
		as(BAI);
		// After removal 白雪's only circle is her own 篮球.
		assertEquals("篮球C", asks(bai));
	}

	@Test
	public void ownerShieldsRenamesAndDeletes() throws Exception {
		world();
		MyQuanActivity mine = myCircle(2);
		assertEquals("屏蔽圈子", text(mine, R.id.shieldText));
		mine.findViewById(R.id.shieldGroup).performClick();
		started(QuanMainActivity.class);
		// Shielding an owned circle turns its state from C to P; the screen returns to the tab.
		assertEquals("篮球J 同学P", asks(me));
		mine = myCircle(2);
		assertEquals("解除屏蔽", text(mine, R.id.shieldText));
		mine.findViewById(R.id.shieldGroup).performClick();
		started(QuanMainActivity.class);
		assertEquals("篮球J 同学C", asks(me));

		// The screens are rebuilt from the grid each time so they reread the changed state.
		myCircle(2).findViewById(R.id.editQuanName).performClick();
		AddQuanNameActivity name = started(AddQuanNameActivity.class);
		assertEquals("更改圈名", text(name, R.id.title));
		assertEquals("同学", text(name, R.id.quanNameEdit));
		((TextView) name.findViewById(R.id.quanNameEdit)).setText("老同学");
		name.findViewById(R.id.rightButton).performClick();
		// Saving the new name returns to the circle screen, titled with it.
		mine = started(MyQuanActivity.class);
		assertEquals("老同学", text(mine, R.id.title));
		mine.findViewById(R.id.deleteQuan).performClick();
		assertEquals("确定要删除这个圈子吗?", shadowOf(dialog()).getMessage().toString());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		started(QuanMainActivity.class);
		// Deleting returns to the tab with a toast, and the circle is gone from the server.
		assertEquals("删除圈子\"老同学\"成功。", ShadowToast.getTextOfLatestToast());
		assertEquals("篮球J", asks(me));
	}

	@Test
	public void memberShieldsAndLeaves() throws Exception {
		world();
		shadowOf(grid(circlesTab())).performItemClick(1);
		MyJoinedQuanActivity joined = started(MyJoinedQuanActivity.class);
		ListView members = loaded(joined, R.id.memberList);
		assertEquals("白雪", text(joined, R.id.ownerNickname));
		assertEquals(Arrays.asList("张三"), texts(members, R.id.userName));
		assertEquals(Arrays.asList("已加入"), texts(members, R.id.memberStatus));
		joined.findViewById(R.id.shieldButton).performClick();
		started(QuanMainActivity.class);
		// A member's shield changes only their own entry, from J to P.
		assertEquals("篮球P 同学C", asks(me));

		shadowOf(grid(circlesTab())).performItemClick(1);
		joined = started(MyJoinedQuanActivity.class);
		assertEquals("解除屏蔽", text(joined, R.id.shieldButton));
		joined.findViewById(R.id.shieldButton).performClick();
		started(QuanMainActivity.class);
		assertEquals("篮球J 同学C", asks(me));
		// Leaving through the second screen also returns to the tab; 篮球 is then gone from the
		// grid.
		joined.findViewById(R.id.exitButton).performClick();
		started(QuanMainActivity.class);
		assertEquals(Arrays.asList("创建圈子", "同学"), texts(grid(circlesTab()), R.id.quanText));
	}

	/** Dora, who shares no circle with me, invites my mobile to her circles before I register. */
	private void invitedBy(String... circles) throws Exception {
		dora = register(DORA, PW, "Dora");
		as(DORA);
		for (String name : circles)
			inviteMe(dora, circle(name));
		me = login(ME, PW, "张三");
	}

	@Test
	public void acceptAndRefuseInvitations() throws Exception {
		// Four invitations, in the order they were sent.
		invitedBy("旅行", "读书", "电影", "美食");
		ListView list = invitations(circlesTab());
		assertEquals(Arrays.asList("旅行", "读书", "电影", "美食"), texts(list, R.id.quanText));
		// Accepting 旅行 drops it from the list; row 0 is then 读书, which is refused.
		row(list, 0, R.id.agreeJoinedButton).performClick();
		waitFor(() -> list.getAdapter().getCount() == 3);
		row(list, 0, R.id.disagreeJoinedButton).performClick();
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals(Arrays.asList("电影", "美食"), texts(list, R.id.quanText));
		// A refused circle disappears from the server's lists altogether, unlike an accepted one
		// (J).
		assertEquals("旅行J 电影Y 美食Y", asks(me));

		shadowOf(list).performItemClick(0);
		InviteMeQuanActivity invite = started(InviteMeQuanActivity.class);
		assertEquals("电影", text(invite, R.id.title));
		waitFor(() -> text(invite, R.id.ownerNickname).equals("Dora"));
		invite.findViewById(R.id.joinButton).performClick();
		started(QuanMainActivity.class);
		// The list is the one read before the join and still shows 电影, 美食, so row 1 is 美食, as the
		// title check confirms.
		row(list, 1, R.id.showMemberButton).performClick();
		InviteMeQuanActivity food = started(InviteMeQuanActivity.class);
		assertEquals("美食", text(food, R.id.title));
		food.findViewById(R.id.notJoinButton).performClick();
		started(QuanMainActivity.class);
		assertEquals("旅行J 电影J", asks(me));
		assertEquals(0, invitations(circlesTab()).getAdapter().getCount());
	}

	@Test
	public void withdrawnInvitationIsRefused() throws Exception {
		invitedBy("旅行");
		ListView list = invitations(circlesTab());
		// The id is read while the invitation stands; the server copy is then deleted, but the
		// list on screen still shows it.
		String trip = pho().getInviteMeGroup(me).getJSONArray("groups").getJSONObject(0).get("group_id").toString();
		as(DORA);
		pho().deleteGroupByGroupId(dora, trip);
		as(ME);
		row(list, 0, R.id.agreeJoinedButton).performClick();
		waitFor(() -> "该圈子不存在".equals(ShadowToast.getTextOfLatestToast()));
		// The refused accept leaves the row in place.
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void memberProfileAndAddToMyCircle() throws Exception {
		world();
		File avatar = File.createTempFile("avatar", ".png");
		try (FileOutputStream out = new FileOutputStream(avatar)) {
			// An 8×8 PNG written to a temp file serves as the uploaded photo.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		as(BAI);
		pho().sendUserInformation(Integer.valueOf(bai), "白雪", "爱打篮球", "female", "1990-05-01", "设计师", avatar.getPath(), "北京");
		as(ME);
		circle("旅行");
		shadowOf(grid(circlesTab())).performItemClick(1);
		MyJoinedQuanActivity joined = started(MyJoinedQuanActivity.class);
		loaded(joined, R.id.memberList);
		joined.findViewById(R.id.groupCreate).performClick();
		GroupMemberActivity profile = started(GroupMemberActivity.class);
		// The shared circles and the photo load separately, so both are awaited.
		waitFor(() -> text(profile, R.id.sameGroupTextView).length() > 0 && ((ImageView) profile.findViewById(R.id.groupPhoto)).getDrawable() != null);
		assertEquals("篮球,同学", text(profile, R.id.sameGroupTextView));
		// The gender sent as "female" is shown as 女.
		String[] fields = { "白雪", "爱打篮球", "女", "1990-05-01", "设计师", "北京" };
		int[] ids = { R.id.groupNickname, R.id.groupSignature, R.id.groupGender, R.id.groupBirthday, R.id.groupOccupation, R.id.groupAddress };
		for (int i = 0; i < ids.length; i++)
			assertEquals(fields[i], text(profile, ids[i]));

		profile.findViewById(R.id.addMemberButton).performClick();
		AddMemberSelectQuanActivity select = started(AddMemberSelectQuanActivity.class);
		ListView mine = (ListView) select.findViewById(R.id.selectGroupList);
		assertEquals(Arrays.asList("同学", "旅行"), texts(mine, R.id.quanName));
		select.findViewById(R.id.rightButton).performClick();
		assertEquals("请选择一个需要添加的圈子", ShadowToast.getTextOfLatestToast());
		// getChildAt uses the laid-out row, so the click goes through the list's real view.
		mine.getChildAt(1).performClick();
		select.findViewById(R.id.rightButton).performClick();
		waitFor(() -> "已加入\"旅行\"圈".equals(ShadowToast.getTextOfLatestToast()));
		as(BAI);
		assertEquals("篮球C 同学J 旅行Y", asks(bai));
	}

	@Test
	public void circleFriendsUnderLetters() throws Exception {
		String[] names = { "白云", "Amy", "王五", "Bob" };
		String ids = "";
		for (int i = 0; i < names.length; i++)
			ids += "," + register("1390000001" + i, PW, names[i]);
		me = login(ME, PW, "张三");
		String classmates = circle("同学");
		// substring(1) drops the leading comma; split(",") keeps an empty first entry, hence the i
		// + 1 below.
		pho().setGroupUser(me, classmates, ids.substring(1), "");
		for (int i = 0; i < names.length; i++) {
			as("1390000001" + i);
			pho().joinGroup(ids.split(",")[i + 1], classmates);
		}
		File photo = File.createTempFile("avatar", ".png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The loop ended as Bob's account, so this runs with his session; entry 4 of the split is
		// his id.
		pho().sendUserInformation(Integer.valueOf(ids.split(",")[4]), "Bob", null, null, null, null, photo.getPath(), null);
		as(ME);
		circlesTab().findViewById(R.id.rightButton).performClick();
		ListView list = loaded(started(FriendListActivity.class), R.id.contactList);
		assertEquals(Arrays.asList("Amy", "白云", "Bob", "王五"), texts(list, R.id.userName));
		// 白云 and Bob share B, so Bob's header is hidden.
		assertEquals(Arrays.asList("A", "B", "", "W"), texts(list, R.id.alpha));
		shadowOf(list).performItemClick(3);
		GroupMemberActivity profile = started(GroupMemberActivity.class);
		waitFor(() -> text(profile, R.id.groupNickname).equals("王五"));

		// adding from circle friends: a row scrolled from Bob (who has a photo) to someone without one
		ListView friends = loaded(Robolectric.buildActivity(AddQuanFromQuanFriendActivity.class).setup().get(), R.id.contactList);
		// Bob's position is searched, not assumed, since this screen's order isn't asserted.
		int bob = 0;
		while (!((UserInfo) friends.getAdapter().getItem(bob)).getNickname().equals("Bob"))
			bob++;
		View row = friends.getAdapter().getView(bob, null, friends);
		ImageView avatar = (ImageView) row.findViewById(R.id.userAvatar);
		waitFor(() -> avatar.getDrawable() != null);
		// Reusing Bob's row for someone without a photo must reset the avatar to the default, not
		// keep Bob's picture.
		friends.getAdapter().getView(bob == 0 ? 1 : 0, row, friends);
		assertEquals(R.drawable.default_avatar, shadowOf(avatar.getDrawable()).getCreatedFromResId());
	}

	/** The 添加圈子成员 screen for a new circle of mine, as MyQuanActivity's 添加成员 starts it. */
	private ActivityController<AddQuanActivity> addMembers() throws Exception {
		Intent intent = new Intent(app, AddQuanActivity.class);
		// The circle is created for me and passed as the group extra, as the starting screen does.
		intent.putExtra("group", new Group(pho().setNewGroup(me, "旅行", "1").getJSONObject("group")));
		return Robolectric.buildActivity(AddQuanActivity.class, intent).setup();
	}

	private void touchL(Activity list) {
		View bar = list.findViewById(R.id.MyLetterListView01);
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 12.5f * bar.getHeight() / 27, 0));
	}

	@Test
	public void touchesBeforeTheListsAreThere() throws Exception {
		me = login(ME, PW, "张三");
		// With no circles of mine, the screen shows a dialog; its submit button still just toasts.
		Intent intent = new Intent(app, AddMemberSelectQuanActivity.class).putExtra("friendId", 1);
		AddMemberSelectQuanActivity select = Robolectric.buildActivity(AddMemberSelectQuanActivity.class, intent).setup().get();
		assertEquals("你还未创建任何圈子", shadowOf(dialog()).getMessage().toString());
		dialog().onBackPressed();
		select.findViewById(R.id.rightButton).performClick();
		assertEquals("请选择一个需要添加的圈子", ShadowToast.getTextOfLatestToast());

		// AsyncTasks are handed to an executor that never runs them, so no list gets an adapter;
		// the test requires only that the touches and clicks below don't throw.
		ShadowPausedAsyncTask.overrideExecutor(task -> {}); // the contacts and 圈友 are still loading
		AddQuanActivity add = addMembers().get();
		touchL(add.getLocalActivityManager().getActivity("from_contact"));
		add.findViewById(R.id.addFromQuanFriend).performClick();
		add.findViewById(R.id.addMemberButton).performClick();
		assertEquals("请选择要添加的成员", ShadowToast.getTextOfLatestToast());
		touchL(Robolectric.buildActivity(FriendListActivity.class).setup().get());
	}

	/** The views on the phone's screen (windows and overlays). */
	private List<View> windows() {
		// Views currently added to the window manager, as the shadow records them.
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	@Test
	public void letterOverlaysGoWithTheirScreens() throws Exception {
		me = login(ME, PW, "张三");
		ActivityController<AddQuanActivity> add = addMembers();
		add.get().findViewById(R.id.addFromQuanFriend).performClick();
		// Opening the 圈友 page adds its list's letter overlay beside the contacts one.
		assertEquals(3, windows().size()); // the screen and the letter overlays of its two lists
		// Destroying the screen must remove its window and both overlays.
		add.pause().stop().destroy();
		assertEquals(0, windows().size());
	}
}
