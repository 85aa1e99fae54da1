/*
 * Robolectric tests of posts in circles: the circle list tab, a circle's feed with paging, refresh
 * and pull-down, deleting by long press, publishing with an emoticon and a photo, comments, and
 * picture loading. twoUsersTwoCircles builds the shared setup through PengyouHttpOperate. It
 * switches the stored "sessionId" between the two users so that each call runs as the right one,
 * and as() must restore A's session before screens are opened, because screens act as the
 * logged-in user. Screen work runs in the background, so checks poll with waitFor, and started
 * services are run by hand through Robolectric's service controller.
 */
package com.briritra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.briritra.app.activity.CommentListActivity;
import com.briritra.app.activity.CreateQuanboActivity;
import com.briritra.app.activity.EditQuanboActivity;
import com.briritra.app.activity.MyJoinedQuanActivity;
import com.briritra.app.activity.MyQuanActivity;
import com.briritra.app.activity.QuanboGroupList;
import com.briritra.app.activity.QuanboListActivity;
import com.briritra.app.activity.SelectQuanActivity;
import com.briritra.app.db.DataBaseAdapter;
import com.briritra.app.logic.PengyouHttpOperate;
import com.briritra.app.pojo.Message;
import com.briritra.app.pojo.QuanboComment;
import com.briritra.app.service.SendQuanboService;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The 圈博 tab, a circle's feed, publishing a post and its comments. */
public class PostJobsTest extends BriritraTestBase {
	/**
	 * Calls the server directly as whichever user's session as() last stored.
	 */
	private PengyouHttpOperate pho;
	/**
	 * User ids, their saved session ids, and the ids of A's circle (mine) and B's circle (theirs).
	 * All are filled by twoUsersTwoCircles.
	 */
	private String a, b, sessionA, sessionB, mine, theirs;

	@Before
	public void setUpCalls() {
		pho = new PengyouHttpOperate(app);
	}

	/** B owns 乙圈, A (logged in) owns 甲圈; each has joined the other's circle. */
	private void twoUsersTwoCircles() throws Exception {
		// B is registered first, and its session is captured before login replaces it with A's.
		b = register("13800000002", "123456", "小白");
		sessionB = app.getSharedate("sessionId");
		// The circle id is read from the group object of the reply.
		theirs = pho.setNewGroup(b, "乙圈", "1").getJSONObject("group").get("group_id").toString();
		a = login("13800000001", "123456", "阿甲");
		sessionA = app.getSharedate("sessionId");
		mine = pho.setNewGroup(a, "甲圈子的圈博", "0").getJSONObject("group").get("group_id").toString();
		// Each owner adds the other user to their own circle, and the other user then joins it.
		// The session is switched so that B's calls run as B.
		pho.setGroupUser(a, mine, b, "");
		as(sessionB);
		pho.setGroupUser(b, theirs, a, "");
		pho.joinGroup(b, mine);
		// Ends in A's session, which every test relies on when it opens screens.
		as(sessionA);
		pho.joinGroup(a, theirs);
	}

	private void as(String session) {
		app.editSharedate("sessionId", session);
	}

	private String postAsB(String circle, String text) throws Exception {
		as(sessionB);
		// The reply is a JSON string that is parsed for message_id. The session is switched back
		// to A before returning, so callers stay as A.
		String id = new JSONObject(pho.sendQuanboMessage(b, circle, text, null)).get("message_id").toString();
		as(sessionA);
		return id;
	}

