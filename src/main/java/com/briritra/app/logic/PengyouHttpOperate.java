/*
 * Wraps the app's server API: each public method names one endpoint and passes its parameters to a
 * shared POST routine as alternating name/value strings. call sends a URL-encoded form and parses
 * the reply as JSON. The upload methods pass a file path instead, and the same routine then builds
 * a multipart body with the file as the last part. Each request goes to the application's API URL
 * plus "/" and the endpoint name. Any failure, from an unreadable file to a reply that isn't JSON,
 * comes back as null rather than an exception.
 */
package com.briritra.app.logic;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.briritra.app.BriritraApplication;

public class PengyouHttpOperate {
	/**
	 * Separates the multipart parts. It is written both into the body and into the Content-Type
	 * header, so the two always match.
	 */
	private static final String BOUNDARY = "----BriritraFormBoundary";
	/**
	 * Supplies the base URL, which is read on every request.
	 */
	private BriritraApplication app;

	public PengyouHttpOperate(BriritraApplication app) {
		this.app = app;
	}

	/**
	 * Returns the application's static domain value, while requests build their URL from
	 * app.getApiUrl().
	 */
	public String getAPIDOMAIN() {
		return BriritraApplication.getAPIDOMAIN();
	}

	public JSONObject userLogin(String mobile, String password) {
		return call("userLogin", "mobile", mobile, "password", password);
	}

	public JSONObject sendVerifyCode(String mobile) {
		return call("sendVerifyCode", "mobile", mobile);
	}

	public JSONObject checkVerifyCode(String mobile, String code) {
		return call("checkVerifyCode", "mobile", mobile, "code", code);
	}

	public JSONObject getNewUserId(String mobile, String password) {
		return call("getNewUserId", "mobile", mobile, "password", password);
	}

	public JSONObject sendForgetMobile(String mobile) {
		return call("sendForgetMobile", "mobile", mobile);
	}

	public JSONObject sendNewPassword(String mobile, String password, String code) {
		return call("sendNewPassword", "mobile", mobile, "password", password, "code", code);
	}

	public JSONObject setUserStepOne(String userId, String nickname, String gender) {
		return call("setUserStepOne", "user_id", userId, "nickname", nickname, "gender", gender);
	}

	public JSONObject getUserInformation(String userId, String friendId) {
		return call("getUserInformation", "user_id", userId, "friend_id", friendId);
	}

	/**
	 * Returns the raw reply text, unparsed. The avatar path becomes a file part when given. A null
	 * userId, like any null field, is dropped, so only supplied values reach the server.
	 */
	public String sendUserInformation(Integer userId, String nickname, String signature, String gender, String birthday,
			String occupation, String imagePath, String address) {
		return post("sendUserInformation", "avatar", imagePath, "user_id", userId == null ? null : userId.toString(), "nickname", nickname,
				"signature", signature, "gender", gender, "birthday", birthday, "occupation", occupation, "address", address);
	}

	public JSONObject getFriend(String userId) {
		return call("getFriend", "user_id", userId);
	}

	public JSONObject getSameGroup(String userId, String friendId) {
		return call("getSameGroup", "user_id", userId, "friend_id", friendId);
	}

	public JSONObject getConfirm(String userId, String key) {
		return call("getConfirm", "user_id", userId, "key", key);
	}

	public JSONObject sendConfirm(String userId, String key, String value) {
		return call("sendConfirm", "user_id", userId, "key", key, "value", value);
	}

	/**
	 * Unlike the other upload methods, this one parses the reply into JSON.
	 */
	public JSONObject feedback(String userId, String rating, String comment, String imagePath) {
		return parse(post("feedback", "image", imagePath, "user_id", userId, "rating", rating, "comment", comment));
	}

