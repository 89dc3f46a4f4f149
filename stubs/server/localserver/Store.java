// Local replacement server (stubs/server): the one in-memory store, seeded at start from stubs/server/data.json.
// Its tables are plain java.util maps and lists kept in the System properties, so the copy of this class that a
// Robolectric sandbox loads works on the same data as the running server. Callers hold its lock (synchronized db()).
package localserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public final class Store {
	static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
			.disableHtmlEscaping().create();
	static final long DAY = 24L * 3600 * 1000;
	private static final String KEY = "localserver.store";

	@SuppressWarnings("unchecked")
	static Map<String, Object> db() {
		Properties p = System.getProperties();
		synchronized (p) {
			Object d = p.get(KEY);
			if (d == null) {
				try {
					d = GSON.fromJson(Files.readString(Paths.get("stubs/server/data.json"), StandardCharsets.UTF_8), Map.class);
				} catch (Exception e) {
					throw new IllegalStateException("local server: cannot read stubs/server/data.json", e);
				}
				for (Map<String, Object> h : (List<Map<String, Object>>) ((Map<String, Object>) d).get("history"))
					h.put("time", System.currentTimeMillis() - n(h.remove("daysAgo")) * DAY);
				for (Map<String, Object> s : (List<Map<String, Object>>) ((Map<String, Object>) d).get("signins"))
					s.put("date", time("yyyy-MM-dd", System.currentTimeMillis() - n(s.remove("daysAgo")) * DAY));
				p.put(KEY, d);
			}
			return (Map<String, Object>) d;
		}
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> list(String table) {
		return (List<Map<String, Object>>) db().computeIfAbsent(table, k -> new ArrayList<>());
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> obj(String name) {
		return (Map<String, Object>) db().get(name);
	}

	static Map<String, Object> find(String table, String field, Object value) {
		for (Map<String, Object> r : list(table))
			if (s(r.get(field)).equals(s(value)))
				return r;
		return null;
	}

	static List<Map<String, Object>> where(String table, String field, Object value) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> r : list(table))
			if (s(r.get(field)).equals(s(value)))
				out.add(r);
		return out;
	}

	static Map<String, Object> rec(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static String s(Object o) {
		return o == null ? "" : o.toString();
	}

	static long n(Object o) {
		if (o instanceof Number)
			return ((Number) o).longValue();
		try {
			return Long.parseLong(s(o).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static String nextId(String table, String field) {
		long max = 0;
		for (Map<String, Object> r : list(table))
			max = Math.max(max, n(s(r.get(field)).replaceAll("\\D", "")));
		return String.valueOf(max + 1);
	}

	static String time(String pattern, long t) {
		return new SimpleDateFormat(pattern).format(t);
	}

	static String now() {
		return time("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis());
	}

	static long parse(Object text) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s(text).replace('T', ' ')).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	/** Rows of one page (pageNo from 1; no size: all rows). */
	static <T> List<T> page(List<T> rows, Object pageNo, Object pageSize) {
		long size = n(pageSize);
		if (size <= 0)
			return rows;
		int from = (int) Math.min(rows.size(), (Math.max(1, n(pageNo)) - 1) * size);
		return rows.subList(from, (int) Math.min(rows.size(), from + size));
	}

	static long pages(int total, Object pageSize) {
		long size = Math.max(1, n(pageSize));
		return (total + size - 1) / size;
	}

	static Map<String, Object> user(String sessionKey) {
		Map<String, Object> s = find("sessions", "key", sessionKey);
		if (s == null || s(sessionKey).isEmpty() || n(s.get("expires")) < System.currentTimeMillis())
			return null;
		return find("users", "userId", s.get("userId"));
	}

	static String login(String name, String password) {
		Map<String, Object> u = find("users", "userName", name);
		if (u == null || !s(u.get("password")).equals(password))
			return null;
		String key = UUID.randomUUID().toString().replace("-", "");
		list("sessions").add(rec("key", key, "userId", u.get("userId"), "expires", System.currentTimeMillis() + DAY));
		return key;
	}

	static void addFen(Map<String, Object> user, long fen) {
		user.put("userFen", n(user.get("userFen")) + fen);
	}

	static void addVip(Map<String, Object> user, long days) {
		long from = Math.max(System.currentTimeMillis(), parse(user.get("iuserDate")));
		user.put("iuserDate", time("yyyy-MM-dd HH:mm:ss", from + days * DAY));
		user.put("groupId", "5");
	}

	/** A course (a), package (b) or sale (c) the user may now watch. */
	static void grant(Map<String, Object> user, Object type, Object id, Object title, Object orderId) {
		list("owned").add(rec("userId", user.get("userId"), "Obj_type", type, "Obj_id", id, "Obj_title", title,
				"Order_id", orderId, "EndTime", time("yyyy-MM-dd'T'HH:mm:ss", System.currentTimeMillis() + 365 * DAY)));
	}

	/** Tests only: the version record that ys.app.viewLog answers, e.g. "2.1.8" for no update. */
	public static void setVersion(String version) {
		synchronized (db()) {
			obj("version").put("version", version);
		}
	}

	/** Tests only: each 8 KB of a video download (video-sdk.example) then takes this long, as on a slow network; 0: at once. */
	public static void setVideoPace(long millis) {
		System.setProperty("localserver.videoPace", String.valueOf(millis));
	}

	/** Tests only: the server answers no request while r runs, as on a slow network. */
	public static void unanswered(Runnable r) {
		synchronized (db()) {
			r.run();
		}
	}

	/** Tests only: lets a session key expire. */
	public static void expireSession(String key) {
		synchronized (db()) {
			find("sessions", "key", key).put("expires", 0L);
		}
	}
}