	private <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private ListAdapter rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		// Unwraps a HeaderViewListAdapter so that indexes count only data items. List positions
		// still count the header: in a feed with one header and 10 posts, the posts sit at
		// positions 1 to 10 and the footer at 11.
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	private String lastComment(ListView feed) {
		// Builds row 0 fresh and reads the first child of its comment block, where the feed shows
		// the latest comment.
		return text(((ViewGroup) rows(feed).getView(0, null, feed).findViewById(R.id.quanboCommentLayout)).getChildAt(0), R.id.commentContent);
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The 圈博 tab once its circles are listed. */
	private QuanboGroupList tab() throws Exception {
		QuanboGroupList tab = start(QuanboGroupList.class, null);
		// Returns once the circle list has an adapter.
		waitFor(() -> ((ListView) tab.findViewById(R.id.quanboGroupList)).getAdapter() != null);
		return tab;
	}

	private QuanboListActivity openFeed(String groupName) throws Exception {
		QuanboGroupList tab = tab();
		ListView list = (ListView) tab.findViewById(R.id.quanboGroupList);
		// Clicks every row whose name matches; next() then takes the feed that the click started.
		for (int i = 0; i < list.getCount(); i++)
			if (text(list.getAdapter().getView(i, null, list), R.id.groupName).equals(groupName))
				list.performItemClick(null, i, i);
		return loaded(next(tab, QuanboListActivity.class));
	}

	private QuanboListActivity loaded(QuanboListActivity feed) throws Exception {
		ListView list = feedList(feed);
		// The feed counts as loaded once its adapter is set and the screen has not finished.
		waitFor(() -> list.getAdapter() != null && !feed.isFinishing());
		return feed;
	}

	private ListView feedList(Activity feed) {
		return (ListView) feed.findViewById(R.id.quanboContentList);
	}

	/** Touches a list row, holds past the long-press timeout and lets go, as a finger does. */
	private void longPress(ListView list, int position) {
		// Idles first so the list has laid out its rows. getChildAt counts only visible children,
		// so the position is offset by the first visible one.
		shadowOf(Looper.getMainLooper()).idle();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// The touch point is 5 px inside the row's left edge, halfway down the row.
		float x = row.getLeft() + 5, y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Moving the looper clock past the long-press timeout plus 200 ms lets the pending
		// long-press fire before ACTION_UP arrives, so a click should not follow.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Drags the list down from its top by a finger's pull. */
	private void pullDown(ListView list) {
		// All events share one down time, so the list treats them as a single gesture.
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50, 20, 0));
		// Moves from y = 20 to y = 240 in 20 px steps: 11 moves, 16 ms apart, for a 220 px drag.
		for (int y = 40; y <= 240; y += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 50, 240, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Fails unless the latest alert dialog is still showing, and then presses its positive
		// button.
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void quanboTabListsMyCirclesMarkingNewPosts() throws Exception {
		twoUsersTwoCircles();
		// B posts twice in B's circle, which A has joined.
		postAsB(theirs, "一");
		postAsB(theirs, "二");
		QuanboGroupList tab = tab();
		ListView list = (ListView) tab.findViewById(R.id.quanboGroupList);
		// The tab lists both circles, B's first with a badge of "2" for the new posts, and A's own
		// with the badge hidden.
		assertEquals(2, list.getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("乙圈", text(row, R.id.groupName));
		assertEquals(View.VISIBLE, row.findViewById(R.id.newMessage).getVisibility());
		assertEquals("2", text(row, R.id.newMessage));
		row = list.getAdapter().getView(1, null, list);
		assertEquals("甲圈子的圈博", text(row, R.id.groupName));
		assertEquals(View.GONE, row.findViewById(R.id.newMessage).getVisibility());
		list.performItemClick(null, 0, 0);
		QuanboListActivity feed = loaded(next(tab, QuanboListActivity.class));
		// Opening B's circle from the tab shows both posts.
		assertEquals(2, rows(feedList(feed)).getCount());
	}

	@Test
	public void quanboTabWithoutCircleOpensCreateQuanbo() throws Exception {
		login("13800000001", "123456", "阿甲");
		QuanboGroupList tab = start(QuanboGroupList.class, null);
		// A user in no circle gets no list: the tab finishes itself and starts
		// CreateQuanboActivity.
		waitFor(() -> tab.isFinishing());
		assertEquals(CreateQuanboActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void feedPagesByTenAndReloads() throws Exception {
		twoUsersTwoCircles();
		// Twelve plain posts and then one with a comment, 13 in all; the feed lists the newest
		// first.
		for (int i = 1; i <= 12; i++)
			postAsB(mine, "第" + i + "条");
		String post = postAsB(mine, "有评论的");
		as(sessionB);
		pho.sendComment(b, post, "沙发", null);
		as(sessionA);
		QuanboListActivity feed = openFeed("甲圈子的圈博");
		// The six-character circle name is shown in the title as its first five characters plus
		// "...".
		assertEquals("甲圈子的圈...", ((TextView) feed.findViewById(R.id.title)).getText().toString());
		ListView list = feedList(feed);
		assertEquals(10, rows(list).getCount());
		View row = rows(list).getView(0, null, list);
		assertEquals("小白", text(row, R.id.memberName));
		assertEquals("有评论的", text(row, R.id.content));
		assertTrue(text(row, R.id.time).length() > 0);
		// The first row shows the commenter's comment count of 1 and its text in the last-comment
		// block.
		assertEquals("1", text(row, R.id.comentCount));
		assertEquals(View.VISIBLE, row.findViewById(R.id.showLastComment).getVisibility());
		assertEquals("沙发", lastComment(list));
		// 显示更多
		assertEquals("显示更多", ((TextView) list.findViewById(R.id.ask_for_more_footer)).getText().toString());
		// Position 11 is the footer after the header and 10 rows. Clicking it loads the other 3,
		// making 13, with the oldest post last at index 12.
		list.performItemClick(null, 11, 0);
		waitFor(() -> rows(list).getCount() == 13);
		assertEquals("第1条", text(rows(list).getView(12, null, list), R.id.content));
		// 刷新
		postAsB(mine, "新的一条");
		// Refresh puts the newest post on top and goes back to a first page of 10.
		feed.findViewById(R.id.reflash).performClick();
		waitFor(() -> text(rows(list).getView(0, null, list), R.id.content).equals("新的一条"));
		assertEquals(10, rows(list).getCount());
		// pulling down
		postAsB(mine, "再来一条");
		// A pull-down must also reload and show the newest post.
		pullDown(list);
		waitFor(() -> text(rows(list).getView(0, null, list), R.id.content).equals("再来一条"));
	}

	@Test
	public void feedHeaderOpensPublishAndMembers() throws Exception {
		twoUsersTwoCircles();
		QuanboListActivity feed = openFeed("甲圈子的圈博");
		// In A's own circle the right button opens MyQuanActivity and the left one the post
		// editor. In B's circle the right button opens MyJoinedQuanActivity instead.
		feed.findViewById(R.id.rightButton).performClick();
		assertEquals(MyQuanActivity.class.getName(), shadowOf(feed).getNextStartedActivity().getComponent().getClassName());
		feed.findViewById(R.id.leftButton).performClick();
		assertEquals(EditQuanboActivity.class.getName(), shadowOf(feed).getNextStartedActivity().getComponent().getClassName());
		feed = openFeed("乙圈");
		feed.findViewById(R.id.rightButton).performClick();
		assertEquals(MyJoinedQuanActivity.class.getName(), shadowOf(feed).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void longPressDeletesPostAfterConfirmingWithoutOpeningComments() throws Exception {
		twoUsersTwoCircles();
		postAsB(mine, "留下");
		postAsB(mine, "删掉");
		QuanboListActivity feed = openFeed("甲圈子的圈博");
		ListView list = feedList(feed);
		// Position 1 is the newest post, the one to delete (position 0 is the header). The long
		// press must not also start the comments screen.
		longPress(list, 1);
		assertNull(shadowOf(feed).getNextStartedActivity());
		confirm();
		waitFor(() -> rows(list).getCount() == 1);
		assertEquals("留下", text(rows(list).getView(0, null, list), R.id.content));
	}

	@Test
	public void deletingSomeoneElsesPostInTheirCircleIsRefused() throws Exception {
		twoUsersTwoCircles();
		postAsB(theirs, "小白的");
		QuanboListActivity feed = openFeed("乙圈");
		longPress(feedList(feed), 1);
		confirm();
		// A may not delete B's post in B's circle. The refusal shows as a toast and the row stays.
		waitFor(() -> "只能删除自己的圈博".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, rows(feedList(feed)).getCount());
	}

	@Test
	public void publishTabSendsPostWithEmoticonAndCameraPicture() throws Exception {
		twoUsersTwoCircles();
		QuanboGroupList tab = tab();
		tab.findViewById(R.id.publish).performClick();
		SelectQuanActivity select = next(tab, SelectQuanActivity.class);
		ListView circles = (ListView) select.findViewById(R.id.selectGroupList);
		waitFor(() -> circles.getAdapter() != null);
		assertEquals(2, circles.getCount());
		// Index 1 is A's own circle, so clicking position 1 opens the editor for it.
		assertEquals("甲圈子的圈博", text(circles.getAdapter().getView(1, null, circles), R.id.quanName));
		circles.performItemClick(null, 1, 1);
		EditQuanboActivity edit = next(select, EditQuanboActivity.class);
		// an empty text is refused
		edit.findViewById(R.id.rightButton).performClick();
		// An empty text is refused with a message dialog, and no send service is started.
		assertEquals("请输入内容", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(edit).getNextStartedService());
		EditText input = (EditText) edit.findViewById(R.id.quanboEditText);
		input.setText("好天气");
		// The cursor is put at the end, so the emoticon is appended after the text.
		input.setSelection(input.length());
		edit.findViewById(R.id.showEmotion).performClick();
		GridView emotions = (GridView) edit.findViewById(R.id.emotionview);
		// The grid holds 60 emoticons; item 0 inserts its text code at the cursor.
		assertEquals(60, emotions.getCount());
		emotions.performItemClick(null, 0, 0);
		assertEquals("好天气[怒]", input.getText().toString());
		// the camera answers the picker
		edit.findViewById(R.id.getImage).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Bitmap photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		// The camera's result carries a 60x40 red bitmap under "data".
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("data", photo));
		assertNotNull(((ImageView) edit.findViewById(R.id.showImage)).getDrawable());
		edit.findViewById(R.id.rightButton).performClick();
		// Pressing send starts SendQuanboService, which is run by hand from the intent the editor
		// queued.
		Robolectric.buildService(SendQuanboService.class, shadowOf(edit).getNextStartedService()).create().startCommand(0, 1);
		// getMessage(a, mine, "0", "10") reads the circle's first 10 posts. The wait ends once
		// exactly one is there.
		waitFor(() -> pho.getMessage(a, mine, "0", "10").getJSONArray("messages").length() == 1);
		QuanboListActivity feed = loaded(next(edit, QuanboListActivity.class));
		View row = rows(feedList(feed)).getView(0, null, feedList(feed));
		CharSequence content = ((TextView) row.findViewById(R.id.content)).getText();
		assertEquals("好天气[怒]", content.toString());
		// The emoticon code stays in the text but is drawn by a single ImageSpan.
		assertEquals(1, ((Spanned) content).getSpans(0, content.length(), ImageSpan.class).length);
		ImageView picture = (ImageView) row.findViewById(R.id.messageImageView);
		waitFor(() -> picture.getDrawable() != null);
		// The intrinsic width of 60 matches the width of the photo that was sent.
		assertEquals(60, picture.getDrawable().getIntrinsicWidth());
	}

	@Test
	public void commentsPageAddAndDeleteAfterConfirming() throws Exception {
		twoUsersTwoCircles();
		String post = postAsB(mine, "看评论");
		as(sessionB);
		// Twelve comments on one post, so a page of 10 leaves 2 for the footer to load.
		for (int i = 1; i <= 12; i++)
			pho.sendComment(b, post, "评论" + i, null);
		as(sessionA);
		QuanboListActivity feed = openFeed("甲圈子的圈博");
		// Position 1 is the post after the header; a plain click opens its comments.
		feedList(feed).performItemClick(null, 1, 0);
		Intent intent = shadowOf(feed).getNextStartedActivity();
		ActivityController<CommentListActivity> screen = Robolectric.buildActivity(CommentListActivity.class, intent).setup();
		CommentListActivity comments = screen.get();
		ListView list = (ListView) comments.findViewById(R.id.commentList);
		waitFor(() -> list.getAdapter() != null);
		assertEquals("小白", text(comments.getWindow().getDecorView(), R.id.ownerName));
		// The comment list has no header. Item 0 is the post and items 1 to 10 are the newest 10
		// comments, so there are 11 items.
		assertEquals(11, rows(list).getCount());
		assertEquals("看评论", text(rows(list).getView(0, null, list), R.id.content));
		assertEquals("评论12", text(rows(list).getView(1, null, list), R.id.content));
		// a long press deletes a comment after confirming
		longPress(list, 1);
		confirm();
		waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> text(rows(list).getView(1, null, list), R.id.content).equals("评论11"));
		assertEquals(11, rows(list).getCount());
		// 评论 opens the editor in comment mode; the comment then shows
		comments.findViewById(R.id.publishComBtn).performClick();
		// The comments screen is paused as the editor opens, so that resuming it later reloads the
		// list.
		screen.pause();
		EditQuanboActivity edit = next(comments, EditQuanboActivity.class);
		assertEquals("发表评论", ((TextView) edit.findViewById(R.id.title)).getText().toString());
		((EditText) edit.findViewById(R.id.quanboEditText)).setText("我也说");
		edit.findViewById(R.id.rightButton).performClick();
		Robolectric.buildService(SendQuanboService.class, shadowOf(edit).getNextStartedService()).create().startCommand(0, 1);
		// Waits until the server's newest comment on the post is the one just sent.
		waitFor(() -> pho.getComment(a, post, "0", "1").getJSONArray("comments").getJSONObject(0).getString("content").equals("我也说"));
		feed = loaded(next(edit, QuanboListActivity.class));
		assertEquals("我也说", lastComment(feedList(feed)));
		// Resuming the comments screen must reload it with the new comment first.
		screen.resume();
		waitFor(() -> text(rows(list).getView(1, null, list), R.id.content).equals("我也说"));
		// 显示更多
		list.performItemClick(null, 11, 0);
		waitFor(() -> rows(list).getCount() == 13);
		assertEquals("评论1", text(rows(list).getView(12, null, list), R.id.content));
		// back on the screen, the first page shows again
		screen.pause().resume();
		waitFor(() -> rows(list).getCount() != 13);
		assertEquals(11, rows(list).getCount());
		assertEquals("我也说", text(rows(list).getView(1, null, list), R.id.content));
		assertEquals(View.VISIBLE, list.findViewById(R.id.ask_for_more_footer).getVisibility());
		// a long press on 显示更多 offers no deletion
		list.setSelection(11);
		longPress(list, 11);
		assertNull(showingDialog());
	}

	@Test
	public void feedLoadsUncachedFirstPageRetriesFailedPageAndHeaderDeletesNothing() throws Exception {
		twoUsersTwoCircles();
		for (int i = 1; i <= 12; i++)
			postAsB(mine, "第" + i + "条");
		// the circle's version is stored already, its first page is not cached
		app.updateVersionData(pho.getVersionByVersionName("quanbo-group-" + mine, a), new DataBaseAdapter(app));
		QuanboListActivity feed = openFeed("甲圈子的圈博");
		ListView list = feedList(feed);
		assertEquals(10, rows(list).getCount());
		// 显示更多 while the network is down, then again
		BriritraApplication.setAPIDOMAIN("http://127.0.0.1:1/v2/");
		list.performItemClick(null, 11, 0);
		waitFor(() -> "网络连接失败，请重新连接网络".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, list.findViewById(R.id.rectangleProgressBar_footer).getVisibility());
		// Points the API back at the server's base URL plus "v2/", and the same footer click then
		// loads the last 2 posts: 10 + 2 = 12.
		BriritraApplication.setAPIDOMAIN(server.getBaseUrl() + "v2/");
		list.performItemClick(null, 11, 0);
		waitFor(() -> rows(list).getCount() == 12);
		assertEquals("第1条", text(rows(list).getView(11, null, list), R.id.content));
		// a long press on the header row offers no deletion
		list.setSelection(0);
		// Position 0 is the header; a long press there offers no delete dialog.
		longPress(list, 0);
		assertNull(showingDialog());
	}

	private String picture(int width) throws Exception {
		// Writes a JPEG, the given width by 20 px, to a temporary file and returns its path, for
		// uploads that take a real file.
		File file = File.createTempFile("photo", ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file.getPath();
	}

	private View shown(ListView list, int position, View recycled) throws Exception {
		// Builds the row at position, reusing recycled if it is given, and waits until its picture
		// is set.
		View row = rows(list).getView(position, recycled, list);
		ImageView picture = (ImageView) row.findViewById(R.id.messageImageView);
		waitFor(() -> picture.getDrawable() != null);
		return row;
	}

	@Test
	public void picturesStayInTheirRowsAndAFailedBigPictureIsHarmless() throws Exception {
		twoUsersTwoCircles();
		as(sessionB);
		pho.sendQuanboMessage(b, mine, "宽图", picture(60));
		String post = new JSONObject(pho.sendQuanboMessage(b, mine, "窄图", picture(30))).get("message_id").toString();
		pho.sendComment(b, post, "评论图", picture(40));
		as(sessionA);
		// Deletes the cached post pictures, so the feed has to fetch them.
		File[] old = new File(BriritraApplication.getQUANBO_IMAGE_PATH()).listFiles();
		for (int i = 0; old != null && i < old.length; i++)
			old[i].delete();
		QuanboListActivity feed = openFeed("甲圈子的圈博");
		ListView list = feedList(feed);
		// scrolling: a row waiting for 窄图's picture is reused for 宽图, whose picture is on the phone
		View row = shown(list, 1, null);
		shown(list, 0, null);
		File narrow = new File(BriritraApplication.getQUANBO_IMAGE_PATH() + ((Message) rows(list).getItem(0)).getImageSmall() + ".jpg");
		narrow.delete();
		// After the narrow file is deleted, the same view is bound to the narrow post, whose fetch
		// then starts, and at once to the wide post. Once the narrow file is written again, the
		// row must still show the 60 px picture.
		rows(list).getView(0, row, list);
		rows(list).getView(1, row, list);
		waitFor(() -> narrow.exists());
		assertEquals(60, ((ImageView) row.findViewById(R.id.messageImageView)).getDrawable().getIntrinsicWidth());
		// a comment's big picture that cannot be fetched
		list.performItemClick(null, 1, 0);
		CommentListActivity comments = start(CommentListActivity.class, shadowOf(feed).getNextStartedActivity());
		ListView commentList = (ListView) comments.findViewById(R.id.commentList);
		waitFor(() -> commentList.getAdapter() != null);
		View commentRow = shown(commentList, 1, null);
		server.stop();
		// The sleep and idle let the stop and any posted callbacks settle before the big picture's
		// file is deleted.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		new File(BriritraApplication.getQUANBO_IMAGE_PATH() + ((QuanboComment) rows(commentList).getItem(1)).getImageBig() + ".jpg").delete();
		// With the server stopped and the big picture missing, tapping the comment picture must
		// start no screen.
		commentRow.findViewById(R.id.messageImageView).performClick();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(comments).getNextStartedActivity());
	}

	/** Writes a post in a fresh editor (opened as the feed opens it) and hands its send request to the running service. */
	private void send(Intent toEditor, ServiceController<SendQuanboService> service, String text, int startId) {
		// Each call builds a new editor from the intent that the feed's left button started. The
		// editor's service intent goes straight to the one running service with a distinct
		// startId, as repeated startService calls would.
		EditQuanboActivity edit = start(EditQuanboActivity.class, toEditor);
		((EditText) edit.findViewById(R.id.quanboEditText)).setText(text);
		edit.findViewById(R.id.rightButton).performClick();
		service.get().onStartCommand(shadowOf(edit).getNextStartedService(), 0, startId);
	}

	@Test
	public void twoQuickPostsAreBothSentAndAFailedSendIsShown() throws Exception {
		twoUsersTwoCircles();
		QuanboListActivity feed = openFeed("甲圈子的圈博");
		feed.findViewById(R.id.leftButton).performClick();
		Intent toEditor = shadowOf(feed).getNextStartedActivity();
		ServiceController<SendQuanboService> service = Robolectric.buildService(SendQuanboService.class).create();
		// the second request comes while the first waits its turn behind other background work
		CountDownLatch busy = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
			}
		});
		send(toEditor, service, "第一条", 1);
		send(toEditor, service, "第二条", 2);
		busy.countDown();
		waitFor(() -> pho.getMessage(a, mine, "0", "10").getJSONArray("messages").length() == 2);
		JSONArray posts = pho.getMessage(a, mine, "0", "10").getJSONArray("messages");
		// Posts come back newest first, so the second send is at index 0.
		assertEquals("第二条", posts.getJSONObject(0).getString("content"));
		assertEquals("第一条", posts.getJSONObject(1).getString("content"));
		// With the server stopped, the third send fails. showedToast looks at every toast shown,
		// not only the latest.
		server.stop();
		send(toEditor, service, "发不出去", 3);
		waitFor(() -> ShadowToast.showedToast("网络连接失败，请检查网络后重新尝试。"));
	}
}
