/*
 * Runs two app calls against the HTTP server that BriritraTestBase provides. One logs in, has the
 * app fetch the user's profile into its local cache and reads the stored nickname back. The other
 * stops the server and expects the friend list screen to toast the network failure message.
 */
package com.briritra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.Cursor;

import com.briritra.app.activity.FriendListActivity;
import com.briritra.app.db.DataBaseAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ServerCallsTest extends BriritraTestBase {

	@Test
	public void appCallReachesTheStandInAndItsReplyTheCaller() throws Exception {
		String userId = login("13800000001", "secret", "小明");
		DataBaseAdapter mdba = new DataBaseAdapter(app);
		app.getRomateUserInformation(mdba, userId);
		mdba.open();
		// The profile reply is cached under the key userInfo for this user id, and the test reads
		// it from the first row, so an empty cache fails here, before the assertions run.
		Cursor cursor = mdba.getCacheValueByKey(Integer.valueOf(userId), "userInfo");
		cursor.moveToFirst();
		JSONObject userInfo = new JSONObject(cursor.getString(cursor.getColumnIndex("value")));
		cursor.close();
		mdba.close();
		assertEquals("小明", userInfo.getString("nickname"));
		assertFalse(app.hasAvatar(mdba, Integer.valueOf(userId)));
	}

	@Test
	public void serverDownIsANetworkFailure() throws Exception {
		login("13800000001", "secret", "小明");
		server.stop();
		Robolectric.buildActivity(FriendListActivity.class).setup();
		waitFor(() -> "网络连接失败，请检查网络后重新尝试。".equals(ShadowToast.getTextOfLatestToast()));
	}
}
