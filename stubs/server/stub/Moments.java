// Stand-in for the Discuz forum server that the 印画 (com.mp.yinhua) app talks to (stubs/, not the app).
// This file: moments (threads), comments (posts), image uploads (attachments), likes,
// feeds and user thread lists, moment search, and notices.
// All methods are called with ForumServer.LOCK held.
package stub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stub.ForumServer.*;

/**
 * Keeps moments, comments, attachments, uploads and notices in static in-memory maps, numbering
 * moments, posts, attachments and notices from their own counters, and answers requests with
 * nested maps. A moment's post list holds its opening post first and its comments after, so reply
 * counts are the list size minus one. Images take two calls: a raw upload returns a token, then
 * swfupload turns the token into an attachment id that a new or edited moment claims through
 * attachnew_app and orders by messageext. Private moments reach only their author or members of a
 * linked collection; likes and replies may queue notices that the notice list marks read.
 */
final class Moments {

	static final class Moment {
		int tid, authorid, views;
		String subject = "", message = "", messageext = "";
		boolean subjectnoempty, onlyimage, isprivate;
		long dateline = System.currentTimeMillis(), lastpost = dateline;
		List<Integer> aids = new ArrayList<>();
		List<Integer> ctids = new ArrayList<>();
		Map<Integer, Long> likers = new LinkedHashMap<>();
		List<Post> posts = new ArrayList<>();     // posts.get(0) is the moment itself, the rest are comments

		Post first() {
			return posts.get(0);
		}
	}

	static final class Post {
		int pid, tid, authorid, reppid;
		String message = "";
		long dateline = System.currentTimeMillis();
		boolean deleted;
	}

	static final class Attach {
		int aid, uid, tid;
		String path, filename = "";
		int width, height;
		long size;
	}

	static final class Upload {
		String token, path;
		int uid, width, height;
		long size;
	}

	static final class Notice {
		int id, uid, authorid, tid, pid, ctid;
		String type;
		boolean isnew = true;
		long dateline = System.currentTimeMillis();
	}

	static final Map<Integer, Moment> threads = new LinkedHashMap<>();
	static final Map<Integer, Post> posts = new LinkedHashMap<>();
	static final Map<Integer, Attach> attachments = new LinkedHashMap<>();
	static final Map<String, Upload> uploads = new LinkedHashMap<>();
	static final List<Notice> notices = new ArrayList<>();
	static int nextTid = 1, nextPid = 1, nextAid = 1, nextNotice = 1;

	/** The moment named by "tid". */
	static Moment thread(Req r) {
		return threads.get(lenientInt(r.get("tid"), 0));
	}

	/** The moment named by "tid"; with no tid given, the one that has the post "pid" (edit form / edit submit). */
	static Moment threadOrPost(Req r) {
		Moment t = thread(r);
		if (t == null && lenientInt(r.get("tid"), 0) == 0) {
			Post p = posts.get(lenientInt(r.get("pid"), 0));
			if (p != null) t = threads.get(p.tid);
		}
		return t;
	}

	/** {"success": res, "data": d} (delete / edit answers, read at either level) */
	static Map<String, Object> successAnd(String res, Map<String, Object> d) {
		Map<String, Object> out = o("success", res);
		out.put("data", d);
		return out;
	}

	// ---------------------------------------------------------------- visibility and item shapes
	static boolean canView(Moment t, int viewer) {
		if (!t.isprivate || t.authorid == viewer) return true;
		for (int ctid : t.ctids) {
			Collections.Coll c = Collections.colls.get(ctid);
			if (c != null && Collections.isMember(c, viewer)) return true;
		}
		return false;
	}

