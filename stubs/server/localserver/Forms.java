// Local replacement server (stubs/server): the form posts to …/<Service>.asmx/<Method> (k=v&…, always with
// "sessionkey"), answered with bare JSON in the shapes the wrappers in ys/sdk/*Api.java and the screens parse.
package localserver;

import static localserver.Store.*;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class Forms {
	private static final String[][] GOODS = { { "courses", "courseId", "title", "price" }, { "jobs", "jobPosId", "name", "newPrice" },
			{ "favs", "id", "title", "newPrice" }, { "vipCards", "id", "title", "price" } };

	/** The answer, or null for an unknown method. */
	static Object handle(String method, Map<String, String> f) {
		Map<String, Object> u = user(f.get("sessionkey"));
		if (u == null)
			return rec("result", method.equals("GetVideoAccess") ? -1 : 0, "code", 10009, "msg", "登录已失效，请重新登录",
					"type", 0, "obj", Map.of(), "JiFen", Map.of());
		Object uid = u.get("userId");
		long today = parse(now().substring(0, 10) + " 00:00:00");
		switch (method) {
		case "GetVideoAccess": {
			String end = access(u, f.get("vid"));
			return end == null ? rec("result", 0, "msg", "您还没有购买该课程，购买后可下载") : rec("result", 1, "msg", "", "endtime", end);
		}
		case "GetPackagesVideoAccess":
		case "GetSaleVideoAccess": {
			boolean has = owned(u, method.contains("Packages") ? "b" : "c", f.get("tid")) != null;
			return rec("result", has ? 1 : 0, "code", 0, "msg", has ? "" : "您还没有购买");
		}
		case "GetHotCourseView": {
			List<Map<String, Object>> items = new ArrayList<>(), hs = where("history", "userId", uid);
			hs.sort(Comparator.comparingLong((Map<String, Object> h) -> -n(h.get("time"))));
			for (Map<String, Object> h : hs) {
				long days = (System.currentTimeMillis() - n(h.get("time"))) / DAY;
				if ("1".equals(f.get("type")) ? days < 7 : days >= 7 && days < 30)
					items.add(rec("ID", h.get("ID"), "course_id", h.get("course_id"), "course_name",
							find("courses", "courseId", h.get("course_id")).get("title"), "Course_Time", time("yyyy-MM-dd HH:mm", n(h.get("time")))));
			}
			return rec("list", pageOf(items, f.get("currentpage"), f.get("pagenum")));
		}
		case "AddUsersCourseView": {
			if (find("courses", "courseId", f.get("courseid")) == null)
				return rec("result", 0, "msg", "课程不存在");
			for (Map<String, Object> h : where("history", "userId", uid))
				if (s(h.get("course_id")).equals(f.get("courseid")))
					list("history").remove(h);
			list("history").add(rec("ID", nextId("history", "ID"), "userId", uid, "course_id", f.get("courseid"), "time", System.currentTimeMillis()));
			return rec("result", 1, "msg", "");
		}
		case "DeleteUsersCourseView": {
			int num = 0;
			for (String id : s(f.get("id")).split(","))
				for (Map<String, Object> h : where("history", "ID", id))
					if (s(h.get("userId")).equals(s(uid)) && list("history").remove(h))
						num++;
			return rec("result", num > 0 ? 1 : 0, "msg", num > 0 ? "删除成功" : "记录不存在");
		}
		case "AddUserJiFen":
			return addJiFen(u, s(f.get("jifen_id")), today);
		case "FinishStudyCourseSend": {
			if (find("courses", "courseId", f.get("courseid")) == null)
				return rec("result", 0, "msg", "课程不存在");
			if (find2("jifenLog", uid, "key", "course" + f.get("courseid")) != null)
				return rec("result", 0, "msg", "该课程已领取过学习积分");
			long fen = n(obj("points").get("finishCourse"));
			list("jifenLog").add(rec("userId", uid, "key", "course" + f.get("courseid")));
			addFen(u, fen);
			return rec("result", 1, "msg", "", "action", rec("Stutas", 1, "Jifen", fen));
		}
		default:
			return null;
		}
	}

	private static Map<String, Object> pageOf(List<Map<String, Object>> items, Object page, Object size) {
		return rec("TotalPages", pages(items.size(), size), "TotalItems", items.size(), "Items", page(items, page, size));
	}

	private static Map<String, Object> find2(String table, Object userId, String field, Object value) {
		for (Map<String, Object> r : where(table, "userId", userId))
			if (s(r.get(field)).equals(s(value)))
				return r;
		return null;
	}

	private static String day(long t) {
		return time("yyyy-MM-dd", t);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> rule() {
		return (Map<String, Object>) obj("points").get("signin");
	}

	/** Days signed in a row, ending on the day of t. */
	private static long streak(Object uid, long t) {
		long days = 0;
		while (find2("signins", uid, "date", day(t - days * DAY)) != null)
			days++;
		return days;
	}

	private static Map<String, Object> addJiFen(Map<String, Object> u, String id, long today) {
		Object uid = u.get("userId");
		Map<String, Object> pts = obj("points");
		long fen;
		switch (id) {
		case "2": {
			if (find2("signins", uid, "date", day(today)) != null)
				return rec("result", 0, "obj", 0, "msg", "今天已经签到过了");
			Map<String, Object> r = rule();
			fen = n(r.get("jifen")) + n(r.get("ladder_fen"))
					* Math.min(streak(uid, today - DAY) / Math.max(1, n(r.get("ladder_days"))), n(r.get("ladder_multiple")));
			list("signins").add(rec("userId", uid, "date", day(today)));
			break;
		}
		case "5":
			if (find2("jifenLog", uid, "key", "firstLogin") != null)
				return rec("result", 0, "obj", 0, "msg", "已领取过首次登录积分");
			list("jifenLog").add(rec("userId", uid, "key", "firstLogin"));
			fen = n(pts.get("firstLogin"));
			break;
		case "6":
		case "7":
			fen = n(pts.get(id.equals("6") ? "question" : "answer"));
			break;
		default:
			return rec("result", 0, "obj", 0, "msg", "未知的积分项目");
		}
		addFen(u, fen);
		return rec("result", 1, "obj", fen, "msg", "");
	}

	private static Map<String, Object> owned(Map<String, Object> u, String type, Object id) {
		for (Map<String, Object> o : where("owned", "userId", u.get("userId")))
			if (s(o.get("Obj_type")).equals(type) && s(o.get("Obj_id")).equals(s(id)))
				return o;
		return null;
	}

	/** End of the user's right to a course (bought, in a bought package or sale, exchanged, or VIP), or null. */
	private static String access(Map<String, Object> u, Object courseId) {
		if (parse(u.get("iuserDate")) > System.currentTimeMillis())
			return s(u.get("iuserDate")).replace(' ', 'T');
		for (Map<String, Object> o : where("owned", "userId", u.get("userId"))) {
			String type = s(o.get("Obj_type"));
			Map<String, Object> pack = find(type.equals("b") ? "jobs" : "favs", type.equals("b") ? "jobPosId" : "id", o.get("Obj_id"));
			if (type.equals("a") ? s(o.get("Obj_id")).equals(s(courseId))
					: pack != null && List.of(s(pack.get("courseIds")).split(",")).contains(s(courseId)))
				return s(o.get("EndTime"));
		}
		return null;
	}

	/** A purchased-list row (GetUsersOrderListPage_V2) of an owned course, package or sale. */
	private static Map<String, Object> item(Map<String, Object> o) {
		String type = s(o.get("Obj_type"));
		Map<String, Object> row = rec("Obj_type", type, "Obj_id", o.get("Obj_id"), "Obj_title", o.get("Obj_title"),
				"Order_id", o.get("Order_id"), "EndTime", o.get("EndTime"), "Count", 1, "InstructorName", "");
		if (type.equals("a")) {
			row.put("InstructorName", find("courses", "courseId", o.get("Obj_id")).get("instrName"));
		} else {
			Map<String, Object> pack = find(type.equals("b") ? "jobs" : "favs", type.equals("b") ? "jobPosId" : "id", o.get("Obj_id"));
			String[] ids = s(pack.get("courseIds")).split(",");
			row.put("Count", ids.length);
			row.put("course_id", ids[0]);
			row.put("course_name", find("courses", "courseId", ids[0]).get("title"));
		}
		return row;
	}

	/** AddUsersOrder: "course" is groups "t#id~id|t#id*count" (t: a course, b package, c sale, d VIP card). */
	private static Map<String, Object> addOrder(Map<String, Object> u, String course) {
		List<Map<String, Object>> items = new ArrayList<>();
		double total = 0;
		for (String group : course.split("\\|")) {
			String[] tg = group.split("#", 2);
			for (String part : tg.length < 2 ? new String[0] : tg[1].split("~")) {
				String[] ic = part.split("\\*");
				long count = ic.length > 1 ? Math.max(1, n(ic[1])) : 1;
				int k = tg[0].length() == 1 ? "abcd".indexOf(tg[0]) : -1;
				Map<String, Object> x = k < 0 ? null : find(GOODS[k][0], GOODS[k][1], ic[0]);
				if (x == null)
					return rec("result", 0, "msg", "订单商品不存在：" + group);
				double price = ((Number) x.get(GOODS[k][3])).doubleValue() * count;
				total += price;
				items.add(rec("Obj_type", tg[0], "Obj_id", ic[0], "Obj_title", x.get(GOODS[k][2]), "Obj_price", price, "Count", count));
			}
		}
		if (items.isEmpty())
			return rec("result", 0, "msg", "订单为空");
		String id = "YS" + nextId("orders", "order_id");
		list("orders").add(rec("order_id", id, "userId", u.get("userId"), "alltotal", total, "Order_zt", 1L, "addtime", now(), "items", items));
		return rec("result", 1, "msg", "", "Order_id", id);
	}

	private static Map<String, Object> code(Object code) {
		for (Map<String, Object> c : list("exchangeCodes"))
			if (s(c.get("code")).equalsIgnoreCase(s(code).trim()) && s(c.get("usedBy")).isEmpty())
				return c;
		return null;
	}

	private static void exchanged(Object uid, Map<String, Object> c, String content) {
		list("exchangeLog").add(rec("userId", uid, "Code", c.get("code"), "Exchange_time", now().replace(' ', 'T'), "Content", content));
	}
}
