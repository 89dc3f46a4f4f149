/*
 * Runs the client classes against the servers and pins the answers the screens depend on. The
 * first test decodes a batched action query into named, paged results. The second uses an SSO
 * login whose page title carries the session key, and that key then authorizes a user lookup. The
 * third covers form-post wrappers whose results are read as maps. Each test gets its session key
 * from login() before any call that needs one.
 */
package ys.sdk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import ys.sdk.core.ActReqHandler;
import ys.sdk.core.ActionRequest;
import ys.sdk.core.ActionResult;
import ys.sdk.core.ApiInfo;
import ys.sdk.course.CourseApi;
import ys.sdk.order.OrderApi;

/** The app's own client code (ys.sdk) against the local server: the rules the screens' jobs rest on. */
public class ServerContractTest {

	/**
	 * Queues one action on arh and returns its request, whose response exists only after
	 * arh.execute. kv alternates name and value, so an odd count throws at kv[i + 1], and a
	 * repeated name keeps its last value.
	 */
	private static ActionRequest request(ActReqHandler arh, String action, Object... kv) throws Exception {
		ActionRequest req = arh.addRequest(action);
		Map<String, Object> qry = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			qry.put((String) kv[i], kv[i + 1]);
		// With no pairs, no qry parameter is added at all, as for ys.mUser.get below.
		if (kv.length > 0)
			req.addParam("qry", qry);
		return req;
	}

	/**
	 * Builds a fresh handler on each call, so each batch holds only the requests its own test
	 * adds.
	 */
	private static ActReqHandler handler() {
		ApiInfo info = new ApiInfo();
		info.setAppKey("YOUR_APP_KEY");
		info.setAppSecret("YOUR_APP_SECRET");
		info.setUrl("http://api.example/Handler.ashx");
		return new ActReqHandler(info);
	}

	/** Posts the SSO login form as the WebView would and returns the title of the page it gets. */
	private static String login(String user, String password) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://sso.example/login.aspx?t=c").openConnection();
		c.setDoOutput(true);
		// Setting doOutput makes the connection a POST. The fields are not URL-encoded, so user
		// names and passwords must not contain & or =.
		c.getOutputStream().write(("username=" + user + "&password=" + password).getBytes(UTF_8));
		// The pattern is greedy and has no DOTALL, so <title> and </title> must be on one line,
		// and it captures up to the last </title> on that line.
		Matcher m = Pattern.compile("<title>(.*)</title>").matcher(new String(c.getInputStream().readAllBytes(), UTF_8));
		assertTrue(m.find());
		return m.group(1);
	}

	@Test
	public void actionAnswerIsDecodedIntoPagedResultsAndFields() throws Exception {
		ActReqHandler arh = handler();
		// A null value goes as JSON null, which filters nothing.
		ActionRequest req = request(arh, "cos.course.list", "display", 1, "courseCatId", "106", "pageSize", 10, "pageNo", 2, "grade", "main", "keyword", null);
		arh.execute();
		assertEquals("OK", arh.getStatus());
		// Page 2 of size 10 over 12 matches holds items 11 and 12, hence a count of 2. getMap(1)
		// is the second of those two rows.
		ActionResult courses = req.response().getResult("courses");
		assertEquals(2, courses.count());
		assertEquals("设计模式精讲", courses.getMap(1).get("title"));
		// Numeric fields come back as strings, so views and itemsCount are compared as text.
		assertEquals("1310", courses.getMap(1).get("views"));
		assertEquals("12", req.response().getResult("listAttr").getMap(0).get("itemsCount"));
	}

	@Test
	public void ssoLoginGivesTheSessionOfItsUser_anUnknownKeyMeansLogInAgain() throws Exception {
		// A wrong password gets the login page again. A good one gets a title of "OK:" followed by
		// the session key, which substring(3) cuts out.
		assertEquals("用户登录", login("student", "wrong"));
		String title = login("student", "123456");
		assertTrue(title.startsWith("OK:"));
		ActReqHandler arh = handler();
		ActionRequest req = request(arh, "ys.mUser.get");
		arh.execute(title.substring(3));
		Map<String, Object> user = req.response().getResult("users").getMap(0);
		assertEquals("1001", user.get("userId"));
		assertEquals("小明", user.get("nick"));

		// A second handler keeps the stale request out of the first batch.
		ActReqHandler stale = handler();
		ActionRequest again = request(stale, "ys.mUser.get");
		stale.execute("0123456789abcdef");
		// An unknown key leaves the request with no response at all, rather than an error result.
		assertNull(again.response());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void formPostAnswersAreParsedByTheirWrappers() throws Exception {
		String key = login("helper", "h123456").substring(3);
		OrderApi orders = new BaseApi().createApiClient(OrderApi.class);
		Map<String, Object> signIn = new HashMap<String, Object>();
		signIn.put("userid", 1004);
		signIn.put("jifen_id", "2");
		signIn.put("act_name", "签到");
		// The first sign-in passes a copy, so the second call sends a map the first call never
		// held. Repeating the sign-in answers result 0.
		orders.addUserJiFen(new HashMap<String, Object>(signIn), key);
		Map<String, Object> twice = (Map<String, Object>) orders.addUserJiFen(signIn, key).getResult("AddUserJiFen");
		assertEquals(0, twice.get("result"));
		Map<String, Object> days = new HashMap<String, Object>();
		days.put("userid", 1004);
		days.put("jifen_id", "2");
		ApiResponse res = orders.getUserSuccessiveDays(days, key);
		// After the sign-in above, obj reports today's sign-in as 1, and JiFen reports a ladder of
		// 3 days.
		assertEquals(1, ((Map<String, Object>) res.getResult("obj")).get("toDayHave"));
		assertEquals(3, ((Map<String, Object>) res.getResult("JiFen")).get("ladder_days"));

		Map<String, Object> access = new HashMap<String, Object>();
		access.put("userid", 1004);
		access.put("tid", "201");
		CourseApi courses = new BaseApi().createApiClient(CourseApi.class);
		Map<String, Object> refused = (Map<String, Object>) courses.GetPackagesVideoAccess(access, "0123456789abcdef")
				.getResult("PackagesVideoAccess");
		// Here an unknown key gives a result with code 10009 instead of a null response. The cast
		// to int picks assertEquals(long, long), which an Integer argument would leave ambiguous.
		assertEquals(10009, (int) (Integer) refused.get("code"));
	}
}
