// Stand-in for the Discuz forum server that the 印画 (com.mp.yinhua) app talks to (stubs/, not the app).
// This file: collections (记录集): create / edit / delete / settings, join and quit, members and admins,
// invite codes, banner upload, public discovery lists and collection search.
// All methods are called with ForumServer.LOCK held.
package stub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stub.ForumServer.*;

final class Collections {

	static final class Coll {
		int ctid, founder, catid = 1;
		String name = "", desc = "", banner = DEFAULT_BANNER, icon = DEFAULT_ICON, invitecode = "";
		/** perm: true = public ("1"), false = private ("0"). */
		boolean pub = true, permemberinvite = true, permemberpublish = true, percomment = true, pershowmember = true;
		Set<Integer> admins = new LinkedHashSet<>();
		Set<Integer> members = new LinkedHashSet<>();      // followers, admins included, founder excluded
		Map<Integer, Boolean> noticepush = new HashMap<>(); // per member "pernoticepush"
		long dateline = System.currentTimeMillis();
	}

	static final Map<Integer, Coll> colls = new LinkedHashMap<>();
	static int nextCtid = 1;
	static final String[][] CATEGORIES = {{"1", "最新记录集"}, {"2", "热门记录集"}};

	// ---------------------------------------------------------------- roles
	static boolean isMember(Coll c, int uid) {
		return uid != 0 && (c.founder == uid || c.members.contains(uid));
	}

	/** 1 founder, 2 admin, 0 anyone else. */
	static int role(Coll c, int uid) {
		if (uid == 0) return 0;
		if (c.founder == uid) return 1;
		return c.admins.contains(uid) ? 2 : 0;
	}

	static boolean canPublish(Coll c, int uid) {
		return role(c, uid) > 0 || (c.members.contains(uid) && c.permemberpublish);
	}

	static boolean canInvite(Coll c, int uid) {
		return role(c, uid) > 0 || (c.members.contains(uid) && c.permemberinvite);
	}

	/** Collections I founded (newest first), then the ones I joined. */
	static List<Coll> mine(int uid) {
		List<Coll> out = new ArrayList<>();
		if (uid == 0) return out;
		List<Coll> all = new ArrayList<>(colls.values());
		java.util.Collections.reverse(all);
		for (Coll c : all) if (c.founder == uid) out.add(c);
		for (Coll c : all) if (c.members.contains(uid)) out.add(c);
		return out;
	}

	static int countFor(int uid) {
		return mine(uid).size();
	}

	static int threadnum(Coll c) {
		int n = 0;
		for (Moments.Moment t : Moments.threads.values()) if (t.ctids.contains(c.ctid)) n++;
		return n;
	}

	static int follownum(Coll c) {
		return 1 + c.members.size();
	}

	static List<Moments.Moment> threadsOf(Coll c, int viewer) {
		List<Moments.Moment> out = new ArrayList<>();
		if (!c.pub && !isMember(c, viewer)) return out;   // a private collection shows nothing to outsiders
		for (Moments.Moment t : Moments.newest())
			if (t.ctids.contains(c.ctid) && Moments.canView(t, viewer)) out.add(t);
		return out;
	}

	/** Adds a moment to a collection and tells its members (collectnewthread). */
	static void addThread(Coll c, Moments.Moment t, int actor) {
		if (t.ctids.contains(c.ctid)) return;
		t.ctids.add(c.ctid);
		List<Integer> to = new ArrayList<>();
		to.add(c.founder);
		to.addAll(c.members);
		for (int uid : to)
			if (!Boolean.FALSE.equals(c.noticepush.get(uid))) Moments.notify(uid, "collectnewthread", actor, t.tid, t.first().pid, c.ctid);
	}

	/** Collection card (+ uid, username, desc, and flags). */
	static Map<String, Object> card(Coll c, int viewer) {
		return o("ctid", s(c.ctid), "name", c.name, "threadnum", s(threadnum(c)), "follownum", s(follownum(c)),
				"icon", c.icon, "banner", c.banner, "uid", s(c.founder), "username", name(c.founder), "desc", c.desc,
				"perm", b(c.pub), "catid", s(c.catid), "isfounder", b(c.founder == viewer && viewer != 0),
				"isfollowed", b(c.members.contains(viewer)), "dateline", dateline(c.dateline));
	}

