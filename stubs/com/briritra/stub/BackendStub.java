// Stand-in for 圈加's backend server, which can't be had: an in-memory HTTP server that does the work of every
// PengyouHttpOperate call (POST /v2/<session>/<call>) and serves pictures (GET /image/<key>) and the app's apk.
package com.briritra.stub;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.briritra.app.logic.CnToSpell;
import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class BackendStub implements HttpHandler {
	public static final int MAX_CREATED_CIRCLES = 20;
	public static final long MATCH_WINDOW_MS = 5000;
	public static final double MATCH_DISTANCE_M = 1000;
	private static final Set<String> OPEN_CALLS = new HashSet<String>(Arrays.asList("userLogin", "sendVerifyCode",
			"checkVerifyCode", "getNewUserId", "sendForgetMobile", "sendNewPassword", "sendCrashInfo", "getVerison"));

	/** The app's latest version: getVerison replies with it and serves a file for it. */
	public volatile String latestVersion = "1.0";

	/** How far the stand-in's clock is set off from the machine's: the times it hands out (joined, invited, posted). */
	public volatile long clockOffsetMs;

	private HttpServer server;
	private final Random random = new Random();
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private int lastId;
	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	private final Map<String, Integer> sessions = new HashMap<String, Integer>();
	private final Map<String, String> smsCodes = new HashMap<String, String>();
	private final Set<String> verifiedMobiles = new HashSet<String>();
	private final Map<Integer, Circle> circles = new LinkedHashMap<Integer, Circle>();
	private final Map<Integer, Entry> posts = new HashMap<Integer, Entry>();
	private final Map<Integer, Entry> comments = new HashMap<Integer, Entry>();
	private final Map<String, Integer> versions = new HashMap<String, Integer>();
	private final Map<String, byte[]> images = new HashMap<String, byte[]>();
	private final List<Map<String, String>> feedbacks = new ArrayList<Map<String, String>>();
	private final List<Map<String, String>> crashReports = new ArrayList<Map<String, String>>();

	static class User {
		int id;
		String mobile, password, nickname = "", signature = "", gender = "", birthday = "", occupation = "", address = "", avatar = "";
		Map<String, String> confirms = new HashMap<String, String>();
		int memberChanges, invitations, newPosts;
		Map<Integer, Integer> lastSeenPost = new HashMap<Integer, Integer>();
		long shakeTime;
		String ip;
		double longitude, latitude;
		Map<Integer, String> matchAnswers = new HashMap<Integer, String>();
	}

	static class Circle {
		int id, ownerId;
		String name, color;
		Map<Integer, String[]> members = new LinkedHashMap<Integer, String[]>(); // user id -> {ask, time}
		List<Entry> posts = new ArrayList<Entry>();
	}

	static class Entry { // a post (parent = circle id) or a comment (parent = post id)
		int id, parent, userId;
		String content, time, image;
		List<Entry> comments = new ArrayList<Entry>();
	}

	static class Refusal extends RuntimeException {
		Refusal(String message) {
			super(message);
		}
	}

	public static void main(String[] args) throws IOException {
		String base = new BackendStub().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("圈加 backend stand-in running");
		System.out.println("APIDOMAIN       " + base + "v2/");
		System.out.println("IMAGESERVICEURL " + base + "image/");
	}

	/** Binds 127.0.0.1 on a free port; returns the base URL "http://127.0.0.1:<port>/". */
	public String start() throws IOException {
		return start(0);
	}

	public String start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
		return getBaseUrl();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized String lastSmsCode(String mobile) {
		return smsCodes.get(mobile);
	}

	public synchronized List<Map<String, String>> feedbacks() {
		return new ArrayList<Map<String, String>>(feedbacks);
	}

	public synchronized List<Map<String, String>> crashReports() {
		return new ArrayList<Map<String, String>>(crashReports);
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			if (path.startsWith("/image/")) {
				reply(ex, images.get(path.substring(7)), "image/jpeg");
			} else if (path.equals("/download/briritra.apk")) {
				reply(ex, ("圈加 " + latestVersion).getBytes(StandardCharsets.UTF_8), "application/vnd.android.package-archive");
			} else if (path.startsWith("/v2/") && ex.getRequestMethod().equals("POST")) {
				String call = path.substring(path.lastIndexOf('/') + 1);
				String session = path.substring(4, Math.max(4, path.lastIndexOf('/')));
				Map<String, String> f = new HashMap<String, String>();
				Map<String, byte[]> files = new HashMap<String, byte[]>();
				parseBody(ex.getRequestHeaders().getFirst("Content-Type"), body, f, files);
				JSONObject r;
				try {
					r = serve(call, session, f, files, "http://" + ex.getRequestHeaders().getFirst("Host") + "/");
				} catch (Refusal e) {
					r = new JSONObject().put("status", false).put("message", e.getMessage());
				}
				reply(ex, r == null ? null : r.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
			} else {
				reply(ex, null, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	private void reply(HttpExchange ex, byte[] data, String type) throws IOException {
		if (data == null) {
			ex.sendResponseHeaders(404, -1);
			return;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, data.length);
		ex.getResponseBody().write(data);
	}

	private JSONObject serve(String call, String session, Map<String, String> f, Map<String, byte[]> files, String base) throws Exception {
		User me = null;
		if (!OPEN_CALLS.contains(call)) {
			Integer id = sessions.get(session);
			check(id != null && id.toString().equals(f.get("user_id")), "登录已失效，请重新登录");
			me = users.get(id);
		}
		JSONObject ok = new JSONObject().put("status", true);
		String mobile = f.get("mobile");
		User account = mobile == null ? null : byMobile(mobile);
		Circle c = f.containsKey("group_id") ? circles.get(Integer.valueOf(f.get("group_id"))) : null;
		String[] mine = c == null || me == null ? null : c.members.get(me.id);
		if (f.containsKey("group_id") && !call.startsWith("delete"))
			check(c != null, "该圈子不存在");
		switch (call) {
		case "userLogin":
			check(account != null && account.password != null, "该手机号码尚未注册");
			check(md5(f.get("password")).equals(account.password), "密码错误，请重新输入");
			return ok.put("session", newSession(account)).put("user_id", account.id).put("nickname", account.nickname);
		case "sendVerifyCode":
			check(mobile != null && !mobile.equals(""), "请输入手机号码");
			check(account == null || account.password == null, "该手机号码已注册，请直接登录");
			sendSms(mobile);
			return ok;
		case "checkVerifyCode":
			check(f.get("code") != null && f.get("code").equals(smsCodes.get(mobile)), "验证码错误，请重新输入");
			verifiedMobiles.add(mobile);
			return ok;
		case "getNewUserId":
			check(verifiedMobiles.contains(mobile), "请先验证手机号码");
			check(account == null || account.password == null, "该手机号码已注册，请直接登录");
			if (account == null)
				account = newUser(mobile, "");
			account.password = md5(f.get("password"));
			verifiedMobiles.remove(mobile);
			return ok.put("user_id", account.id).put("session", newSession(account))
					.put("userinfo", userInfo(account).put("password", account.password));
		case "sendForgetMobile": {
			check(account != null && account.password != null, "该手机号码尚未注册");
			String secret = Long.toHexString(random.nextLong());
			return ok.put("code", md5(sendSms(mobile) + secret)).put("secretkey", secret);
		}
		case "sendNewPassword":
			check(account != null && account.password != null, "该手机号码尚未注册");
			check(f.get("code") != null && f.get("code").equals(smsCodes.get(mobile)), "验证码错误，请重新输入");
			account.password = md5(f.get("password"));
			smsCodes.remove(mobile);
			return ok;
		case "setUserStepOne":
			me.nickname = f.get("nickname");
			me.gender = f.get("gender");
			return ok;
		case "getUserInformation":
			return ok.put("userinfo", userInfo(f.containsKey("friend_id") ? user(f.get("friend_id")) : me));
		case "sendUserInformation":
			me.nickname = f.getOrDefault("nickname", me.nickname);
			me.signature = f.getOrDefault("signature", me.signature);
			me.gender = f.getOrDefault("gender", me.gender);
			me.birthday = f.getOrDefault("birthday", me.birthday);
			me.occupation = f.getOrDefault("occupation", me.occupation);
			me.address = f.getOrDefault("address", me.address);
			if (files.containsKey("avatar"))
				me.avatar = storeImage(files.get("avatar"));
			return ok.put("userinfo", userInfo(me));
		case "getFriend": {
			List<User> sorted = new ArrayList<User>();
			for (User u : users.values())
				if (u != me && !sharedCircles(me, u).isEmpty())
					sorted.add(u);
			sorted.sort(Comparator.comparing((User u) -> CnToSpell.toPinYin(u.nickname).toLowerCase()));
			JSONArray friends = new JSONArray();
			for (User u : sorted)
				friends.put(userInfo(u));
			return ok.put("friends", friends);
		}
		case "getSameGroup": {
			JSONArray groups = new JSONArray();
			for (Circle s : sharedCircles(me, user(f.get("friend_id"))))
				groups.put(new JSONObject().put("groupname", s.name).put("group_id", s.id));
			return ok.put("groups", groups);
		}
		case "getConfirm":
			return ok.put("value", me.confirms.getOrDefault(f.get("key"), "0"));
		case "sendConfirm":
			me.confirms.put(f.get("key"), f.get("value"));
			return ok;
		case "feedback":
			if (files.containsKey("image"))
				f.put("image", storeImage(files.get("image")));
			feedbacks.add(f);
			return ok;
		case "sendCrashInfo":
			crashReports.add(f);
			return ok;
		case "getVerison":
			return ok.put("version", latestVersion).put("confirm", "圈加 " + latestVersion + " 版已经发布，是否现在下载更新？")
					.put("url", base + "download/briritra.apk");
		case "getAllMyGroup":
			return ok.put("groups", groups(me, "CJP", null));
		case "getMyGroup":
			return ok.put("groups", groups(me, "CP", true));
		case "getMyJoinedGroup":
			return ok.put("groups", groups(me, "JP", false));
		case "getInviteMeGroup":
			return ok.put("groups", groups(me, "Y", null));
		case "getQuanboGroup":
			return ok.put("groups", groups(me, "CJ", null));
		case "getQuanboGroupList": {
			JSONArray quanbo = new JSONArray();
			for (Circle q : circles.values())
				if (in(q, me, "CJ")) {
					int seen = me.lastSeenPost.getOrDefault(q.id, 0), fresh = 0;
					for (Entry p : q.posts)
						if (p.id > seen && p.userId != me.id)
							fresh++;
					quanbo.put(new JSONObject().put("group", group(q, me)).put("new_message", fresh));
				}
			return ok.put("quanbo", quanbo);
		}
		case "setNewGroup": {
			int owned = 0;
			for (Circle q : circles.values())
				if (q.ownerId == me.id)
					owned++;
			check(owned < MAX_CREATED_CIRCLES, "您最多只能创建" + MAX_CREATED_CIRCLES + "个圈子");
			c = new Circle();
			c.id = ++lastId;
			c.ownerId = me.id;
			c.name = f.get("group_name");
			c.color = f.get("color");
			c.members.put(me.id, new String[] { "C", now() });
			circles.put(c.id, c);
			bump("group-" + c.id);
			bump("quanbo-group-" + c.id);
			return ok.put("group", group(c, me));
		}
		case "editGroupName":
			check(c.ownerId == me.id, "只有圈主才能修改圈子名称");
			c.name = f.get("group_name");
			return ok.put("group", group(c, me));
		case "setGroupUser": {
			check(in(c, me, "CJP"), "您不是该圈子的成员");
			List<User> invited = new ArrayList<User>();
			for (String id : f.getOrDefault("friend_id", "").split(","))
				if (!id.isEmpty())
					invited.add(user(id));
			String contacts = f.getOrDefault("contacts", "");
			JSONArray list = new JSONArray(contacts.isEmpty() ? "[]" : contacts);
			for (int i = 0; i < list.length(); i++) {
				JSONObject contact = list.getJSONObject(i);
				String m = contact.getString("mobile").replaceAll("\\D", "");
				m = m.substring(Math.max(0, m.length() - 11));
				User u = byMobile(m);
				invited.add(u != null ? u : newUser(m, contact.optString("nickname")));
			}
			boolean changed = false;
			for (User u : invited)
				if (!c.members.containsKey(u.id)) {
					c.members.put(u.id, new String[] { "Y", now() });
					u.invitations++;
					changed = true;
				}
			if (changed)
				memberChanged(c, me);
			return ok;
		}
		case "getGroupInviteMessage":
		case "getInviteMessage": {
			check(in(c, me, "CJP"), "您不是该圈子的成员");
			String greeting = "";
			if (call.equals("getInviteMessage")) {
				check(c.members.containsKey(Integer.valueOf(f.get("member_id"))), "该用户不在圈子中");
				greeting = user(f.get("member_id")).nickname + "，您好！";
			}
			return ok.put("send_message", greeting + "我是" + me.nickname + "，邀请您加入我在圈加的圈子“" + c.name
					+ "”。下载圈加：" + base + "download/briritra.apk");
		}
		case "getGroupMember": {
			check(mine != null, "您不是该圈子的成员");
			JSONArray list = new JSONArray();
			for (Map.Entry<Integer, String[]> m : c.members.entrySet()) {
				User u = users.get(m.getKey());
				list.put(new JSONObject().put("user_id", u.id).put("nickname", u.nickname).put("avatar", u.avatar)
						.put("auth", u.id == c.ownerId ? "255" : "0").put("ask", m.getValue()[0])
						.put("time", m.getValue()[1]).put("mobile", u.mobile));
			}
			return ok.put("users", list);
		}
		case "deleteMemberFromGroup": {
			check(c != null, "该圈子不存在");
			check(c.ownerId == me.id, "只有圈主才能删除成员");
			Integer member = Integer.valueOf(f.get("member_id"));
			check(member != me.id && c.members.remove(member) != null, "该用户不在圈子中");
			memberChanged(c, me);
			return ok;
		}
		case "deleteGroupByGroupId":
			check(c != null, "该圈子不存在");
			check(c.ownerId == me.id, "只有圈主才能删除圈子");
			memberChanged(c, me);
			bump("quanbo-group-" + c.id);
			circles.remove(c.id);
			for (Entry p : c.posts)
				removePost(p);
			return ok;
		case "joinGroup":
			check(mine != null, "您没有被邀请加入该圈子");
			if (mine[0].equals("Y") || mine[0].equals("P")) {
				if (mine[0].equals("Y"))
					mine[1] = now();
				mine[0] = c.ownerId == me.id ? "C" : "J";
				memberChanged(c, me);
			}
			return ok;
		case "doNotJoinGroup":
			check(mine != null && mine[0].equals("Y"), "您没有被邀请加入该圈子");
			c.members.remove(me.id);
			memberChanged(c, me);
			return ok;
		case "shieldGroup":
			check(in(c, me, "CJP"), "您不是该圈子的成员");
			mine[0] = "P";
			memberChanged(c, me);
			return ok;
		case "exitGroup":
			check(mine != null, "您不是该圈子的成员");
			check(c.ownerId != me.id, "圈主不能退出自己的圈子");
			c.members.remove(me.id);
			memberChanged(c, me);
			return ok;
		case "getVersionByVersionName":
			return ok.put("version_name", f.get("version_name")).put("version_number", versions.getOrDefault(f.get("version_name"), 0));
		case "getMessage": {
			check(in(c, me, "CJP"), "您不是该圈子的成员");
			List<Entry> page = page(c.posts, f);
			if ("0".equals(f.get("start")))
				me.lastSeenPost.put(c.id, c.posts.isEmpty() ? 0 : c.posts.get(c.posts.size() - 1).id);
			JSONArray list = new JSONArray();
			for (Entry p : page) {
				JSONArray latest = new JSONArray();
				for (Entry k : page(p.comments, Map.of("start", "0", "limit", "3")))
					latest.put(entry(k, "comment_id", "message_id"));
				list.put(entry(p, "message_id", "group_id").put("comments", p.comments.size()).put("comment_list", latest));
			}
			return ok.put("messages", list);
		}
		case "deleteMessage": {
			Entry p = posts.get(Integer.valueOf(f.get("message_id")));
			check(p != null, "该圈博已被删除");
			Circle q = circles.get(p.parent);
			check(p.userId == me.id || q.ownerId == me.id, "只能删除自己的圈博");
			q.posts.remove(p);
			removePost(p);
			bump("quanbo-group-" + q.id);
			return ok;
		}
		case "getComment": {
			Entry p = posts.get(Integer.valueOf(f.get("message_id")));
			check(p != null, "该圈博已被删除");
			check(in(circles.get(p.parent), me, "CJP"), "您不是该圈子的成员");
			JSONArray list = new JSONArray();
			for (Entry k : page(p.comments, f))
				list.put(entry(k, "comment_id", "message_id"));
			return ok.put("comments", list);
		}
		case "deleteComment": {
			Entry k = comments.get(Integer.valueOf(f.get("comment_id")));
			check(k != null, "该评论已被删除");
			Entry p = posts.get(k.parent);
			Circle q = circles.get(p.parent);
			check(k.userId == me.id || p.userId == me.id || q.ownerId == me.id, "只能删除自己的评论");
			p.comments.remove(k);
			comments.remove(k.id);
			bump("quanbo-group-" + q.id);
			return ok;
		}
		case "sendQuanboMessage": {
			check(in(c, me, "CJ"), "您不能在该圈子发圈博");
			Entry p = newEntry(c.id, me, f, files);
			c.posts.add(p);
			posts.put(p.id, p);
			for (Map.Entry<Integer, String[]> m : c.members.entrySet())
				if (m.getKey() != me.id && "CJ".contains(m.getValue()[0]))
					users.get(m.getKey()).newPosts++;
			bump("quanbo-group-" + c.id);
			return ok.put("message_id", p.id);
		}
		case "sendComment": {
			Entry p = posts.get(Integer.valueOf(f.get("message_id")));
			check(p != null, "该圈博已被删除");
			check(in(circles.get(p.parent), me, "CJ"), "您不是该圈子的成员");
			Entry k = newEntry(p.id, me, f, files);
			p.comments.add(k);
			comments.put(k.id, k);
			bump("quanbo-group-" + p.parent);
			return ok.put("comment_id", k.id);
		}
		case "getInitializationInfo": {
			JSONObject counts = new JSONObject().put("update", me.memberChanges).put("unread", me.memberChanges);
			JSONObject invites = new JSONObject().put("update", me.invitations).put("unread", me.invitations);
			ok.put("message", new JSONObject().put("update", me.newPosts).put("unread", me.newPosts));
			ok.put("group", new JSONObject().put("update", me.memberChanges + me.invitations).put("C", counts).put("Y", invites));
			me.memberChanges = me.invitations = me.newPosts = 0;
			return ok;
		}
		case "sendMatchInfo":
			me.shakeTime = System.currentTimeMillis();
			me.ip = f.getOrDefault("ip", "");
			me.longitude = Double.parseDouble(f.getOrDefault("longitude", "0"));
			me.latitude = Double.parseDouble(f.getOrDefault("latitude", "0"));
			me.matchAnswers.clear();
			return ok;
		case "getMatchInfo": {
			User peer = null;
			for (User u : users.values())
				if (u != me && u.shakeTime > 0 && me.shakeTime > 0 && Math.abs(u.shakeTime - me.shakeTime) <= MATCH_WINDOW_MS
						&& (sameIp(u, me) || distance(u, me) <= MATCH_DISTANCE_M)
						&& (peer == null || Math.abs(u.shakeTime - me.shakeTime) < Math.abs(peer.shakeTime - me.shakeTime)))
					peer = u;
			check(peer != null, "没有匹配到用户");
			return ok.put("userinfo", userInfo(peer));
		}
		case "sendConfirmMatch":
			me.matchAnswers.put(user(f.get("friend_id")).id, f.get("confirm"));
			return ok;
		case "getConfirmMatch":
			return ok.put("confirm", user(f.get("friend_id")).matchAnswers.getOrDefault(me.id, "wait"));
		default:
			return null;
		}
	}

	private static void check(boolean condition, String message) {
		if (!condition)
			throw new Refusal(message);
	}

	private String now() {
		return timeFormat.format(new Date(System.currentTimeMillis() + clockOffsetMs));
	}

	private User byMobile(String mobile) {
		for (User u : users.values())
			if (u.mobile.equals(mobile))
				return u;
		return null;
	}

	private User user(String id) {
		User u = id == null ? null : users.get(Integer.valueOf(id));
		check(u != null, "该用户不存在");
		return u;
	}

	private User newUser(String mobile, String nickname) {
		User u = new User();
		u.id = ++lastId;
		u.mobile = mobile;
		u.nickname = nickname;
		users.put(u.id, u);
		return u;
	}

	private String newSession(User u) {
		String session = UUID.randomUUID().toString().replace("-", "");
		sessions.put(session, u.id);
		return session;
	}

	private String sendSms(String mobile) {
		String code = String.format("%04d", random.nextInt(10000));
		smsCodes.put(mobile, code);
		System.out.println("[BackendStub] SMS to " + mobile + ": 您的圈加验证码是" + code);
		return code;
	}

	private String storeImage(byte[] data) {
		String key = "img" + (++lastId);
		images.put(key, data);
		return key;
	}

	private void bump(String versionName) {
		versions.merge(versionName, 1, Integer::sum);
	}

	private void memberChanged(Circle c, User actor) {
		bump("group-" + c.id);
		for (Map.Entry<Integer, String[]> m : c.members.entrySet())
			if (m.getKey() != actor.id && "CJP".contains(m.getValue()[0]))
				users.get(m.getKey()).memberChanges++;
	}

	private void removePost(Entry p) {
		posts.remove(p.id);
		for (Entry k : p.comments)
			comments.remove(k.id);
	}

	private static boolean in(Circle c, User u, String asks) {
		String[] m = c.members.get(u.id);
		return m != null && asks.contains(m[0]);
	}

	private List<Circle> sharedCircles(User a, User b) {
		List<Circle> shared = new ArrayList<Circle>();
		for (Circle c : circles.values())
			if (in(c, a, "CJP") && in(c, b, "CJP"))
				shared.add(c);
		return shared;
	}

	private JSONArray groups(User me, String asks, Boolean owner) throws Exception {
		JSONArray list = new JSONArray();
		for (Circle c : circles.values())
			if (in(c, me, asks) && (owner == null || owner == (c.ownerId == me.id)))
				list.put(group(c, me));
		return list;
	}

	private JSONObject group(Circle c, User me) throws Exception {
		User owner = users.get(c.ownerId);
		int count = 0;
		for (String[] m : c.members.values())
			if ("CJP".contains(m[0]))
				count++;
		String[] mine = c.members.get(me.id);
		return new JSONObject().put("group_id", c.id).put("group_name", c.name).put("ask", mine == null ? "" : mine[0])
				.put("owner_id", owner.id).put("owner_name", owner.nickname).put("owner_avatar", owner.avatar)
				.put("color", c.color).put("count", count).put("is_owner", owner == me);
	}

	private JSONObject userInfo(User u) throws Exception {
		return new JSONObject().put("user_id", u.id).put("nickname", u.nickname).put("signature", u.signature)
				.put("gender", u.gender).put("birthday", u.birthday).put("occupation", u.occupation)
				.put("address", u.address).put("avatar", u.avatar).put("mobile", u.mobile);
	}

	private Entry newEntry(int parent, User me, Map<String, String> f, Map<String, byte[]> files) {
		Entry e = new Entry();
		e.id = ++lastId;
		e.parent = parent;
		e.userId = me.id;
		e.content = f.getOrDefault("content", "");
		e.time = now();
		e.image = files.containsKey("image") ? storeImage(files.get("image")) : null;
		return e;
	}

	private JSONObject entry(Entry e, String idName, String parentName) throws Exception {
		User u = users.get(e.userId);
		JSONObject js = new JSONObject().put(idName, e.id).put(parentName, e.parent).put("user_id", u.id)
				.put("nickname", u.nickname).put("avatar", u.avatar).put("content", e.content).put("addtime", e.time);
		return e.image == null ? js : js.put("image_small", e.image).put("image_big", e.image);
	}

	private static List<Entry> page(List<Entry> all, Map<String, String> f) {
		List<Entry> page = new ArrayList<Entry>();
		int start = Integer.parseInt(f.getOrDefault("start", "0")), limit = Integer.parseInt(f.getOrDefault("limit", "10"));
		for (int i = all.size() - 1 - start; i >= 0 && page.size() < limit; i--)
			page.add(all.get(i));
		return page;
	}

	private static boolean sameIp(User a, User b) {
		return a.ip != null && !a.ip.isEmpty() && !a.ip.equals("0.0.0.0") && a.ip.equals(b.ip);
	}

	private static double distance(User a, User b) {
		if ((a.latitude == 0 && a.longitude == 0) || (b.latitude == 0 && b.longitude == 0))
			return Double.MAX_VALUE;
		double dLat = Math.toRadians(b.latitude - a.latitude), dLon = Math.toRadians(b.longitude - a.longitude);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	static String md5(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	private static void parseBody(String type, byte[] body, Map<String, String> f, Map<String, byte[]> files) {
		if (type != null && type.startsWith("multipart/form-data")) {
			byte[] delimiter = ("\r\n--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
			byte[] data = new byte[body.length + 2];
			data[0] = '\r';
			data[1] = '\n';
			System.arraycopy(body, 0, data, 2, body.length);
			for (int at = indexOf(data, delimiter, 0); at >= 0;) {
				int start = at + delimiter.length;
				if (start + 1 >= data.length || (data[start] == '-' && data[start + 1] == '-'))
					break;
				int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				int next = indexOf(data, delimiter, headersEnd + 4);
				String headers = new String(data, start, headersEnd - start, StandardCharsets.UTF_8);
				byte[] content = Arrays.copyOfRange(data, headersEnd + 4, next);
				Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
				if (name.find()) {
					if (headers.contains("filename="))
						files.put(name.group(1), content);
					else
						f.put(name.group(1), new String(content, StandardCharsets.UTF_8));
				}
				at = next;
			}
		} else if (body.length > 0) {
			for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
				int eq = pair.indexOf('=');
				f.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
