// Local replacement server (stubs/server): the JSON actions posted to …/Handler.ashx as
// "#appKey|timestamp|sessionKey|sign$" + {"reqs":[{"act":…,"prms":[{"n":…,"f":"a,b","v":[[…]]}]}]}, answered as
// {"st":"OK","msg":"","rps":[{"s":1,"m":"","r":[{"n":…,"f":…,"v":[[…]]}]}]} (the client's reader allows no other key).
package localserver;

import static localserver.Store.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Actions {
	private static final Set<String> NEED_USER = Set.of("ys.mUser.get", "ask.askUser.get", "ask.question.add",
			"ask.question.update", "ask.question.delete", "ask.answer.add", "ask.answer.update", "cos.memberFav.add",
			"cos.memberFav.delete");
	private static final String COURSE = "courseId,title,instrName,views,price";
	private static final String JOB = "jobPosId,name,parentId,courseNum,oldPrice,newPrice";
	private static final String QUE = "queId,userId,catId,title,content,created,ansNum,isAudio,audioUrl,audioDuration";
	private static final String ANS = "ansId,queId,userId,content,created,isAudio,audioUrl,audioDuration";

	@SuppressWarnings("unchecked")
	static String handle(String body) {
		int d = body.indexOf('$');
		String[] head = body.substring(body.indexOf('#') + 1, d).split("\\|", -1);
		String key = head.length > 2 ? head[2] : "";
		Map<String, Object> user = user(key);
		List<Object> rps = new ArrayList<>();
		for (Object req : (List<Object>) GSON.fromJson(body.substring(d + 1), Map.class).get("reqs")) {
			String act = s(((Map<String, Object>) req).get("act"));
			if (user == null && (!key.isEmpty() || NEED_USER.contains(act)))
				return GSON.toJson(rec("st", "SESSION_KEY_INVALID", "msg", "登录已失效，请重新登录", "rps", List.of()));
			Map<String, String> q = new LinkedHashMap<>();
			for (Object o : (List<Object>) ((Map<String, Object>) req).get("prms")) {
				Map<String, Object> prm = (Map<String, Object>) o;
				String[] f = s(prm.get("f")).split(",");
				List<Object> row = ((List<List<Object>>) prm.get("v")).get(0);
				for (int i = 0; i < Math.min(f.length, row.size()); i++)
					q.put(f[i], s(row.get(i)));
			}
			rps.add(act(act, q, user));
		}
		return GSON.toJson(rec("st", "OK", "msg", "", "rps", rps));
	}

	static Map<String, Object> r(String name, String fields, List<Map<String, Object>> rows) {
		List<List<Object>> v = new ArrayList<>();
		for (Map<String, Object> row : rows) {
			List<Object> cells = new ArrayList<>();
			for (String f : fields.split(","))
				cells.add(row.get(f));
			v.add(cells);
		}
		return rec("n", name, "f", fields, "v", v);
	}

	private static Map<String, Object> ok(Object... results) {
		return rec("s", 1, "m", "", "r", Arrays.asList(results));
	}

	private static Map<String, Object> err(String m) {
		return rec("s", 0, "m", m, "r", List.of());
	}

	/** The rows of one page, and their listAttr. */
	private static Object[] paged(String name, String fields, List<Map<String, Object>> rows, Map<String, String> q) {
		return new Object[] { r(name, fields, page(rows, q.get("pageNo"), q.get("pageSize"))),
				r("listAttr", "pageNo,pageSize,pagesCount,itemsCount", List.of(rec("pageNo", Math.max(1, n(q.get("pageNo"))),
						"pageSize", n(q.get("pageSize")), "pagesCount", pages(rows.size(), q.get("pageSize")), "itemsCount", rows.size()))) };
	}

	private static List<String> ids(String csv) {
		return Arrays.asList(s(csv).split(","));
	}

	private static List<Map<String, Object>> courses(List<String> ids) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (String id : ids)
			if (find("courses", "courseId", id) != null)
				out.add(find("courses", "courseId", id));
		return out;
	}

	private static List<Map<String, Object>> jobs(List<Map<String, Object>> rows) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> j : rows) {
			Map<String, Object> row = new LinkedHashMap<>(j);
			row.put("courseNum", ids(s(j.get("courseIds"))).size());
			out.add(row);
		}
		return out;
	}

	private static boolean inCat(String table, Object catId, String want) {
		Map<String, Object> c = find(table, "catId", catId);
		return s(catId).equals(want) || c != null && s(c.get("parentId")).equals(want);
	}

	private static List<Map<String, Object>> ques(List<Map<String, Object>> rows) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> q : rows) {
			Map<String, Object> row = new LinkedHashMap<>(q);
			row.put("ansNum", where("answers", "queId", q.get("queId")).size());
			out.add(row);
		}
		return out;
	}

	private static Map<String, Object> users(List<Map<String, Object>> rows) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> row : rows) {
			Map<String, Object> u = find("users", "userId", row.get("userId"));
			if (!out.contains(u))
				out.add(u);
		}
		List<Map<String, Object>> named = new ArrayList<>();
		for (Map<String, Object> u : out)
			named.add(rec("userId", u.get("userId"), "userName", u.get("nick"), "groupId", u.get("groupId")));
		return r("users", "userId,userName,groupId", named);
	}

	private static Map<String, Object> own(String table, String idField, Object id, Map<String, Object> user) {
		Map<String, Object> row = find(table, idField, id);
		return row != null && s(row.get("userId")).equals(s(user.get("userId"))) ? row : null;
	}

	private static void audio(Map<String, Object> row, Map<String, String> q) {
		row.put("isAudio", Boolean.parseBoolean(q.get("isAudio")));
		row.put("audioUrl", s(q.get("audioUrl")));
		row.put("audioDuration", n(q.get("audioDuration")));
	}

	private static Map<String, Object> act(String act, Map<String, String> q, Map<String, Object> user) {
		switch (act) {
		case "ys.app.viewLog": {
			Map<String, Object> log = new LinkedHashMap<>(q);
			log.put("time", now());
			list("viewLogs").add(log);
			return ok(r("versions", "itemId,version,downloadUrl,desc", List.of(obj("version"))));
		}
		case "ys.mUser.get":
			return ok(r("users", "userId,nick,groupId,money,userFen,iuserDate", List.of(user)));
		case "cos.course.list": {
			List<Map<String, Object>> rows = q.containsKey("courseIds") ? courses(ids(q.get("courseIds"))) : new ArrayList<>();
			if (!q.containsKey("courseIds"))
				for (Map<String, Object> c : list("courses"))
					if ((!q.containsKey("courseCatId") || s(c.get("catId")).equals(q.get("courseCatId")))
							&& (!"true".equals(q.get("isFree")) || Boolean.TRUE.equals(c.get("isFree")))
							&& (s(c.get("title")) + c.get("instrName")).toLowerCase().contains(s(q.get("keyword")).toLowerCase()))
						rows.add(c);
			return ok(paged("courses", COURSE, rows, q));
		}
		case "cos.course.get": {
			Map<String, Object> c = find("courses", "courseId", q.get("courseId"));
			if (c == null)
				return err("课程不存在");
			Map<String, Object> row = new LinkedHashMap<>(c);
			row.put("isYSFree", c.get("isFree"));
			return ok(r("courses", COURSE + ",isYSFree,catId,desc", List.of(row)));
		}
		case "cos.courseCat.list":
			return ok(r("cats", "catId,catName,parentId", list("courseCats")));
		case "cos.video.list": {
			Map<String, Object> c = find("courses", "courseId", q.get("courseId"));
			List<Map<String, Object>> rows = new ArrayList<>();
			if (c != null)
				for (Object v : (List<?>) c.get("videos")) {
					@SuppressWarnings("unchecked")
					Map<String, Object> row = new LinkedHashMap<>((Map<String, Object>) v);
					row.put("episodeNum", row.get("sortOrder"));
					row.put("courseId", c.get("courseId"));
					rows.add(row);
				}
			return ok(r("videos", "videoId,videoResId,title,videoTime,sortOrder,isFree,episodeNum,courseId", rows));
		}
		case "ext.view.display":
		case "odv.view.display": {
			String code = s(q.get("viewCode"));
			if (code.equals("YS_APP_GWXTB_RMTJ"))
				return ok(r("jobs", JOB, jobs(where("jobs", "hot", true))));
			if (code.equals("YS_WDSY_TJWT")) {
				List<Map<String, Object>> rows = ques(list("questions"));
				rows.sort(Comparator.comparingLong((Map<String, Object> x) -> -n(x.get("ansNum"))));
				return ok(paged("ques", QUE, rows, q));
			}
			List<Map<String, Object>> rows = new ArrayList<>(list("courses"));
			rows.sort(Comparator.comparing((Map<String, Object> x) -> code.equals("YS_SY_ZXKCTJ")
					? s(x.get("created")) : String.format("%09d", n(x.get("views")))).reversed());
			return ok(paged("courses", COURSE, rows, q));
		}
		case "cos.courseJob.jobCourseList": {
			List<Map<String, Object>> js = new ArrayList<>(), cs = new ArrayList<>();
			for (String id : ids(q.get("jobIds")))
				if (find("jobs", "jobPosId", id) != null) {
					js.add(find("jobs", "jobPosId", id));
					cs.addAll(courses(ids(s(js.get(js.size() - 1).get("courseIds")))));
				}
			return js.isEmpty() ? err("系统班不存在") : ok(r("jobs", JOB, jobs(js)), r("courses", COURSE, cs));
		}
		case "cos.systemClass.ClsList": {
			List<Map<String, Object>> rows = new ArrayList<>();
			for (Map<String, Object> c : list("jobClss"))
				if (!q.containsKey("jobClsIds") || ids(q.get("jobClsIds")).contains(s(c.get("jobClsId")))) {
					Map<String, Object> row = new LinkedHashMap<>(c);
					row.put("jobNum", where("jobs", "parentId", c.get("jobClsId")).size());
					rows.add(row);
				}
			return ok(paged("clss", "jobClsId,jobClsName,jobNum", rows, q));
		}
		case "cos.systemClass.JobList":
		case "ys.jobPosition.list": {
			List<Map<String, Object>> rows = new ArrayList<>();
			for (Map<String, Object> j : list("jobs"))
				if ((!q.containsKey("parentIds") || ids(q.get("parentIds")).contains(s(j.get("parentId"))))
						&& (!q.containsKey("jobPosIds") || ids(q.get("jobPosIds")).contains(s(j.get("jobPosId")))))
					rows.add(j);
			return ok(paged("jobs", JOB, jobs(rows), q));
		}
		case "cos.courseFav.get": {
			List<Map<String, Object>> rows = q.containsKey("id") ? where("favs", "id", q.get("id")) : list("favs");
			return rows.isEmpty() ? err("活动不存在") : ok(r("favs", "id,title,desc,courseIds,startime,endtime,oldPrice,newPrice", rows));
		}
		case "cos.memberFav.list": {
			List<Map<String, Object>> favs = where("favorites", "userId", q.get("userId"));
			favs.removeIf(x -> q.containsKey("courseId") && !s(x.get("courseId")).equals(q.get("courseId")));
			List<Map<String, Object>> pageFavs = page(favs, q.get("pageNo"), q.get("pageSize")), cs = new ArrayList<>();
			for (Map<String, Object> f : pageFavs)
				cs.add(find("courses", "courseId", f.get("courseId")));
			Object[] p = paged("userFavs", "id,userId,courseId", favs, q);
			return ok(p[0], p[1], r("courses", COURSE, cs));
		}
		case "cos.memberFav.add": {
			if (find("courses", "courseId", q.get("courseId")) == null)
				return err("课程不存在");
			Map<String, Object> f = null;
			for (Map<String, Object> x : where("favorites", "userId", user.get("userId")))
				if (s(x.get("courseId")).equals(q.get("courseId")))
					f = x;
			if (f == null)
				list("favorites").add(f = rec("id", nextId("favorites", "id"), "userId", user.get("userId"), "courseId", q.get("courseId")));
			return ok(r("userFavs", "id,userId,courseId", List.of(f)));
		}
		case "cos.memberFav.delete": {
			int num = 0;
			for (String id : ids(q.get("ids")))
				if (list("favorites").remove(own("favorites", "id", id, user)))
					num++;
			return ok(r("result", "num", List.of(rec("num", num))));
		}
		case "cos.courseReview.add": {
			String text = s(q.get("sayText")).trim();
			if (find("courses", "courseId", q.get("courseId")) == null || text.isEmpty() || text.length() > 200)
				return err("评论内容为空或超过200字");
			Map<String, Object> rv = new LinkedHashMap<>(q);
			rv.put("reviewId", nextId("reviews", "reviewId"));
			rv.put("created", now());
			list("reviews").add(rv);
			return ok(r("cosReviews", "reviewId,courseId,userId,userName,sayText,created", List.of(rv)));
		}
		case "cos.courseReview.list": {
			List<Map<String, Object>> rows = new ArrayList<>();
			for (Map<String, Object> x : where("reviews", "courseId", q.get("courseId")))
				rows.add(0, x);
			return ok(paged("cosReviews", "reviewId,courseId,userId,userName,sayText,created", rows, q));
		}
		case "ask.category.list": {
			List<Map<String, Object>> rows = new ArrayList<>();
			if (q.containsKey("cids"))
				for (String id : ids(q.get("cids"))) {
					if (find("askCats", "catId", id) != null)
						rows.add(find("askCats", "catId", id));
					if ("true".equals(q.get("getChildren")))
						rows.addAll(where("askCats", "parentId", id));
				}
			else
				rows = q.containsKey("parentId") ? where("askCats", "parentId", q.get("parentId")) : list("askCats");
			return ok(r("cats", "catId,catName,parentId", rows));
		}
		case "ask.question.list": {
			List<Map<String, Object>> rows = new ArrayList<>();
			for (Map<String, Object> x : ques(list("questions")))
				if ((user == null || s(x.get("userId")).equals(s(user.get("userId"))))
						&& (!q.containsKey("catId") || inCat("askCats", x.get("catId"), q.get("catId")))
						&& (!q.containsKey("hasAns") || (n(x.get("ansNum")) > 0) == Boolean.parseBoolean(q.get("hasAns")))
						&& (s(x.get("title")) + x.get("content")).toLowerCase().contains(s(q.get("keyword")).toLowerCase()))
					rows.add(0, x);
			Object[] p = paged("ques", QUE, rows, q);
			return ok(p[0], p[1], users(page(rows, q.get("pageNo"), q.get("pageSize"))));
		}
		case "ask.question.get": {
			Map<String, Object> x = find("questions", "queId", q.get("queId"));
			return x == null ? err("问题不存在") : ok(r("ques", QUE, ques(List.of(x))), users(List.of(x)));
		}
		case "ask.question.add": {
			if (s(q.get("title")).trim().isEmpty() || find("askCats", "catId", q.get("catId")) == null)
				return err("请填写标题并选择分类");
			Map<String, Object> x = rec("queId", nextId("questions", "queId"), "userId", user.get("userId"), "catId",
					q.get("catId"), "title", q.get("title"), "content", s(q.get("content")), "created", now(),
					"isAudio", false, "audioUrl", "", "audioDuration", 0L);
			list("questions").add(x);
			return ok(r("ques", QUE, ques(List.of(x))));
		}
		case "ask.question.update":
		case "ask.answer.update": {
			boolean que = act.startsWith("ask.question");
			Map<String, Object> x = que ? own("questions", "queId", q.get("queId"), user) : own("answers", "ansId", q.get("ansId"), user);
			if (x == null)
				return err(que ? "问题不存在" : "回答不存在");
			audio(x, q);
			return que ? ok(r("ques", QUE, ques(List.of(x)))) : ok(r("anss", ANS, List.of(x)));
		}
		case "ask.question.delete": {
			Map<String, Object> x = own("questions", "queId", q.get("queId"), user);
			if (x == null)
				return err("只能删除自己的问题");
			list("questions").remove(x);
			list("answers").removeAll(where("answers", "queId", x.get("queId")));
			return ok(r("ques", "queId", List.of(x)));
		}
		case "ask.answer.list": {
			List<Map<String, Object>> rows = q.containsKey("queId") ? where("answers", "queId", q.get("queId")) : new ArrayList<>();
			if (!q.containsKey("queId"))
				for (Map<String, Object> a : where("answers", "userId", user == null ? null : user.get("userId")))
					rows.add(0, a);
			Object[] p = paged("anss", ANS, rows, q);
			return ok(p[0], p[1], users(page(rows, q.get("pageNo"), q.get("pageSize"))));
		}
		case "ask.answer.add": {
			if (find("questions", "queId", q.get("queId")) == null)
				return err("问题不存在");
			if (s(q.get("content")).trim().isEmpty() && !"true".equals(q.get("isAudio")))
				return err("回答内容不能为空");
			Map<String, Object> a = rec("ansId", nextId("answers", "ansId"), "queId", q.get("queId"), "userId",
					user.get("userId"), "content", s(q.get("content")), "created", now());
			audio(a, q);
			list("answers").add(a);
			return ok(r("anss", ANS, List.of(a)));
		}
		case "ask.askUser.get":
			return ok(r("askUsers", "userId,queNum,ansNum", List.of(rec("userId", user.get("userId"), "queNum",
					where("questions", "userId", user.get("userId")).size(), "ansNum", where("answers", "userId", user.get("userId")).size()))));
		case "ext.XGPushLog.list": {
			List<Map<String, Object>> rows = new ArrayList<>();
			for (Map<String, Object> x : list("pushLogs"))
				if (s(x.get("created")).compareTo(s(q.get("startTime"))) >= 0
						&& (!q.containsKey("endTime") || s(x.get("created")).compareTo(q.get("endTime")) <= 0))
					rows.add(x);
			rows.sort(Comparator.comparing((Map<String, Object> x) -> s(x.get("created"))).reversed());
			return ok(paged("XGPushLogs", "created,title,content,logKey,logValue", rows, q));
		}
		case "pay.pay.getDetail": {
			Map<String, Object> o = find("orders", "order_id", q.get("orderCode"));
			return o == null ? err("订单不存在") : ok(r("payInExDetails", "orderCode,payWay,money",
					List.of(rec("orderCode", o.get("order_id"), "payWay", s(q.get("payWay")), "money", o.get("alltotal")))));
		}
		case "pay.pay.listDetail": {
			Map<String, Object> o = find("orders", "order_id", q.get("orderCode"));
			boolean paid = o != null && n(o.get("Order_zt")) == 2;
			return ok(r("payInExDetails", "orderCode,payWay,money", paid ? List.of(rec("orderCode", o.get("order_id"), "payWay",
					"YINLIAN", "money", o.get("alltotal"))) : List.of()));
		}
		case "pay.pay.updateAllStatus":
			return ok(r("result", "num", List.of(rec("num", Forms.paid(q.get("orderCode"), q.get("userId")) ? 1 : 0))));
		default:
			return err("未知的接口：" + act);
		}
	}
}