	/**
	 * Flattens the map into name, value, name, value. HashMap order is unspecified, so the field
	 * order in the body varies, and null values are skipped later by post.
	 */
	public JSONObject sendCrashInfo(HashMap<String, String> info) throws InterruptedException {
		final ArrayList<String> fields = new ArrayList<String>();
		for (Map.Entry<String, String> e : info.entrySet()) {
			fields.add(e.getKey());
			fields.add(e.getValue());
		}
		// A one-slot array lets the anonymous thread hand back its result, since it can only
		// capture final locals. join makes the write visible here before it is read.
		final JSONObject[] result = new JSONObject[1];
		Thread sender = new Thread() {
			public void run() {
				result[0] = call("sendCrashInfo", fields.toArray(new String[0]));
			}
		};
		// The request runs on its own thread, keeping network work off the caller's thread, which
		// Android refuses on the main thread. join still blocks the caller until the reply or a
		// null arrives, and an interrupt while waiting surfaces as InterruptedException.
		sender.start();
		sender.join();
		return result[0];
	}

	public JSONObject getVerison(String version) {
		return call("getVerison", "version", version);
	}

	public JSONObject getAllMyGroup(String userId) {
		return call("getAllMyGroup", "user_id", userId);
	}

	public JSONObject getMyGroup(String userId) {
		return call("getMyGroup", "user_id", userId);
	}

	public JSONObject getMyJoinedGroup(String userId) {
		return call("getMyJoinedGroup", "user_id", userId);
	}

	public JSONObject getInviteMeGroup(String userId) {
		return call("getInviteMeGroup", "user_id", userId);
	}

	public JSONObject getQuanboGroup(String userId) {
		return call("getQuanboGroup", "user_id", userId);
	}

	public JSONObject getQuanboGroupList(String userId) {
		return call("getQuanboGroupList", "user_id", userId);
	}

	public JSONObject setNewGroup(String userId, String groupName, String color) {
		return call("setNewGroup", "user_id", userId, "group_name", groupName, "color", color);
	}

	public JSONObject editGroupName(String userId, String groupId, String groupName) {
		return call("editGroupName", "user_id", userId, "group_id", groupId, "group_name", groupName);
	}

	public JSONObject setGroupUser(String userId, String groupId, String friendId, String contacts) {
		return call("setGroupUser", "user_id", userId, "group_id", groupId, "friend_id", friendId, "contacts", contacts);
	}

	public JSONObject getGroupInviteMessage(String userId, String groupId) {
		return call("getGroupInviteMessage", "user_id", userId, "group_id", groupId);
	}

	public JSONObject getInviteMessage(String userId, String groupId, String memberId) {
		return call("getInviteMessage", "user_id", userId, "group_id", groupId, "member_id", memberId);
	}

	public JSONObject getGroupMember(String userId, String groupId) {
		return call("getGroupMember", "user_id", userId, "group_id", groupId);
	}

	public JSONObject deleteMemberFromGroup(String userId, String groupId, String memberId) {
		return call("deleteMemberFromGroup", "user_id", userId, "group_id", groupId, "member_id", memberId);
	}

	public JSONObject deleteGroupByGroupId(String userId, String groupId) {
		return call("deleteGroupByGroupId", "user_id", userId, "group_id", groupId);
	}

	public JSONObject joinGroup(String userId, String groupId) {
		return call("joinGroup", "user_id", userId, "group_id", groupId);
	}

	public JSONObject doNotJoinGroup(String userId, String groupId) {
		return call("doNotJoinGroup", "user_id", userId, "group_id", groupId);
	}

	public JSONObject shieldGroup(String userId, String groupId) {
		return call("shieldGroup", "user_id", userId, "group_id", groupId);
	}

	public JSONObject exitGroup(String userId, String groupId) {
		return call("exitGroup", "user_id", userId, "group_id", groupId);
	}

	public JSONObject getVersionByVersionName(String versionName, String userId) {
		return call("getVersionByVersionName", "version_name", versionName, "user_id", userId);
	}

	public JSONObject getMessage(String userId, String groupId, String start, String limit) {
		return call("getMessage", "user_id", userId, "group_id", groupId, "start", start, "limit", limit);
	}

	public JSONObject deleteMessage(String userId, String messageId, String groupId) {
		return call("deleteMessage", "user_id", userId, "message_id", messageId, "group_id", groupId);
	}

