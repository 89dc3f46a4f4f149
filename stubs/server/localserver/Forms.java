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
			return rec("result", method.equals("GetVideoAccess") ? -1 : method.equals("CardActivated") ? -2 : 0, "code", 10009, "msg", "登录已失效，请重新登录",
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
		case "GetOrderPages": {
			List<Map<String, Object>> items = new ArrayList<>();
			for (Map<String, Object> o : where("orders", "userId", uid))
				if (s(o.get("Order_zt")).equals(f.get("order_zt")))
					items.add(0, rec("order_id", o.get("order_id"), "alltotal", o.get("alltotal"), "Order_zt", o.get("Order_zt"), "addtime", o.get("addtime")));
			return rec("list", pageOf(items, f.get("currentpage"), f.get("pagenum")));
		}
		case "GetOrderDetailList": {
			Map<String, Object> o = find("orders", "order_id", f.get("order_id"));
			return o == null || !s(o.get("userId")).equals(s(uid)) ? List.of() : o.get("items");
		}
		case "DeleteUsersOrder": {
			Map<String, Object> o = find("orders", "order_id", f.get("orderid"));
			if (o == null || !s(o.get("userId")).equals(s(uid)) || n(o.get("Order_zt")) != 1)
				return rec("result", 0, "msg", "只能删除自己的待付款订单");
			list("orders").remove(o);
			return rec("result", 1, "msg", "删除成功");
		}
		case "AddUsersOrder":
			return addOrder(u, s(f.get("course")));
		case "UpdateOrderStatus":
			return paid(f.get("orderno"), uid) ? rec("result", 1, "msg", "") : rec("result", 0, "msg", "订单尚未支付");
		case "GetUsersOrderListPage_V2": {
			List<Map<String, Object>> items = new ArrayList<>();
			for (Map<String, Object> o : where("owned", "userId", uid))
				if (s(f.get("objtype")).isEmpty() || s(o.get("Obj_type")).equals(f.get("objtype")))
					items.add(0, item(o));
			return rec("list", pageOf(items, f.get("currentpage"), f.get("pagenum")));
		}
		case "GetUsersCourseListV3": {
			List<Map<String, Object>> items = new ArrayList<>();
			Map<String, Object> o = "0".equals(f.get("jobid")) ? owned(u, "c", f.get("thid")) : owned(u, "b", f.get("jobid"));
			for (String id : o == null ? new String[0] : s(pack(o).get("courseIds")).split(",")) {
				Map<String, Object> c = find("courses", "courseId", id);
				items.add(rec("course_id", id, "course_name", c.get("title"), "InstructorName", c.get("instrName"), "EndTime", o.get("EndTime")));
			}
			return rec("list", rec("Items", items));
		}
		case "AddUserBackLog": {
			if (s(f.get("comment")).isEmpty())
				return rec("result", 0, "msg", "反馈内容不能为空");
			String t = now().replace(' ', 'T');
			list("feedback").add(rec("userId", uid, "Addtime", t, "Comment", f.get("comment"), "QQ", s(f.get("qq")),
					"Fback_content", "", "Is_deal", 0, "Updatetime", t));
			return rec("result", 1, "msg", "提交成功，感谢您的反馈");
		}
		case "GetUserBackLogPage": {
			List<Map<String, Object>> items = new ArrayList<>();
			for (Map<String, Object> b : where("feedback", "userId", uid))
				items.add(0, b);
			return rec("list", pageOf(items, f.get("currentpage"), f.get("pagenum")));
		}
		case "AddUserJiFen":
			return addJiFen(u, s(f.get("jifen_id")), today);
		case "GetUserSuccessiveDays": {
			boolean signed = find2("signins", uid, "date", day(today)) != null;
			return rec("result", 1, "msg", "", "obj", rec("daysCount", streak(uid, signed ? today : today - DAY), "toDayHave",
					signed ? 1 : 0), "JiFen", rule());
		}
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
		case "GetUserYBLogByType": {
			List<Map<String, Object>> items = new ArrayList<>();
			for (Map<String, Object> y : where("ybLog", "userId", uid))
				items.add(0, rec("addtime", "/Date(" + n(y.get("addtime")) + ")/", "Jifen", y.get("Jifen")));
			return rec("result", 1, "LogList", rec("TotalItems", items.size(), "List", page(items, f.get("page"), f.get("rows"))));
		}
		case "SignInLottery": {
			if (find2("signins", uid, "date", day(today)) == null)
				return rec("result", 0, "msg", "请先签到");
			Map<String, Object> l = find2("lotteries", uid, "date", day(today));
			if (l == null)
				list("lotteries").add(l = rec("userId", uid, "date", day(today), "prize",
						(n(uid) + today / DAY) % list("prizes").size(), "zt", 0));
			Map<String, Object> p = list("prizes").get((int) n(l.get("prize")));
			return rec("result", 1, "msg", p.get("msg"), "zt", l.get("zt"), "prizetype", p.get("prizetype"), "jf", p.get("jf"));
		}
		case "ConfirmAward": {
			Map<String, Object> l = find2("lotteries", uid, "date", day(today));
			if (l == null || n(l.get("zt")) != 0)
				return rec("result", 0, "msg", "没有可领取的奖品");
			Map<String, Object> p = list("prizes").get((int) n(l.get("prize")));
			l.put("zt", 1);
			l.put("addtime", now().replace(' ', 'T'));
			l.put("Jifen", p.get("jf"));
			if (n(p.get("prizetype")) == 1)
				addFen(u, n(p.get("jf")));
			else
				addVip(u, 7);
			return rec("result", 1, "msg", "");
		}
		case "GetLotteryPage": {
			List<Map<String, Object>> items = new ArrayList<>();
			for (Map<String, Object> l : where("lotteries", "userId", uid))
				if (n(l.get("zt")) == 1)
					items.add(0, rec("addtime", l.get("addtime"), "Jifen", l.get("Jifen")));
			return rec("list", pageOf(items, f.get("currentpage"), f.get("pagenum")));
		}
		case "UserExchange": {
			Map<String, Object> c = code(f.get("code"));
			if (c == null)
				return rec("result", 0, "type", 0, "msg", "兑换码不存在或已被使用");
			if (n(c.get("type")) == 1) {
				c.put("usedBy", uid);
				addFen(u, n(c.get("Integral")));
				exchanged(uid, c, c.get("Integral") + "个Y币", c.get("Integral"));
				return rec("result", 1, "type", 1, "Integral", c.get("Integral"), "msg", "");
			}
			return rec("result", 1, "type", c.get("type"), "msg", "", "obj", rec("ids", c.get("ids"), "count", c.get("count")));
		}
		case "CourceExchange": {
			Map<String, Object> c = code(f.get("code"));
			List<String> sel = List.of(s(f.get("selected_ids")).split(","));
			if (c == null || n(c.get("type")) == 1 || sel.size() > n(c.get("count")) || !List.of(s(c.get("ids")).split(",")).containsAll(sel))
				return rec("result", 0, "msg", "兑换码无效或所选内容不符");
			StringBuilder titles = new StringBuilder();
			for (String id : sel) {
				boolean course = n(c.get("type")) == 2;
				Object title = course ? find("courses", "courseId", id).get("title") : find("jobs", "jobPosId", id).get("name");
				grant(u, course ? "a" : "b", id, title, "");
				titles.append(titles.length() > 0 ? "、" : "").append(title);
			}
			c.put("usedBy", uid);
			exchanged(uid, c, titles.toString(), 0);
			return rec("result", 1, "msg", "兑换成功");
		}
		case "GetUserExchangeLog_2": {
			List<Map<String, Object>> items = new ArrayList<>();
			for (Map<String, Object> l : where("exchangeLog", "userId", uid))
				items.add(0, l);
			return rec("result", 1, "total", items.size(), "rows", page(items, f.get("page_index"), f.get("page_size")));
		}
		case "CardActivated": {
			Map<String, Object> c = find("studyCards", "Card_id", f.get("key_id"));
			if (c == null || !s(c.get("password")).equals(f.get("key")))
				return rec("result", 0, "msg", "卡号或密码错误");
			if (!s(c.get("userId")).isEmpty())
				return rec("result", -1, "msg", "该卡已被激活");
			addVip(u, n(c.get("days")));
			c.put("userId", uid);
			c.put("Activation_time", now().replace(' ', 'T'));
			c.put("Card_date", s(u.get("iuserDate")).replace(' ', 'T'));
			return rec("result", 1, "msg", "");
		}
		case "GetStduyCardList_2": {
			List<Map<String, Object>> items = new ArrayList<>();
			for (Map<String, Object> c : where("studyCards", "userId", uid))
				items.add(0, rec("Card_id", c.get("Card_id"), "Activation_time", c.get("Activation_time"), "Card_date", c.get("Card_date")));
			return rec("result", 1, "total", items.size(), "rows", page(items, f.get("page"), f.get("rows")));
		}
		case "CheckLogin":
			return rec("result", 1, "msg", "");
		case "ChangePwd": {
			if (!s(u.get("password")).equals(f.get("oldpwd")))
				return rec("result", 0, "msg", "原密码错误");
			u.put("password", f.get("newpwd"));
			return rec("result", 1, "msg", "");
		}
		default:
			return null;
		}
	}

	/** The billing stand-in never pays: an order is paid only when a test marked it so (TestBilling.payOrder, among the tests). */
	static boolean paid(Object orderId, Object userId) {
		Map<String, Object> o = find("orders", "order_id", orderId);
		return o != null && s(o.get("userId")).equals(s(userId)) && n(o.get("Order_zt")) == 2;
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

	/** The package (b) or sale (c) of an owned row. */
	private static Map<String, Object> pack(Map<String, Object> owned) {
		return s(owned.get("Obj_type")).equals("b") ? find("jobs", "jobPosId", owned.get("Obj_id")) : find("favs", "id", owned.get("Obj_id"));
	}

	/** End of the user's right to a course (bought, in a bought package or sale, exchanged, or VIP; "0" free), or null. */
	private static String access(Map<String, Object> u, Object courseId) {
		if (parse(u.get("iuserDate")) > System.currentTimeMillis())
			return s(u.get("iuserDate")).replace(' ', 'T');
		for (Map<String, Object> o : where("owned", "userId", u.get("userId")))
			if (s(o.get("Obj_type")).equals("a") ? s(o.get("Obj_id")).equals(s(courseId))
					: List.of(s(pack(o).get("courseIds")).split(",")).contains(s(courseId)))
				return s(o.get("EndTime"));
		Map<String, Object> c = find("courses", "courseId", courseId);
		return c != null && Boolean.TRUE.equals(c.get("isFree")) ? "0" : null;
	}

	/** A purchased-list row (GetUsersOrderListPage_V2) of an owned course, package or sale. */
	private static Map<String, Object> item(Map<String, Object> o) {
		String type = s(o.get("Obj_type"));
		Map<String, Object> row = rec("Obj_type", type, "Obj_id", o.get("Obj_id"), "Obj_title", o.get("Obj_title"),
				"Order_id", o.get("Order_id"), "EndTime", o.get("EndTime"), "Count", 1, "InstructorName", "");
		if (type.equals("a")) {
			row.put("InstructorName", find("courses", "courseId", o.get("Obj_id")).get("instrName"));
		} else {
			String[] ids = s(pack(o).get("courseIds")).split(",");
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

	private static void exchanged(Object uid, Map<String, Object> c, String title, Object integral) {
		list("exchangeLog").add(rec("userId", uid, "Code", c.get("code"), "Exchange_time", now().replace(' ', 'T'), "Title", title, "Integral", integral));
	}
}