	static List<Map<String, Object>> cards(List<Coll> cs, int viewer) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Coll c : cs) out.add(card(c, viewer));
		return out;
	}

	static List<Coll> publicNewest() {
		List<Coll> out = new ArrayList<>();
		for (Coll c : colls.values()) if (c.pub) out.add(c);
		java.util.Collections.reverse(out);
		return out;
	}

	static List<Coll> publicByCategory(String catid) {
		List<Coll> out = publicNewest();
		if ("2".equals(catid)) out.sort(Comparator.comparingInt((Coll c) -> -follownum(c)).thenComparingInt(c -> -threadnum(c)));
		else if (!"1".equals(catid)) out.clear();
		return out;
	}

	static String categoryName(String catid) {
		for (String[] cat : CATEGORIES) if (cat[0].equals(catid)) return cat[1];
		return "";
	}

	/** A page of cards; without a page parameter everything is returned (main/CollectList sends none). */
	static Map<String, Object> listData(Req r, List<Coll> all) {
		int page = r.page();
		boolean paged = r.has("page");
		List<Coll> shown = paged ? pageOf(all, page, PER_PAGE) : all;
		return o("formhash", r.formhash(), "nextpage", paged ? nextpage(all.size(), page, PER_PAGE) : "0",
				"count", s(all.size()), "list", cards(shown, r.uid));
	}

	// ---------------------------------------------------------------- routing of forum.php?mod=collection
	static Object collection(Req r) throws IOException {
		String action = r.q.getOrDefault("action", "");
		String op = r.q.getOrDefault("op", "");
		switch (action) {
			case "":
			case "index":
				if (op.equals("whose")) {
					int uid = lenientInt(r.get("uid"), 0);
					List<Coll> all = new ArrayList<>();
					for (Coll c : mine(uid)) if (c.pub || isMember(c, r.uid)) all.add(c);
					return data(listData(r, all));
				}
				if (op.equals("allpublic")) return allpublic(r);
				return data(listData(r, mine(r.uid)));   // op=my (default)
			case "view":
				if (op.equals("managefollowers")) return r.has("manageuser") || r.has("targetlevel") ? manage(r) : members(r);
				return view(r);
			case "follow":
				return op.equals("unfo") ? unfollow(r) : follow(r);
			case "edit":
				switch (op) {
					case "add": return add(r);
					case "edit": return edit(r);
					case "remove": return remove(r);
					case "setting": return setting(r);
					case "delthread": return delthread(r);
					case "addthreadnew": return addthreadnew(r);
				}
				return data(o("formhash", r.formhash(), "ctid", "", "title", "", "name", "", "desc", "", "perm", "1",
						"banner", DEFAULT_BANNER, "icon", DEFAULT_ICON));
		}
		return null;
	}

	static Object allpublic(Req r) {
		String catid = r.get("catid").trim();
		if (catid.isEmpty() && r.has("v")) {
			// discovery page: list of categories, each with a few collections
			List<Map<String, Object>> cats = new ArrayList<>();
			if (r.page() == 1) {
				for (String[] cat : CATEGORIES) {
					List<Coll> cs = publicByCategory(cat[0]);
					if (cs.isEmpty()) continue;
					cats.add(o("catid", cat[0], "name", cat[1], "collectlist", cards(cs.subList(0, Math.min(6, cs.size())), r.uid)));
				}
			}
			return data(o("formhash", r.formhash(), "nextpage", "0", "list", cats));
		}
		Map<String, Object> d = listData(r, catid.isEmpty() ? publicNewest() : publicByCategory(catid));
		d.put("curcategoryname", catid.isEmpty() ? "全部记录集" : categoryName(catid));
		d.put("catid", catid);
		return data(d);
	}

	static Coll coll(Req r) {
		return colls.get(lenientInt(r.get("ctid"), 0));
	}

	static Object deleted() {
		return data(o("ctid", "0", "result", "-1"));
	}

	/** forum.php?mod=collection&action=view&ctid=C (all shapes: v2 detail, grid, settings, old page). */
	static Object view(Req r) {
		Coll c = coll(r);
		if (c == null) return deleted();
		Moments.readNotice(r);
		int role = role(c, r.uid);
		List<Moments.Moment> all = threadsOf(c, r.uid);
		int page = r.page();
		Map<String, Object> d = o("formhash", r.formhash(), "result", "1", "ctid", s(c.ctid), "name", c.name, "title", c.name,
				"desc", c.desc, "threadnum", s(threadnum(c)), "follownum", s(follownum(c)), "banner", c.banner, "icon", c.icon,
				"uid", s(c.founder), "username", name(c.founder), "perm", b(c.pub));
		d.put("isfounder", b(role == 1));
		d.put("isadmin", b(role == 2));
		d.put("isfollowed", b(c.members.contains(r.uid)));
		d.put("ismycollection", b(c.members.contains(r.uid)));
		d.put("permemberinvite", b(c.permemberinvite));
		d.put("permemberpublish", b(c.permemberpublish));
		d.put("percomment", b(c.percomment));
		d.put("pershowmember", b(c.pershowmember));
		d.put("pernoticepush", b(!Boolean.FALSE.equals(c.noticepush.get(r.uid))));
		d.put("permiteditthread", b(role > 0));
		d.put("canpublish", b(canPublish(c, r.uid)));
		d.put("invitecode", canInvite(c, r.uid) ? c.invitecode : "");
		d.put("nextpage", nextpage(all.size(), page, PER_PAGE));
		d.put("list", Moments.items(pageOf(all, page, PER_PAGE), r.uid, c));
		return data(d);
	}

	// ---------------------------------------------------------------- members
	static Object members(Req r) {
		Coll c = coll(r);
		List<Integer> all = new ArrayList<>();
		if (c != null && (c.pershowmember || role(c, r.uid) > 0)) {
			all.add(c.founder);
			all.addAll(c.admins);
			for (int m : c.members) if (!c.admins.contains(m)) all.add(m);
		}
		int page = r.page();
		List<Map<String, Object>> list = new ArrayList<>();
		for (int uid : pageOf(all, page, PER_PAGE)) {
			int role = role(c, uid);
			list.add(o("uid", s(uid), "username", name(uid), "isfounder", b(role == 1), "isteamworkers", b(role == 2), "role", s(role)));
		}
		return data(o("formhash", r.formhash(), "ctid", s(c == null ? 0 : c.ctid), "nextpage", nextpage(all.size(), page, PER_PAGE),
				"count", s(all.size()), "list", list));
	}

	/** targetlevel 1 make admin, 2 remove admin (founder only), 3 remove member (founder, or admin on plain members). */
	static Object manage(Req r) {
		Coll c = coll(r);
		int level = lenientInt(r.get("targetlevel"), 0);
		int me = role(c == null ? new Coll() : c, r.uid);
		int done = 0;
		if (c != null && me > 0) {
			for (int uid : idList(r.get("muids_app") + "," + r.get("muids"))) {
				if (!c.members.contains(uid)) continue;
				if (level == 1 && me == 1 && c.admins.add(uid)) {
					Moments.notify(uid, "collectsetadmin", r.uid, 0, 0, c.ctid);
					done++;
				} else if (level == 2 && me == 1 && c.admins.remove(uid)) {
					done++;
				} else if (level == 3 && (me == 1 || !c.admins.contains(uid))) {
					c.members.remove(uid);
					c.admins.remove(uid);
					c.noticepush.remove(uid);
					done++;
				}
			}
		}
		return data(o("result", b(done > 0), "success", b(done > 0)));
	}

	static Object follow(Req r) {
		Coll c = coll(r);
		String res, msg;
		if (r.uid == 0) { res = "0"; msg = "请先登录"; }
		else if (c == null) { res = "-1"; msg = "记录集不存在"; }
		else if (c.founder == r.uid) { res = "-8"; msg = "记录集创建者本人不可加入"; }
		else if (c.members.contains(r.uid)) { res = "-7"; msg = "已加入，不可重复加入"; }
		else if (!c.pub) { res = "-5"; msg = "当前记录集权限为私有，不可加入"; }
		else {
			c.members.add(r.uid);
			Moments.notify(c.founder, "collectnewfollow", r.uid, 0, 0, c.ctid);
			res = "1";
			msg = "加入成功";
		}
		return data(o("result", res, "success", res.equals("1") ? "1" : "0", "message", msg, "ctid", s(c == null ? 0 : c.ctid),
				"follownum", s(c == null ? 0 : follownum(c))));
	}

	static Object unfollow(Req r) {
		Coll c = coll(r);
		String res = "0";
		if (c != null && r.uid != 0 && c.members.remove(r.uid)) {
			c.admins.remove(r.uid);
			c.noticepush.remove(r.uid);
			res = "1";
		}
		return data(o("result", res, "success", res, "message", res.equals("1") ? "已退出" : "退出失败"));
	}

	// ---------------------------------------------------------------- create / edit / delete / settings
	static Object add(Req r) {
		String title = r.get("title").trim();
		if (title.isEmpty()) title = r.get("name").trim();
		if (r.uid == 0 || title.isEmpty()) return data(o("result", "0", "success", "0", "ctid", "0", "message", "创建失败"));
		Coll c = new Coll();
		c.ctid = nextCtid++;
		c.founder = r.uid;
		c.name = title;
		c.desc = r.get("desc");
		c.pub = lenientInt(r.get("perm"), 1) != 0;
		do c.invitecode = random(6, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"); while (byCode(c.invitecode) != null);
		colls.put(c.ctid, c);
		return data(o("result", "1", "success", "1", "ctid", s(c.ctid), "invitecode", c.invitecode, "message", "创建成功"));
	}

	static Object edit(Req r) {
		Coll c = coll(r);
		boolean submit = r.method.equals("POST") && (r.has("title") || r.has("collectionsubmit"));
		if (!submit) {
			if (c == null) return deleted();
			return data(o("formhash", r.formhash(), "result", "1", "ctid", s(c.ctid), "title", c.name, "name", c.name, "desc", c.desc,
					"perm", b(c.pub), "banner", c.banner, "icon", c.icon));
		}
		String title = r.get("title").trim();
		if (c == null || role(c, r.uid) == 0 || title.isEmpty()) return data(o("result", "0", "success", "0", "message", "保存失败"));
		c.name = title;
		if (r.has("desc")) c.desc = r.get("desc");
		// CollectionSet always sends perm=1 together with address=无 (privacy goes through op=setting);
		// only the old main/Edit screen (no address field) really means its perm value.
		if (r.has("perm") && !r.has("address") && role(c, r.uid) == 1) c.pub = lenientInt(r.get("perm"), 1) != 0;
		return data(o("result", "1", "success", "1", "ctid", s(c.ctid), "message", "保存成功"));
	}

	static Object remove(Req r) {
		Coll c = coll(r);
		if (c == null || role(c, r.uid) != 1) return data(o("result", "0", "success", "0", "message", "删除失败"));
		colls.remove(c.ctid);
		for (Moments.Moment t : Moments.threads.values()) t.ctids.remove((Integer) c.ctid);
		return data(o("result", "1", "success", "1", "message", "删除成功"));
	}

	/** item = pernoticepush (any member, per member) | permemberinvite | permemberpublish | pershowmember | perm | percomment (founder). */
	static Object setting(Req r) {
		Coll c = coll(r);
		String item = r.get("item").trim();
		boolean v = lenientInt(r.get("settingvalue"), 0) == 1;
		boolean ok = false;
		if (c != null) {
			if (item.equals("pernoticepush")) {
				if (isMember(c, r.uid)) {
					c.noticepush.put(r.uid, v);
					ok = true;
				}
			} else if (role(c, r.uid) == 1) {
				ok = true;
				switch (item) {
					case "permemberinvite": c.permemberinvite = v; break;
					case "permemberpublish": c.permemberpublish = v; break;
					case "pershowmember": c.pershowmember = v; break;
					case "percomment": c.percomment = v; break;
					case "perm": c.pub = v; break;
					default: ok = false;
				}
			}
		}
		return data(o("result", b(ok), "success", b(ok), "item", item, "settingvalue", b(v)));
	}

	/** Removes a moment from a collection (founder, admin, or the moment's author). */
	static Object delthread(Req r) {
		Coll c = coll(r);
		Moments.Moment t = Moments.threads.get(lenientInt(r.get("delthread"), 0));
		if (t == null) t = Moments.thread(r);
		boolean ok = c != null && t != null && t.ctids.contains(c.ctid) && (role(c, r.uid) > 0 || t.authorid == r.uid);
		if (ok) t.ctids.remove((Integer) c.ctid);
		return data(o("result", b(ok), "success", b(ok)));
	}

	/** GET: the collections a moment can go to (iscollected=1 when it is already there); POST selctids: set them. */
	static Object addthreadnew(Req r) {
		Moments.Moment t = Moments.thread(r);
		if (r.method.equals("POST") && (r.has("addthread") || r.has("selctids"))) {
			boolean ok = t != null && t.authorid == r.uid;
			if (ok) Moments.setCollections(t, idList(r.get("selctids")), r.uid);
			return data(o("result", b(ok), "success", b(ok)));
		}
		List<Coll> all = new ArrayList<>();
		if (t != null) for (int ctid : t.ctids) if (colls.containsKey(ctid)) all.add(colls.get(ctid));
		for (Coll c : mine(r.uid)) if (!all.contains(c) && canPublish(c, r.uid)) all.add(c);
		int page = r.page();
		List<Map<String, Object>> list = new ArrayList<>();
		for (Coll c : pageOf(all, page, PER_PAGE)) {
			Map<String, Object> m = card(c, r.uid);
			m.put("iscollected", b(t != null && t.ctids.contains(c.ctid)));
			list.add(m);
		}
		return data(o("formhash", r.formhash(), "tid", s(t == null ? 0 : t.tid), "nextpage", nextpage(all.size(), page, PER_PAGE),
				"collections", list, "list", list));
	}

	static Object uploadBanner(Req r) throws IOException {
		Coll c = coll(r);
		if (c == null || role(c, r.uid) == 0 || r.body.length == 0) return data(o("result", "0", "success", "0", "banner", ""));
		c.banner = store(r.body, "collection");
		c.icon = c.banner;
		return data(o("result", "1", "success", "1", "banner", c.banner, "icon", c.icon));
	}

	// ---------------------------------------------------------------- invite codes and search
	static Coll byCode(String code) {
		String k = code.trim();
		if (k.isEmpty()) return null;
		for (Coll c : colls.values()) if (c.invitecode.equalsIgnoreCase(k)) return c;
		return null;
	}

	static Object invitecode(Req r) {
		String op = r.q.getOrDefault("op", "");
		if (op.equals("getinvitecode")) {
			Coll c = coll(r);
			boolean ok = c != null && canInvite(c, r.uid);
			return data(o("result", b(ok), "ctid", s(c == null ? 0 : c.ctid), "invitecode", ok ? c.invitecode : ""));
		}
		Coll c = byCode(r.get("invitecode"));
		return data(o("result", b(c != null), "ctid", c == null ? "0" : s(c.ctid), "name", c == null ? "" : c.name));
	}

	/** search.php?mod=collection: public collections whose name or description contains every word. */
	static Object search(Req r) {
		String txt = r.get("srchtxt");
		List<String> ws = words(txt);
		List<Coll> all = new ArrayList<>();
		for (Coll c : publicNewest()) if (matches(ws, c.name, c.desc)) all.add(c);
		Map<String, Object> d = listData(r, all);
		if (!r.has("page")) d.put("nextpage", "0");
		d.put("srchtxt", txt);
		return data(d);
	}
}