	static List<Map<String, Object>> imageList(Moment t) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (int aid : t.aids) {
			Attach a = attachments.get(aid);
			if (a == null) continue;
			out.add(o("aid", s(aid), "url", a.path, "thumb", a.path, "width", s(a.width), "height", s(a.height)));
		}
		return out;
	}

	static String firstImage(Moment t) {
		for (int aid : t.aids) {
			Attach a = attachments.get(aid);
			if (a != null) return a.path;
		}
		return NO_IMAGE;
	}

	static List<Map<String, Object>> relatecollection(Moment t, int viewer) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (int ctid : t.ctids) {
			Collections.Coll c = Collections.colls.get(ctid);
			if (c != null && (c.pub || Collections.isMember(c, viewer)))
				out.add(o("ctid", s(ctid), "name", c.name));
		}
		return out;
	}

	static List<Map<String, Object>> likerList(Moment t) {
		List<Map<String, Object>> out = new ArrayList<>();
		List<Integer> ids = new ArrayList<>(t.likers.keySet());
		java.util.Collections.reverse(ids);   // newest first
		for (int uid : ids) out.add(o("uid", s(uid), "username", name(uid)));
		return out;
	}

	static List<Post> comments(Moment t) {
		return new ArrayList<>(t.posts.subList(1, t.posts.size()));
	}

	/** Union of the thread card shapes of the new feed, the grid tiles and the old cards. */
	static Map<String, Object> item(Moment t, int viewer, Collections.Coll ctx) {
		List<Map<String, Object>> images = imageList(t);
		Map<String, Object> m = o("tid", s(t.tid), "fid", FID, "subject", t.subject, "subjectnoempty", b(t.subjectnoempty),
				"authorid", s(t.authorid), "author", name(t.authorid));
		m.put("authorrole", ctx == null ? "0" : s(Collections.role(ctx, t.authorid)));
		m.put("message", t.message);
		m.put("dateline", dateline(t.dateline));
		m.put("lastpost", dateline(t.lastpost));
		m.put("replies", s(t.posts.size() - 1));
		m.put("views", s(t.views));
		m.put("liketimes", s(t.likers.size()));
		m.put("isliked", b(t.likers.containsKey(viewer)));
		m.put("onlyimage", b(t.onlyimage));
		m.put("isprivate", b(t.isprivate));
		m.put("image", firstImage(t));
		m.put("imagecount", s(images.size()));
		m.put("imagelist", images);
		m.put("relatecollection", relatecollection(t, viewer));
		m.put("threadlikers", likerList(t));
		List<Map<String, Object>> last = new ArrayList<>();
		List<Post> cs = comments(t);
		for (int i = Math.max(0, cs.size() - 3); i < cs.size(); i++) {
			Post p = cs.get(i);
			last.add(o("pid", s(p.pid), "authorid", s(p.authorid), "author", name(p.authorid), "message", p.message));
		}
		m.put("threadlastreplies", last);
		return m;
	}

	static List<Map<String, Object>> items(List<Moment> ts, int viewer, Collections.Coll ctx) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Moment t : ts) out.add(item(t, viewer, ctx));
		return out;
	}

	/** All moments, newest first. */
	static List<Moment> newest() {
		List<Moment> all = new ArrayList<>(threads.values());
		java.util.Collections.reverse(all);
		return all;
	}

	static int countThreads(int author, int viewer) {
		int n = 0;
		for (Moment t : threads.values())
			if (t.authorid == author && canView(t, viewer)) n++;
		return n;
	}

	static int countLikes(int author) {
		int n = 0;
		for (Moment t : threads.values())
			if (t.authorid == author) n += t.likers.size();
		return n;
	}

	// ---------------------------------------------------------------- lists
	/** forum.php?mod=threadlistcollect: my moments plus the moments of every collection I belong to. */
	static Object feed(Req r) {
		List<Moment> all = new ArrayList<>();
		if (r.uid != 0) {
			for (Moment t : newest()) {
				boolean mine = t.authorid == r.uid;
				boolean inMine = false;
				for (int ctid : t.ctids) {
					Collections.Coll c = Collections.colls.get(ctid);
					if (c != null && Collections.isMember(c, r.uid)) inMine = true;
				}
				if ((mine || inMine) && canView(t, r.uid)) all.add(t);
			}
		}
		int page = r.page();
		return data(o("formhash", r.formhash(), "countlastupdate", "0", "nextpage", nextpage(all.size(), page, PER_PAGE),
				"list", items(pageOf(all, page, PER_PAGE), r.uid, null)));
	}

	/** home.php?mod=space&do=thread&view=me[&uid=U]: a user's moments. */
	static Object spaceThreads(Req r) {
		int target = lenientInt(r.get("uid"), 0);
		if (target == 0) target = r.uid;
		List<Moment> all = new ArrayList<>();
		for (Moment t : newest())
			if (target != 0 && t.authorid == target && canView(t, r.uid)) all.add(t);
		int page = r.page();
		User u = user(target);
		Map<String, Object> d = o("formhash", r.formhash(), "nextpage", nextpage(all.size(), page, PER_PAGE),
				"uid", s(u == null ? 0 : target), "username", u == null ? "" : u.username,
				"spacebgimage", DEFAULT_SPACEBG, "threadscount", s(all.size()), "likescount", s(countLikes(target)),
				"collectioncount", s(Collections.countFor(target)), "regisitertime", u == null ? "" : day(u.regdate),
				"regdate", u == null ? "" : day(u.regdate));
		d.put("list", items(pageOf(all, page, PER_PAGE), r.uid, null));
		return data(d);
	}

	/** search.php?mod=thread: public moments whose subject or text contains every word. */
	static Object search(Req r) {
		String txt = r.get("srchtxt");
		List<String> ws = words(txt);
		List<Moment> all = new ArrayList<>();
		for (Moment t : newest())
			if (!t.isprivate && matches(ws, t.subjectnoempty ? t.subject : "", t.onlyimage ? "" : t.message)) all.add(t);
		int page = r.page();
		return data(o("formhash", r.formhash(), "srchtxt", txt, "nextpage", nextpage(all.size(), page, PER_PAGE),
				"count", s(all.size()), "list", items(pageOf(all, page, PER_PAGE), r.uid, null)));
	}

	// ---------------------------------------------------------------- a moment and its comments
	static List<Map<String, Object>> messageextarray(Moment t) {
		List<Map<String, Object>> out = new ArrayList<>();
		String ext = messageext(t);
		if (ext.isEmpty()) return out;
		for (String part : ext.split("\\|\\|\\|", -1)) {
			if (part.isEmpty()) continue;
			String[] f = part.split("\\^\\^\\^", 4);
			if (f.length == 4) out.add(o("type", f[0], "content", f[3]));
			else out.add(o("type", "text", "content", part));
		}
		return out;
	}

	/**
	 * The stored messageext without images that are gone (deleteattach), plus images not mentioned in it;
	 * or one built from the images and the text for posts made without it (LocalService).
	 */
	static String messageext(Moment t) {
		StringBuilder sb = new StringBuilder();
		List<Integer> seen = new ArrayList<>();
		boolean hasText = false;
		for (String part : t.messageext.split("\\|\\|\\|")) {
			if (part.isEmpty()) continue;
			String[] f = part.split("\\^\\^\\^", 4);
			if (f.length == 4 && f[0].equals("image")) {
				int aid = lenientInt(f[3], 0);
				if (!t.aids.contains(aid) || seen.contains(aid)) continue;
				seen.add(aid);
			} else hasText = true;
			if (sb.length() > 0) sb.append("|||");
			sb.append(part);
		}
		for (int aid : t.aids) {
			if (seen.contains(aid)) continue;
			if (sb.length() > 0) sb.append("|||");
			sb.append("image^^^0.333^^^1.588^^^").append(aid);
		}
		if (!hasText && t.messageext.isEmpty() && !t.onlyimage && !t.message.trim().isEmpty()) {
			if (sb.length() > 0) sb.append("|||");
			sb.append("text^^^0.333^^^1.588^^^").append(t.message.trim());
		}
		return sb.toString();
	}

	static Map<String, Object> detail(Moment t, Post p) {
		boolean first = p.pid == t.first().pid;
		Map<String, Object> m = o("pid", s(p.pid), "tid", s(t.tid), "fid", FID, "first", b(first),
				"authorid", s(p.authorid), "author", name(p.authorid), "dateline", dateline(p.dateline),
				"message", first ? t.message : p.message);
		List<Map<String, Object>> atts = new ArrayList<>();
		if (first) for (Map<String, Object> im : imageList(t))
			atts.add(o("aid", im.get("aid"), "url", im.get("url"), "width", im.get("width"), "height", im.get("height")));
		m.put("messageext", first ? messageext(t) : "");
		m.put("messageextarray", first ? messageextarray(t) : new ArrayList<>());
		m.put("attachments", atts);
		Post q = p.reppid == 0 ? null : posts.get(p.reppid);
		if (q == null || q.pid == t.first().pid) {
			m.put("reppid", "0");
			m.put("repuid", "0");
			m.put("repusername", "");
			m.put("repmessage", "");
		} else {
			m.put("reppid", s(q.pid));
			m.put("repuid", s(q.authorid));
			m.put("repusername", name(q.authorid));
			m.put("repmessage", q.deleted ? null : q.message);   // JSON null → the app shows "原内容已被作者删除"
		}
		return m;
	}

	static Object deletedThread() {
		return data(o("result", "-1"));   // exactly one key (fragment/MomentDetail tests data.length()==1)
	}

	/** forum.php?mod=viewthread */
	static Object viewthread(Req r) {
		Moment t = thread(r);
		if (t == null || !canView(t, r.uid)) return deletedThread();
		readNotice(r);
		int page = r.page();
		if (page == 1) t.views++;
		int ctid = lenientInt(r.get("ctid"), 0);
		Collections.Coll ctx = Collections.colls.get(ctid);
		boolean manage = ctx != null && t.ctids.contains(ctid) && Collections.role(ctx, r.uid) > 0;
		List<Map<String, Object>> imglist = imageList(t);
		Map<String, Object> d = o("formhash", r.formhash(), "tid", s(t.tid), "fid", FID, "forum", FORUM_NAME,
				"ctid", ctx == null ? "" : s(ctid));
		d.put("nextpage", nextpage(t.posts.size(), page, PER_PAGE));
		d.put("subject", t.subject);
		d.put("subjectnoempty", b(t.subjectnoempty));
		d.put("message", t.message);
		d.put("onlyimage", b(t.onlyimage));
		d.put("authorid", s(t.authorid));
		d.put("author", name(t.authorid));
		d.put("dateline", dateline(t.dateline));
		d.put("replies", s(t.posts.size() - 1));
		d.put("views", s(t.views));
		d.put("liketimes", s(t.likers.size()));
		d.put("isliked", b(t.likers.containsKey(r.uid)));
		d.put("isprivate", b(t.isprivate));
		d.put("perdelthreadcollection", b(manage));
		d.put("permiteditthread", b(manage));
		d.put("image", firstImage(t));
		d.put("imagecount", s(imglist.size()));
		d.put("imglistapp", imglist);
		d.put("imagelist", imglist);
		d.put("threadlikers", likerList(t));
		d.put("relatecollection", relatecollection(t, r.uid));
		List<Map<String, Object>> details = new ArrayList<>();
		for (Post p : pageOf(t.posts, page, PER_PAGE)) details.add(detail(t, p));
		d.put("details", details);
		return data(d);
	}

	/** misc.php?mod=getthreaddata */
	static Object getthreaddata(Req r) {
		Moment t = thread(r);
		if (t == null) return data(o("result", "-1", "tid", "0", "fid", FID, "pid", "0"));
		return data(o("result", "1", "tid", s(t.tid), "fid", FID, "pid", s(t.first().pid), "subject", t.subject,
				"authorid", s(t.authorid), "formhash", r.formhash()));
	}

	// ---------------------------------------------------------------- likes, delete, privacy
	static Object like(Req r) {
		Moment t = thread(r);
		boolean unlike = "unlike".equals(r.get("op"));
		String res;
		if (r.uid == 0 || t == null || !canView(t, r.uid)) res = "0";
		else if (unlike) {
			res = t.likers.remove(r.uid) != null ? "1" : "0";
		} else if (t.likers.containsKey(r.uid)) res = "0";
		else {
			t.likers.put(r.uid, System.currentTimeMillis());
			notify(t.authorid, "threadlike", r.uid, t.tid, t.first().pid, 0);
			res = "1";
		}
		return data(o("result", res, "success", res, "liketimes", s(t == null ? 0 : t.likers.size()),
				"isliked", b(t != null && t.likers.containsKey(r.uid))));
	}

	static Object likers(Req r) {
		Moment t = thread(r);
		return data(t == null ? new ArrayList<>() : likerList(t));   // data is an array here
	}

	static Object delete(Req r) {
		Moment t = thread(r);
		String res;
		if (t == null || r.uid == 0 || t.authorid != r.uid) res = "0";
		else {
			threads.remove(t.tid);
			for (Post p : t.posts) p.deleted = true;
			res = "1";
		}
		return successAnd(res, o("result", res, "success", res, "message", res.equals("1") ? "删除成功" : "删除失败"));
	}

	static Object setting(Req r) {
		Moment t = thread(r);
		String res = "0";
		if (t != null && r.uid != 0 && t.authorid == r.uid && r.has("private")) {
			t.isprivate = lenientInt(r.get("private"), 0) == 1;
			res = "1";
		}
		return data(o("result", res, "success", res, "isprivate", b(t != null && t.isprivate)));
	}

	// ---------------------------------------------------------------- uploads
	/** misc.php?mod=uploadandroid: raw image body; the plain-text answer is the "attachment" token for swfupload. */
	static Object uploadRaw(Req r) throws IOException {
		if (r.body.length == 0) {
			Resp e = text("no data");
			e.status = 400;
			return e;
		}
		Upload u = new Upload();
		u.path = store(r.body, "forum");
		u.token = u.path.substring("data/attachment/".length());
		u.uid = r.uid != 0 ? r.uid : lenientInt(r.get("uid"), 0);
		int[] wh = size(r.body, 500);
		u.width = wh[0];
		u.height = wh[1];
		u.size = r.body.length;
		uploads.put(u.token, u);
		return text(u.token);
	}

	/** misc.php?mod=swfupload&operation=upload: turns an uploaded token into an attachment id (top-level "aid"). */
	static Object swfupload(Req r) {
		String token = r.get("attachment").trim();
		if (token.startsWith("data/attachment/")) token = token.substring("data/attachment/".length());
		Upload u = uploads.get(token);
		if (u == null) return o("aid", 0, "data", o("aid", "0", "result", "-1", "message", "unknown attachment"));
		Attach a = new Attach();
		a.aid = nextAid++;
		a.uid = r.uid != 0 ? r.uid : (u.uid != 0 ? u.uid : lenientInt(r.get("uid"), 0));
		a.path = u.path;
		a.width = u.width;
		a.height = u.height;
		a.size = u.size;
		a.filename = r.get("filename");
		attachments.put(a.aid, a);
		return o("aid", a.aid, "data", o("aid", s(a.aid), "result", "1", "url", a.path, "width", s(a.width), "height", s(a.height)));
	}

	/** Attachments from "a1,a2" that belong to uid and are still free (or already on this thread). */
	static List<Integer> usableAids(String csv, int uid, int tid) {
		List<Integer> out = new ArrayList<>();
		for (int aid : idList(csv)) {
			Attach a = attachments.get(aid);
			if (a != null && (a.uid == uid || a.uid == 0) && (a.tid == 0 || a.tid == tid)) out.add(aid);
		}
		return out;
	}

	/** forum.php?mod=ajax&action=deleteattach&aids[]=a1,a2&tid=T */
	static Object deleteattach(Req r) {
		String csv = r.get("aids[]");
		if (csv.isEmpty()) csv = r.get("aids%5B%5D");
		if (csv.isEmpty()) csv = r.get("aids");
		int n = 0;
		for (int aid : idList(csv)) {
			Attach a = attachments.get(aid);
			if (a == null) continue;
			Moment t = threads.get(a.tid);
			if (a.uid == r.uid || (t != null && t.authorid == r.uid)) {
				if (t != null) t.aids.remove((Integer) aid);
				attachments.remove(aid);
				n++;
			}
		}
		return data(o("result", n > 0 ? "1" : "0", "count", s(n)));
	}

	// ---------------------------------------------------------------- forum.php?mod=post
	static Object post(Req r) {
		String action = r.q.getOrDefault("action", r.get("action"));
		boolean post = r.method.equals("POST");
		switch (action) {
			case "newthread":
				return post && (r.has("topicsubmit") || r.has("message") || r.has("subject")) ? newthread(r) : newthreadForm(r);
			case "reply":
				return post && (r.has("replysubmit") || r.has("message")) ? reply(r) : replyForm(r);
			case "edit":
				if (post && r.has("delete")) return deleteComment(r);
				return post && (r.has("editsubmit") || r.has("message")) ? edit(r) : editForm(r);
		}
		return null;
	}

	static String posttime() {
		return s(System.currentTimeMillis() / 1000);
	}

	static Object newthreadForm(Req r) {
		List<Map<String, Object>> mine = new ArrayList<>();
		for (Collections.Coll c : Collections.mine(r.uid))
			if (Collections.canPublish(c, r.uid)) mine.add(o("ctid", s(c.ctid), "name", c.name, "icon", c.icon, "banner", c.banner));
		return data(o("formhash", r.formhash(), "posttime", posttime(), "fid", FID, "mycollection", mine));
	}

	static void applyContent(Moment t, Req r) {
		String subject = r.get("subject").trim();
		String message = r.get("message");
		t.onlyimage = lenientInt(r.get("onlyimage"), 0) == 1;
		if (r.has("subjectnoempty")) t.subjectnoempty = lenientInt(r.get("subjectnoempty"), 0) == 1;
		else t.subjectnoempty = !subject.isEmpty() && !subject.equals("上传图片");
		t.subject = subject.isEmpty() ? "上传图片" : subject;
		t.message = message.trim().isEmpty() ? "上传图片" : message.trim();
		if (t.message.equals("上传图片") && !r.has("onlyimage")) t.onlyimage = true;
		t.messageext = r.get("messageext");
	}

	static Object newthread(Req r) {
		if (r.uid == 0) return data(o("success", "0", "result", "0", "tid", "0", "message", "请先登录"));
		Moment t = new Moment();
		t.tid = nextTid++;
		t.authorid = r.uid;
		applyContent(t, r);
		t.isprivate = lenientInt(r.get("threadprivate"), 0) == 1;
		Post p = new Post();
		p.pid = nextPid++;
		p.tid = t.tid;
		p.authorid = r.uid;
		p.message = t.message;
		t.posts.add(p);
		posts.put(p.pid, p);
		for (int aid : usableAids(r.get("attachnew_app"), r.uid, t.tid)) {
			attachments.get(aid).tid = t.tid;
			t.aids.add(aid);
		}
		sortAids(t);
		threads.put(t.tid, t);
		for (int ctid : idList(r.get("relatedctids_app"))) {
			Collections.Coll c = Collections.colls.get(ctid);
			if (c != null && Collections.canPublish(c, r.uid)) Collections.addThread(c, t, r.uid);
		}
		return data(o("success", "1", "result", "1", "tid", s(t.tid), "pid", s(p.pid), "message", "发布成功"));
	}

	/** Orders the images as they appear in messageext. */
	static void sortAids(Moment t) {
		List<Integer> ordered = new ArrayList<>();
		for (String part : t.messageext.split("\\|\\|\\|")) {
			String[] f = part.split("\\^\\^\\^", 4);
			if (f.length != 4 || !f[0].equals("image")) continue;
			int aid = lenientInt(f[3], 0);
			if (t.aids.contains(aid) && !ordered.contains(aid)) ordered.add(aid);
		}
		for (int aid : t.aids) if (!ordered.contains(aid)) ordered.add(aid);
		t.aids = ordered;
	}

	static Object replyForm(Req r) {
		Moment t = thread(r);
		int rp = lenientInt(r.get("reppost"), 0);
		if (rp == 0) rp = lenientInt(r.get("repquote"), 0);
		Post q = posts.get(rp);
		if (t != null && (q == null || q.tid != t.tid || q.deleted)) q = t.first();
		String trim = q == null ? "" : "[quote]" + name(q.authorid) + ": " + (q.message.length() > 30 ? q.message.substring(0, 30) : q.message) + "[/quote]";
		return data(o("formhash", r.formhash(), "posttime", posttime(), "fid", FID, "tid", s(t == null ? 0 : t.tid),
				"noticeauthor", q == null ? "" : "uid:" + q.authorid, "noticetrimstr", trim,
				"noticeauthormsg", q == null ? "" : q.message, "reppid", s(q == null ? 0 : q.pid), "reppost", s(q == null ? 0 : q.pid)));
	}

	static Object reply(Req r) {
		Moment t = thread(r);
		String message = r.get("message").trim();
		if (r.uid == 0 || t == null || !canView(t, r.uid) || message.isEmpty())
			return data(o("success", "0", "result", "0", "pid", "0", "message", "评论失败"));
		for (int ctid : t.ctids) {
			Collections.Coll c = Collections.colls.get(ctid);
			if (c != null && !c.percomment && !Collections.isMember(c, r.uid) && t.authorid != r.uid)
				return data(o("success", "0", "result", "0", "pid", "0", "message", "评论已关闭"));
		}
		int rp = lenientInt(r.get("reppid"), 0);
		if (rp == 0) rp = lenientInt(r.get("reppost"), 0);
		Post q = posts.get(rp);
		if (q != null && (q.tid != t.tid || q.pid == t.first().pid)) q = null;
		Post p = new Post();
		p.pid = nextPid++;
		p.tid = t.tid;
		p.authorid = r.uid;
		p.message = message;
		p.reppid = q == null ? 0 : q.pid;
		t.posts.add(p);
		posts.put(p.pid, p);
		t.lastpost = p.dateline;
		if (q != null && q.authorid != r.uid) notify(q.authorid, "postreply", r.uid, t.tid, p.pid, 0);
		if (t.authorid != r.uid && (q == null || q.authorid != t.authorid)) notify(t.authorid, "post", r.uid, t.tid, p.pid, 0);
		return data(o("success", "1", "result", "1", "pid", s(p.pid), "tid", s(t.tid), "dateline", dateline(p.dateline),
				"message", "评论成功"));
	}

	static Object deleteComment(Req r) {
		Post p = posts.get(lenientInt(r.get("pid"), 0));
		Moment t = p == null ? null : threads.get(p.tid);
		String res = "0";
		if (p != null && t != null && !p.deleted && p.pid != t.first().pid && r.uid != 0 && p.authorid == r.uid) {
			p.deleted = true;
			t.posts.remove(p);
			res = "1";
		}
		return successAnd(res, o("success", res, "result", res, "message", res.equals("1") ? "删除成功" : "删除失败"));
	}

	/** Edit form: top-level fields (EditMoment reads no "data" wrapper); a "data" copy is added as well. */
	static Object editForm(Req r) {
		Moment t = threadOrPost(r);
		if (t == null) {
			Map<String, Object> out = o("success", "0", "result", "-1", "formhash", r.formhash(), "posttime", posttime(),
					"subject", "", "subjectnoempty", "0", "messageext", "", "imagelist", new ArrayList<>(), "collectiondata", new ArrayList<>());
			out.put("data", new LinkedHashMap<>(out));
			return out;
		}
		List<Map<String, Object>> imgs = new ArrayList<>();
		for (Map<String, Object> im : imageList(t))
			imgs.add(o("aid", im.get("aid"), "url", im.get("url"), "width", im.get("width"), "height", im.get("height")));
		List<Map<String, Object>> colls = new ArrayList<>();
		List<Integer> seen = new ArrayList<>();
		for (int ctid : t.ctids) {
			Collections.Coll c = Collections.colls.get(ctid);
			if (c == null) continue;
			seen.add(ctid);
			colls.add(o("ctid", s(ctid), "name", c.name, "icon", c.icon, "banner", c.banner, "iscollected", "1"));
		}
		for (Collections.Coll c : Collections.mine(r.uid))
			if (!seen.contains(c.ctid) && Collections.canPublish(c, r.uid))
				colls.add(o("ctid", s(c.ctid), "name", c.name, "icon", c.icon, "banner", c.banner, "iscollected", "0"));
		Map<String, Object> out = o("success", b(t.authorid == r.uid), "formhash", r.formhash(), "posttime", posttime(),
				"tid", s(t.tid), "pid", s(t.first().pid), "fid", FID, "subject", t.subject, "subjectnoempty", b(t.subjectnoempty),
				"message", t.message, "onlyimage", b(t.onlyimage), "isprivate", b(t.isprivate), "messageext", messageext(t),
				"imagelist", imgs, "collectiondata", colls);
		out.put("data", new LinkedHashMap<>(out));
		return out;
	}

	static Object edit(Req r) {
		Moment t = threadOrPost(r);
		String res = "0";
		if (t != null && r.uid != 0 && t.authorid == r.uid) {
			applyContent(t, r);   // threadprivate is ignored: EditMoment always sends 0
			t.first().message = t.message;
			for (int aid : usableAids(r.get("attachnew_app"), r.uid, t.tid)) {
				attachments.get(aid).tid = t.tid;
				if (!t.aids.contains(aid)) t.aids.add(aid);
			}
			sortAids(t);
			if (r.has("relatedctids_app")) setCollections(t, idList(r.get("relatedctids_app")), r.uid);
			res = "1";
		}
		return successAnd(res, o("success", res, "result", res, "tid", s(t == null ? 0 : t.tid), "message", res.equals("1") ? "保存成功" : "保存失败"));
	}

	/** Makes the moment's collections equal to wanted (only where the user may publish / remove). */
	static void setCollections(Moment t, List<Integer> wanted, int uid) {
		for (int ctid : new ArrayList<>(t.ctids)) {
			Collections.Coll c = Collections.colls.get(ctid);
			if (c == null) t.ctids.remove((Integer) ctid);
			else if (!wanted.contains(ctid) && (Collections.canPublish(c, uid) || t.authorid == uid)) t.ctids.remove((Integer) ctid);
		}
		for (int ctid : wanted) {
			Collections.Coll c = Collections.colls.get(ctid);
			if (c != null && !t.ctids.contains(ctid) && Collections.canPublish(c, uid)) Collections.addThread(c, t, uid);
		}
	}

	// ---------------------------------------------------------------- notices
	static void notify(int to, String type, int actor, int tid, int pid, int ctid) {
		if (to == 0 || to == actor || user(to) == null) return;
		Notice n = new Notice();
		n.id = nextNotice++;
		n.uid = to;
		n.type = type;
		n.authorid = actor;
		n.tid = tid;
		n.pid = pid;
		n.ctid = ctid;
		notices.add(n);
	}

	static int unread(int uid) {
		int n = 0;
		for (Notice x : notices)
			if (x.uid == uid && x.isnew && uid != 0) n++;
		return n;
	}

	/** Marks the notice given as noticeid (query of viewthread / collection view / profile) as read. */
	static void readNotice(Req r) {
		int id = lenientInt(r.get("noticeid"), 0);
		for (Notice x : notices)
			if (x.id == id && x.uid == r.uid) x.isnew = false;
	}

	static Map<String, Object> noticeItem(Notice n) {
		Moment t = threads.get(n.tid);
		Collections.Coll c = Collections.colls.get(n.ctid);
		boolean coll = n.type.startsWith("collect");
		String who = name(n.authorid);
		String cname = c == null ? "" : c.name;
		String subject = t == null ? "" : t.subject;
		String note;
		switch (n.type) {
			case "post": note = who + " 评论了你记录的瞬间"; break;
			case "postreply": note = who + " 回复了你在 " + subject + " 的回复"; break;
			case "threadlike": note = who + " 喜欢了你记录的瞬间"; break;
			case "collectnewfollow": note = who + " 加入了你的记录集 " + cname; break;
			case "collectsetadmin": note = who + " 把您设置为记录集 " + cname + " 的管理员"; break;
			case "collectnewthread": note = who + " 在记录集 " + cname + " 记录了新的瞬间"; break;
			default: note = who;
		}
		Map<String, Object> m = o("id", s(n.id), "uid", s(n.uid), "type", n.type, "new", b(n.isnew),
				"authorid", s(n.authorid), "author", who, "note", note, "dateline", dateline(n.dateline),
				"datelineapp", dateline(n.dateline), "subject", subject);
		m.put("tid", n.tid == 0 ? "" : s(n.tid));
		m.put("pid", n.pid == 0 ? "" : s(n.pid));
		m.put("ctid", n.ctid == 0 ? "" : s(n.ctid));
		m.put("cname", cname);
		m.put("from_id", s(coll ? n.ctid : n.tid));
		m.put("from_idtype", coll ? "ctid" : "tid");
		return m;
	}

	/** home.php?mod=space&do=notice: new=1 lists unread ones only, anything else lists all. Reading marks them read. */
	static Object notices(Req r) {
		boolean onlyNew = "1".equals(r.get("new").trim());
		List<Notice> all = new ArrayList<>();
		for (int i = notices.size() - 1; i >= 0; i--) {
			Notice n = notices.get(i);
			if (r.uid != 0 && n.uid == r.uid && (!onlyNew || n.isnew)) all.add(n);
		}
		int page = onlyNew ? 1 : r.page();   // the unread list shrinks as it is read, so it always starts at the top
		List<Notice> shown = pageOf(all, page, PER_PAGE);
		List<Map<String, Object>> list = new ArrayList<>();
		for (Notice n : shown) list.add(noticeItem(n));
		if (onlyNew) for (Notice n : shown) n.isnew = false;
		else for (Notice n : notices) if (n.uid == r.uid) n.isnew = false;
		return data(o("formhash", r.formhash(), "nextpage", nextpage(all.size(), page, PER_PAGE), "count", s(all.size()), "list", list));
	}

	static Object noticeDelete(Req r) {
		int id = lenientInt(r.get("noticeid"), 0);
		boolean ok = notices.removeIf(n -> n.id == id && n.uid == r.uid);
		return data(o("result", b(ok), "success", b(ok)));
	}
}