	public JSONObject getComment(String userId, String messageId, String start, String limit) {
		return call("getComment", "user_id", userId, "message_id", messageId, "start", start, "limit", limit);
	}

	public JSONObject deleteComment(String userId, String commentId, String groupId) {
		return call("deleteComment", "user_id", userId, "comment_id", commentId, "group_id", groupId);
	}

	/**
	 * Returns the raw reply text; a null imagePath sends a plain form instead of multipart.
	 */
	public String sendQuanboMessage(String userId, String groupId, String content, String imagePath) {
		return post("sendQuanboMessage", "image", imagePath, "user_id", userId, "group_id", groupId, "content", content);
	}

	public String sendComment(String userId, String messageId, String content, String imagePath) {
		return post("sendComment", "image", imagePath, "user_id", userId, "message_id", messageId, "content", content);
	}

	public JSONObject getInitializationInfo(String userId) {
		return call("getInitializationInfo", "user_id", userId);
	}

	public JSONObject sendMatchInfo(String userId, String ip, String longitude, String latitude) {
		return call("sendMatchInfo", "user_id", userId, "ip", ip, "longitude", longitude, "latitude", latitude);
	}

	public JSONObject getMatchInfo(String userId) {
		return call("getMatchInfo", "user_id", userId);
	}

	public JSONObject sendConfirmMatch(String userId, String friendId, String confirm) {
		return call("sendConfirmMatch", "user_id", userId, "friend_id", friendId, "confirm", confirm);
	}

	public JSONObject getConfirmMatch(String userId, String friendId) {
		return call("getConfirmMatch", "user_id", userId, "friend_id", friendId);
	}

	/**
	 * A plain form request with no file; the fields must come in name/value pairs.
	 */
	private JSONObject call(String name, String... fields) {
		return parse(post(name, null, null, fields));
	}

	private JSONObject parse(String reply) {
		try {
			// A null reply from a failed request and a reply that is not a JSON object both become
			// null.
			return reply == null ? null : new JSONObject(reply);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Builds the whole body in memory first. With no file, non-null pairs are URL-encoded and
	 * joined with &, so ("user_id","7","start",null,"limit","20") gives user_id=7&limit=20. With a
	 * file, each pair becomes its own form-data part without encoding, followed by the file part
	 * named fileField and the closing boundary. An odd field count or any I/O error ends in the
	 * catch and returns null.
	 */
	private String post(String name, String fileField, String filePath, String... fields) {
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (int i = 0; i < fields.length; i += 2) {
				// Null values are dropped, so optional parameters can simply be passed as null.
				if (fields[i + 1] == null)
					continue;
				// The & is added only once the body holds something, so the first kept pair has
				// none even if earlier pairs were skipped.
				String field = filePath == null ? (body.size() > 0 ? "&" : "") + fields[i] + "=" + URLEncoder.encode(fields[i + 1], "UTF-8")
						: "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n";
				body.write(field.getBytes("UTF-8"));
			}
			if (filePath != null) {
				body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\""
						+ new File(filePath).getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				// The file's bytes follow its part header unchanged, and copy closes the file
				// stream.
				copy(new FileInputStream(filePath), body);
				body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(app.getApiUrl() + "/" + name).openConnection();
			// Allows 10 s to connect and 30 s for the reply; a timeout is caught like any other
			// failure.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", filePath == null ? "application/x-www-form-urlencoded; charset=UTF-8"
					: "multipart/form-data; boundary=" + BOUNDARY);
			OutputStream out = conn.getOutputStream();
			out.write(body.toByteArray());
			out.close();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			// For an error status HttpURLConnection throws here, so such replies also end as null.
			copy(conn.getInputStream(), reply);
			return reply.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private void copy(InputStream in, OutputStream out) throws Exception {
		byte[] buffer = new byte[8192];
		try {
			// Reads until end of stream. Only the input is closed; the caller keeps the output.
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
		} finally {
			in.close();
		}
	}
}
