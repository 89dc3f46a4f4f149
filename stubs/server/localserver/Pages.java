// Local replacement server (stubs/server): the plain GETs (the app's JSON files, one placeholder image for every image
// URL, placeholder videos, the update apk, uploaded voice files), the voice upload, and the plain-HTML pages the
// WebViews load: the home page, the SSO login stand-in, the cashier stand-in (it never pays) and the event pages.
package localserver;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static localserver.LocalServer.send;
import static localserver.Store.*;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class Pages {
	private static final String HTML = "text/html; charset=utf-8", APP = "http://m.videoapp.example/main-indexapp.htm?adaction=openapp&view=";

	@SuppressWarnings("unchecked")
	static void get(HttpExchange x, String path, Map<String, String> q, Map<String, String> form) throws Exception {
		String name = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> json = Map.of("/app/hotkeywords.json", "hotkeywords", "/app/activity.json", "events", "/app/video.json", "aboutVideos");
		if (json.containsKey(path))
			send(x, 200, LocalServer.JSON, GSON.toJson(obj(json.get(path))).getBytes(UTF_8));
		else if (path.equals("/main-indexapp.htm"))
			send(x, 200, HTML, home());
		else if (path.equals("/login.aspx"))
			login(x, form);
		else if (path.equals("/pay.aspx"))
			cashier(x, q, form == null ? q : form);
		else if (name.matches(".+\\.(jpg|jpeg|png|gif)")) {
			BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
			for (int i = 0; i < 64; i++)
				img.setRGB(i % 8, i / 8, 0xC8D2DC);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			send(x, 200, "image/png", out.toByteArray());
		} else if (path.equals("/download") && hasVideo("videoResId", q.get("videoId")))
			ranged(x, bytes(q.get("videoId"), 48 * 1024), "video/mp4");
		else if (name.endsWith(".srt") && hasVideo("videoId", name.replace(".srt", "")))
			ranged(x, bytes(name, 48 * 1024), "application/octet-stream");
		else if (path.equals(URI.create(s(obj("version").get("downloadUrl"))).getPath()))
			send(x, 200, "application/vnd.android.package-archive", bytes(path, 20 * 1024));
		else if (find("uploads", "path", path) != null)
			send(x, 200, "audio/amr", (byte[]) find("uploads", "path", path).get("bytes"));
		else {
			for (Map<String, Object> e : (List<Map<String, Object>>) obj("events").get("activity"))
				if (URI.create(s(e.get("url"))).getPath().equals(path)) {
					send(x, 200, HTML, page(s(e.get("title")), "<p>" + e.get("descri") + "</p>"
							+ link("http://sso.example/login.aspx?t=c", "登录领取") + app("vip", "会员中心") + link(path + "?adaction=openapp&view=back", "返回")));
					return;
				}
			send(x, 404, HTML, page("404", "<p>页面不存在</p>"));
		}
	}

	private static boolean hasVideo(String field, String id) {
		for (Map<String, Object> c : list("courses"))
			for (Object v : (List<?>) c.get("videos"))
				if (s(((Map<?, ?>) v).get(field)).equals(id))
					return true;
		return false;
	}

	private static byte[] bytes(String seed, int size) {
		byte[] b = new byte[size];
		new Random(seed.hashCode()).nextBytes(b);
		return b;
	}

	private static void ranged(HttpExchange x, byte[] b, String type) throws Exception {
		String range = x.getRequestHeaders().getFirst("Range");
		x.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (range == null || !range.startsWith("bytes=")) {
			body(x, 200, type, b);
			return;
		}
		String[] se = range.substring(6).split("-", -1);
		int from = se[0].isEmpty() ? b.length - (int) n(se[1]) : (int) n(se[0]);
		int to = se[0].isEmpty() || se[1].isEmpty() ? b.length - 1 : Math.min(b.length - 1, (int) n(se[1]));
		if (from < 0 || from > to) {
			x.getResponseHeaders().set("Content-Range", "bytes */" + b.length);
			send(x, 416, type, new byte[0]);
			return;
		}
		x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
		body(x, 206, type, Arrays.copyOfRange(b, from, to + 1));
	}

	/** A video's body waits the pace of Store.setVideoPace before each 8 KB; the wait frees the store for other calls. */
	private static void body(HttpExchange x, int code, String type, byte[] b) throws Exception {
		long pace = Long.getLong("localserver.videoPace", 0);
		if (pace == 0 || !type.startsWith("video/")) {
			send(x, code, type, b);
			return;
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, b.length);
		try {
			for (int i = 0; i < b.length; i += 8192) {
				db().wait(pace);
				x.getResponseBody().write(b, i, Math.min(8192, b.length - i));
				x.getResponseBody().flush();
			}
		} catch (IOException e) {
			// the downloader stopped reading (pause, cancel)
		}
	}

	/** AskUpload.ashx: multipart fields key, uploadType, fileId and the file "uploadfile"; answers {"code","msg"=URL}. */
	static String upload(String contentType, byte[] body) {
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
		Map<String, String> fields = new HashMap<>();
		byte[] file = null;
		for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
			int h = part.indexOf("\r\n\r\n");
			Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
			if (!m.find())
				continue;
			byte[] content = part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length()).getBytes(ISO_8859_1);
			if (part.substring(0, h).contains("filename="))
				file = content;
			else
				fields.put(m.group(1), new String(content, UTF_8));
		}
		if (file == null || file.length == 0)
			return GSON.toJson(rec("code", 0, "msg", "没有收到文件"));
		String id = nextId("uploads", "id"), path = "/upload/" + fields.get("uploadType") + "/" + fields.get("fileId") + "-" + id + ".amr";
		list("uploads").add(rec("id", id, "path", path, "bytes", file, "fields", fields));
		return GSON.toJson(rec("code", 1, "msg", "http://upfiles.example" + path));
	}

	private static byte[] page(String title, Object body) {
		return ("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>\n"
				+ body + "\n</body></html>\n").getBytes(UTF_8);
	}

	private static String link(String href, String text) {
		return "<a href=\"" + href + "\">" + text + "</a>\n";
	}

	private static String app(String view, String text) {
		return link(APP + view, text);
	}

	/** The home page: the store's catalogue as the app's adaction=openapp&view=… links. */
	@SuppressWarnings("unchecked")
	private static byte[] home() {
		StringBuilder b = new StringBuilder("<h2>课程分类</h2>\n");
		for (Map<String, Object> c : list("courseCats"))
			b.append(app("classcat&id=" + c.get("catId") + "&title=" + URLEncoder.encode(s(c.get("catName")), UTF_8), s(c.get("catName"))));
		b.append("<h2>热门课程</h2>\n");
		List<Map<String, Object>> hot = new ArrayList<>(list("courses"));
		hot.sort(Comparator.comparingLong((Map<String, Object> c) -> -n(c.get("views"))));
		for (Map<String, Object> c : hot.subList(0, 6))
			b.append(app("class&classid=" + c.get("courseId"), s(c.get("title"))));
		b.append(app("hot", "最热课程")).append(app("new", "最新课程")).append(app("freemore", "免费课程"))
				.append(app("search&key=" + URLEncoder.encode("Java", UTF_8), "搜索 Java")).append("<h2>系统班</h2>\n");
		for (Map<String, Object> j : list("jobs"))
			b.append(app("combo&tag=" + j.get("jobPosId"), s(j.get("name"))));
		for (Map<String, Object> c : list("jobClss"))
			b.append(app("combolist&id=" + c.get("jobClsId") + "&title=" + URLEncoder.encode(s(c.get("jobClsName")), UTF_8), s(c.get("jobClsName"))));
		b.append(app("combohome", "全部系统班")).append("<h2>限时特惠</h2>\n");
		for (Map<String, Object> f : list("favs"))
			b.append(app("fav&id=" + f.get("id"), s(f.get("title"))));
		b.append(app("favmore", "更多特惠")).append(app("vip", "开通VIP")).append("<h2>问吧</h2>\n")
				.append(app("askhome", "我要提问")).append(app("asknew", "最新问答")).append(app("askcenter", "我的问答"))
				.append(app("askadd", "写问题")).append(app("asksearch&key=" + URLEncoder.encode("Java", UTF_8), "搜索问题"));
		for (Map<String, Object> c : where("askCats", "parentId", "0"))
			b.append(app("askcat&id=" + c.get("catId"), s(c.get("catName"))));
		for (Map<String, Object> q : list("questions").subList(0, 3))
			b.append(app("askdetail&queid=" + q.get("queId"), s(q.get("title"))));
		b.append("<h2>活动</h2>\n");
		for (Map<String, Object> e : (List<Map<String, Object>>) obj("events").get("activity"))
			if (s(e.get("enabled")).equals("1"))
				b.append(link(e.get("url") + "?adaction=openapp&view=web", s(e.get("title"))));
		b.append("<h2>我的</h2>\n").append(app("signin", "每日签到")).append(app("alreadybuy", "已购课程"))
				.append(app("collection", "我的收藏")).append(app("history", "观看历史")).append(app("push", "消息中心"))
				.append(app("exchange", "兑换中心")).append(app("shopcart", "购物车")).append(app("order", "我的订单"))
				.append(app("appset", "设置")).append(app("feedback", "帮助与反馈")).append(app("about", "关于我们"))
				.append(app("main", "刷新首页"));
		return page("首页", b);
	}

	/** SSO login stand-in: a listed user with the right password gets a new session, shown as the title OK:<key>. */
	private static void login(HttpExchange x, Map<String, String> form) throws Exception {
		String key = form == null ? null : Store.login(form.get("username"), form.get("password"));
		if (key != null) {
			x.getResponseHeaders().add("Set-Cookie", "sk=" + key + "; Path=/");
			send(x, 200, HTML, page("OK:" + key, "<p>登录成功</p>"));
			return;
		}
		send(x, 200, HTML, page("用户登录", (form == null ? "" : "<p>用户名或密码错误</p>\n")
				+ "<form method=\"post\" action=\"/login.aspx?t=c\">\n用户名 <input name=\"username\">\n"
				+ "密码 <input type=\"password\" name=\"password\">\n<input type=\"submit\" value=\"登录\">\n</form>"));
	}

	/**
	 * Cashier stand-in (pay.aspx on checkout.example and pay.coursepay.example): shows the order to its user (query
	 * sessionkey or cookie __t); UnionPay answers a transaction number as the title status=2&payway=YINLIAN&msg=<tn>, any
	 * other way stays unpaid. Only an order a test marked paid (TestBilling.payOrder, among the tests) gets the title STATUS=2.
	 */
	@SuppressWarnings("unchecked")
	private static void cashier(HttpExchange x, Map<String, String> q, Map<String, String> f) throws Exception {
		Matcher t = Pattern.compile("__t=([^;]+)").matcher(s(x.getRequestHeaders().getFirst("Cookie")));
		Map<String, Object> o = find("orders", "order_id", f.get("orderCode"));
		Map<String, Object> u = user(q.containsKey("sessionkey") ? q.get("sessionkey") : t.find() ? t.group(1) : "");
		if (o == null || u == null || !s(o.get("userId")).equals(s(u.get("userId")))) {
			send(x, 404, HTML, page("收银台", "<p>订单不存在或登录已失效</p>"));
			return;
		}
		if (n(o.get("Order_zt")) == 2) {
			send(x, 200, HTML, page("STATUS=2", "<p>订单 " + o.get("order_id") + " 已支付</p>"));
			return;
		}
		if ("YINLIAN".equals(f.get("payway"))) {
			String tn = time("yyyyMMddHHmmss", System.currentTimeMillis()) + s(o.get("order_id")).replaceAll("\\D", "");
			send(x, 200, HTML, page("status=2&payway=YINLIAN&msg=" + tn, "<p>正在打开银联支付控件</p>"));
			return;
		}
		StringBuilder b = new StringBuilder("<p>订单号 " + o.get("order_id") + "</p>\n");
		for (Map<String, Object> i : (List<Map<String, Object>>) o.get("items"))
			b.append("<p>").append(i.get("Obj_title")).append(" ×").append(i.get("Count")).append("</p>\n");
		b.append("<p>应付金额 ").append(String.format("%.2f", ((Number) o.get("alltotal")).doubleValue())).append(" 元</p>\n");
		if (x.getRequestMethod().equals("POST"))
			b.append("<p>支付未完成：支付渠道暂不可用，订单仍为待支付。</p>");
		else
			b.append("<form method=\"post\" action=\"/pay.aspx\">\n<input type=\"hidden\" name=\"orderCode\" value=\"").append(o.get("order_id"))
					.append("\">\n<label><input type=\"radio\" name=\"payway\" value=\"YINLIAN\" checked>银联卡</label>\n")
					.append("<label><input type=\"radio\" name=\"payway\" value=\"BANK\">网上银行</label>\n<input type=\"submit\" value=\"确认支付\">\n</form>");
		send(x, 200, HTML, page("收银台", b));
	}
}
