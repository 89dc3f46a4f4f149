/*
 * Sends order, exchange, study-card, points, lottery, payment and mail requests, and unpacks each
 * reply into named results on one ApiResponse. Each method names a remote method and posts the
 * caller's params and token through the inherited post to a fixed service endpoint. It then parses
 * the response text with org.json or JsonUtil and stores the pieces under fixed keys for the
 * caller to read. Some methods call actSucc before returning and others return the response as
 * parsed. Parse errors reach the caller as exceptions. The class declares no fields, so calls do
 * not depend on one another.
 */
package ys.sdk.order;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ys.sdk.ApiResponse;
import ys.sdk.BaseApi;
import ys.util.JsonUtil;

/**
 * 订单类相关数据请求类
 */
public class OrderApi extends BaseApi {
    /**
     * Builds two results from a response shaped like {"result":1,"total":2,"rows":[{..},{..}]}.
     * The "list" key gets {result=1,total=2}, and "UserExchangeLog" gets one map per element of
     * rows, two in this case.
     */
    public ApiResponse getUserExchangeLog_2(Map<String, Object> params, String token) throws Exception {
        String method = "GetUserExchangeLog_2";
        ApiResponse apiRes = post("http://api.learnhub.example/hongbaoApi.asmx", method, params, token);
        try {
            JSONObject jsonobject = new JSONObject(apiRes.responseText());
            Map<String, Object> map_list = new HashMap<String, Object>();
            // optInt yields 0 when the key is absent or not numeric, so a missing result or total
            // is stored as 0 rather than failing.
            map_list.put("result", jsonobject.optInt("result"));
            map_list.put("total", jsonobject.optInt("total"));
            apiRes.setResult("list", map_list);
            List<Map<String, Object>> list_log = new ArrayList<Map<String, Object>>();
            // getJSONArray throws a JSONException when rows is absent or not an array, which lands
            // in the catch below.
            JSONArray array = jsonobject.getJSONArray("rows");
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                list_log.add(JsonUtil.getMap(jsonObject.toString()));
            }
            apiRes.setResult("UserExchangeLog", list_log);
        } catch (Exception e) {
            // The trace is printed and the exception rethrown, so the caller still sees the
            // failure and actSucc below is reached only after a full parse.
            e.printStackTrace();
            throw e;
        }
        apiRes.actSucc();
        return apiRes;
    }

    /**
     * Follows the same steps as getUserExchangeLog_2 against the member endpoint, storing the rows
     * under "StduyCardList".
     */
    public ApiResponse getStduyCardList_2(Map<String, Object> params, String token) throws Exception {
        String method = "GetStduyCardList_2";
        ApiResponse apiRes = post("http://api.learnhub.example/MemberApi_V2.asmx", method, params, token);
        try {
            JSONObject jsonobject = new JSONObject(apiRes.responseText());
            Map<String, Object> map_list = new HashMap<String, Object>();
            map_list.put("result", jsonobject.optInt("result"));
            map_list.put("total", jsonobject.optInt("total"));
            apiRes.setResult("list", map_list);
            List<Map<String, Object>> list_Card = new ArrayList<Map<String, Object>>();
            JSONArray array = jsonobject.getJSONArray("rows");
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                list_Card.add(JsonUtil.getMap(jsonObject.toString()));
            }
            apiRes.setResult("StduyCardList", list_Card);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        apiRes.actSucc();
        return apiRes;
    }

    /**
     * Parses the whole reply into one map under "CourceExchange" and returns without calling
     * actSucc.
     */
    public ApiResponse CourceExchange(Map<String, Object> params, String token) throws Exception {
        String method = "CourceExchange";
        ApiResponse apiRes = post("http://api.learnhub.example/hongbaoApi.asmx", method, params, token);
        Map<String, Object> mapResult = JsonUtil.getMap(apiRes.responseText());
        apiRes.setResult("CourceExchange", mapResult);
        return apiRes;
    }

    /**
     * Reads the same response text twice with two different JsonUtil helpers, storing the map form
     * under "list" and the list form under "UserBackLogPage".
     */
    public ApiResponse getUserBackLogPage(Map<String, Object> params, String token) throws Exception {
        String method = "GetUserBackLogPage";
        ApiResponse apiRes = post("http://api.learnhub.example/YSLog.asmx", method, params, token);
        Map<String, Object> map= JsonUtil.getMap2(apiRes.responseText());
        List<Map<String,Object>> mapResult = JsonUtil.getList2(apiRes.responseText());
        apiRes.setResult("list", map);
        apiRes.setResult("UserBackLogPage", mapResult);
        apiRes.actSucc();
        return apiRes;
    }

    /**
     * Stores the raw response text unparsed, so callers must parse "UsersOrderListPage"
     * themselves.
     */
    public ApiResponse getUsersBuyCourse(Map<String, Object> params, String token) throws Exception {
        String method = "GetUsersOrderListPage_V2";
        ApiResponse apiRes = post("http://api.learnhub.example/YSOrder.asmx", method, params, token);
        apiRes.setResult("UsersOrderListPage", apiRes.responseText());
        apiRes.actSucc();
        return apiRes;
    }

    /**
     * Writes the raw text to the verbose log and stores it unparsed under "GetUsersCourseListV3".
     */
    public ApiResponse getUsersBuySystematic(Map<String, Object> params, String token) throws Exception {
        String method = "GetUsersCourseListV3";
        ApiResponse apiRes = post("http://api.learnhub.example/YSOrder.asmx", method, params, token);
        Log.v("apiRes.responseText()",apiRes.responseText());
        apiRes.setResult("GetUsersCourseListV3", apiRes.responseText());
        apiRes.actSucc();
        return apiRes;
    }

    /**
     * Expects {"list":{"TotalPages":n,"Items":[...]}}. For TotalPages 3 with ten Items it stores a
     * ten-map list under "UsersOrderPage" and 3 under "TotalPages".
     */
    public ApiResponse getUsersOrderPage(Map<String, Object> params, String token) throws Exception {
        String method = "GetOrderPages";
        ApiResponse apiRes = post("http://api.learnhub.example/YSOrder.asmx", method, params, token);

        // When post yields null the method returns null instead of a response, so callers must
        // check for null before reading results.
        if (apiRes != null) {
            // getJSONObject and getInt throw when list or TotalPages is missing, so a reply
            // without them ends the call with an exception.
            JSONObject jsonobject = new JSONObject(apiRes.responseText()).getJSONObject("list");
            int TotalPages = jsonobject.getInt("TotalPages");
            JSONArray array = jsonobject.getJSONArray("Items");

            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (int i = 0; i < array.length(); i++) {

                list.add(JsonUtil.getMap(array.getJSONObject(i).toString()));
            }
            apiRes.setResult("UsersOrderPage", list);
            apiRes.setResult("TotalPages", TotalPages);
            apiRes.actSucc();
            return apiRes;
        }
        return null;
    }

    /**
     * Returns null when post yields null; otherwise it converts the whole reply with
     * JsonUtil.getList into "OrderDetailList".
     */
    public ApiResponse getOrderDetailList(Map<String, Object> params, String token) throws Exception {
        String method = "GetOrderDetailList";
        ApiResponse apiRes = post("http://api.learnhub.example/YSOrder.asmx", method, params, token);
        if (apiRes == null) {
            return null;
        }
        List<Map<String, Object>> mapResult = JsonUtil.getList(apiRes.responseText());
        apiRes.setResult("OrderDetailList", mapResult);
        apiRes.actSucc();
        return apiRes;
    }

    /**
     * Uses JsonUtil.toMap, not getMap, and stores the map under "result".
     */
    public ApiResponse DeleteUsersOrder(Map<String, Object> params, String token) throws Exception {
        String method = "DeleteUsersOrder";
        ApiResponse apiRes = post("http://api.learnhub.example/YSOrder.asmx", method, params, token);
        Map<String, Object> mapResult = JsonUtil.toMap(apiRes.responseText());
        apiRes.setResult("result", mapResult);
        apiRes.actSucc();
        return apiRes;
    }

    public ApiResponse AddUsersOrder(Map<String, Object> params, String token) throws Exception {
        String method = "AddUsersOrder";
        // The value is turned into a string with toString, so a non-string username is accepted as
        // long as its text is not empty.
        Object userNameValue = params.get("username");
        String userName = userNameValue == null ? null : userNameValue.toString();
        // A missing or empty username returns actError before any request is sent. A username of
        // only spaces has a length above zero and passes this check.
        if (userName == null || userName.length() == 0) {
            return actError("用户名不能为空！");
        }

        ApiResponse apiRes = post("http://api.learnhub.example/YSOrder.asmx", method, params, token);
        Map<String, Object> mapResult = JsonUtil.toMap(apiRes.responseText());
        apiRes.setResult("order", mapResult);
        apiRes.actSucc();
        return apiRes;
    }

    /**
     * Posts to a separate payment endpoint, converting the reply with toMap into "result".
     */
    public ApiResponse getPayUrl(Map<String, Object> params, String token) throws Exception {
        String method = "GetPayUrl";
        ApiResponse apiRes = post("https://pay.learnhub.example/Platforms/WinXin/payservice.asmx", method, params, token);

        Map<String, Object> mapResult = JsonUtil.toMap(apiRes.responseText());
        apiRes.setResult("result", mapResult);
        apiRes.actSucc();
        return apiRes;
    }
    /**
     * The second argument, named key here, goes to post in the position where the other methods
     * pass the token.
     */
    public ApiResponse UpdateOrderStatus(Map<String, Object> params, String key) throws Exception {
        String method = "UpdateOrderStatus";
        ApiResponse apiRes = post("http://api.learnhub.example/YSOrder.asmx", method, params, key);

        Map<String, Object> mapResult = JsonUtil.toMap(apiRes.responseText());
        apiRes.setResult("update", mapResult);
        return apiRes;
    }
    //获取用户的连续签到天数和当前用户积分，分别放在"obj"和"JiFen"中
    public ApiResponse getUserSuccessiveDays(Map<String, Object> params, String token) throws Exception {
        String method = "GetUserSuccessiveDays";
        ApiResponse apiRes = post("http://api.learnhub.example/MemberJiFen.asmx", method, params, token);
        Map<String, Object> mapResult = JsonUtil.getMap(apiRes.responseText());
        // Both "obj" and "JiFen" must be present. If either key is missing, get returns null and
        // the toString call throws a NullPointerException.
        Map<String, Object> mapObj = JsonUtil.getMap(mapResult.get("obj").toString());
        Map<String, Object> fenObj = JsonUtil.getMap(mapResult.get("JiFen").toString());
        apiRes.setResult("UserSuccessiveDays", mapResult);
        apiRes.setResult("obj", mapObj);
        apiRes.setResult("JiFen", fenObj);
        return apiRes;
    }

    //获取用户签到记录，result为1时解析签到日期列表
    public ApiResponse getUserJifenActLog(Map<String, Object> params, String token) throws Exception {
        String method = "GetUserJifenActLog_DaysForMonth";
        ApiResponse apiRes = post("http://api.learnhub.example/MemberJiFen.asmx", method, params, token);
        Map<String, Object> mapResult = JsonUtil.getMap(apiRes.responseText());
        List<Map<String, Object>> DateList = null;
        // result is read through toString and parseInt, so both 1 and "1" count. A non-numeric
        // value throws NumberFormatException. For any other result, "datelist" is stored as null.
        if (Integer.parseInt(mapResult.get("result").toString()) == 1) {
            DateList = JsonUtil.getListSignIn(apiRes.responseText());
        }
        apiRes.setResult("datelist", DateList);
        apiRes.setResult("getUserJifenActLog", mapResult);
        return apiRes;
    }

    //增加用户积分
    public ApiResponse addUserJiFen(Map<String, Object> params, String token) throws Exception {
        String method = "AddUserJiFen";
        ApiResponse apiRes = post("https://api.learnhub.example/MemberJiFen.asmx", method, params, token);
        // Parses the whole reply into "AddUserJiFen" without calling actSucc.
        Map<String, Object> mapResult = JsonUtil.getMap(apiRes.responseText());
        apiRes.setResult("AddUserJiFen", mapResult);
        return apiRes;
    }

    //完成课程赠送，result为1时解析"action"
    public ApiResponse finishStudyCourse(Map<String, Object> params, String token) throws Exception {
        String method = "FinishStudyCourseSend";
        ApiResponse apiRes = post("http://api.learnhub.example/MemberJiFen.asmx", method, params, token);
        Map<String, Object> mapResult = JsonUtil.getMap(apiRes.responseText());
        Log.v("mapResult",mapResult.toString());
        // When result is 1 the text is parsed again as a JSONObject to reach the nested "action"
        // object. A reply with result 1 and no action makes getJSONObject throw.
        if (Integer.parseInt(mapResult.get("result").toString()) == 1) {
            JSONObject jsonObject = new JSONObject(apiRes.responseText());
            Map<String, Object> mapResult2 = JsonUtil.getMap(jsonObject.getJSONObject("action").toString());
            apiRes.setResult("FinishStudyCourseResult", mapResult2);
        }
        apiRes.setResult("FinishStudyCourseSend", mapResult);
        return apiRes;
    }

    public ApiResponse getUserYBLogByType(Map<String, Object> params, String token) throws Exception {
        String method = "GetUserYBLogByType";
        ApiResponse apiRes = post("http://api.learnhub.example/MemberJiFen.asmx", method, params, token);
        JSONObject json = new JSONObject(apiRes.responseText());
        // The value read here is discarded, but getString throws when result is absent, so the
        // call fails before LogList is read.
        json.getString("result");
        JSONObject jsonobject = json.getJSONObject("LogList");
        // This holds the item count from TotalItems, not a page count, and it is stored under
        // "TotalItems".
        int TotalPages = jsonobject.getInt("TotalItems");
        JSONArray array = jsonobject.getJSONArray("List");

        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < array.length(); i++) {

            list.add(JsonUtil.getMap(array.getJSONObject(i).toString()));
        }
        apiRes.setResult("TotalItems", TotalPages);
        apiRes.setResult("GetUserYBLogByType", list);
        apiRes.actSucc();

        return apiRes;
    }

    /**
     * 签到抽奖
     */
    public ApiResponse getUserJiFenPrize(Map<String, Object> params, String token) throws Exception {
        String method = "SignInLottery";
        ApiResponse apiRes = post("http://api.learnhub.example/YSActivity.asmx", method, params, token);
        // Stores the full lottery reply under "SignInLottery" without calling actSucc.
        Map<String, Object> mapResult = JsonUtil.getMap(apiRes.responseText());
        apiRes.setResult("SignInLottery", mapResult);
        return apiRes;
    }

    /**
     * 确认获得抽奖奖励
     */
    public ApiResponse getUserJiFenPrizeAward(Map<String, Object> params, String token) throws Exception {
        String method = "ConfirmAward";
        ApiResponse apiRes = post("http://api.learnhub.example/YSActivity.asmx", method, params, token);
        // Stores the award confirmation reply under "ConfirmAward" without calling actSucc.
        Map<String, Object> mapResult = JsonUtil.getMap(apiRes.responseText());
        apiRes.setResult("ConfirmAward", mapResult);
        return apiRes;
    }

    /**
     * Follows the same list/TotalPages/Items shape as getUsersOrderPage, but it has no null check
     * on the posted response.
     */
    public ApiResponse getLotteryPage(Map<String, Object> params, String token) throws Exception {
        String method = "GetLotteryPage";
        ApiResponse apiRes = post("http://api.learnhub.example/YSActivity.asmx", method, params, token);
        JSONObject jsonobject = new JSONObject(apiRes.responseText()).getJSONObject("list");
        int TotalPages = jsonobject.getInt("TotalPages");
        JSONArray array = jsonobject.getJSONArray("Items");
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < array.length(); i++) {
            list.add(JsonUtil.getMap(array.getJSONObject(i).toString()));
        }
        apiRes.setResult("GetLotteryPage", list);
        apiRes.setResult("TotalPages", TotalPages);
        apiRes.actSucc();
        return apiRes;
    }
    // "type"为2或3时，额外解析"obj"
    public ApiResponse UserExchange(Map<String, Object> params, String token) throws Exception {
        String method = "UserExchange";
        ApiResponse apiRes = post("http://api.learnhub.example/hongbaoApi.asmx", method, params, token);
        Map<String, Object> mapResult = JsonUtil.getMap(apiRes.responseText());
        // The type check runs only when getMap returns a map. Inside it, "type" must be present
        // and numeric, or toString or parseInt throws.
        if (mapResult != null) {
            int type = Integer.parseInt(mapResult.get("type").toString());
            // Only types 2 and 3 add an "obj" result. For type 1, "obj" is never set and the
            // caller finds only "UserExchange".
            if (type == 2 || type == 3) {
                Map<String, Object> mapObj = JsonUtil.getMap(mapResult.get("obj").toString());
                apiRes.setResult("obj", mapObj);
            }
        }
        apiRes.setResult("UserExchange", mapResult);
        return apiRes;
    }

    public ApiResponse CardActivated(Map<String, Object> params, String token) throws Exception {
        String method = "CardActivated";
        ApiResponse apiRes = post("http://api.learnhub.example/MemberApi_V2.asmx", method, params, token);
        // Stores the activation reply as one map under "CardActivated".
        Map<String, Object> mapResult = JsonUtil.getMap(apiRes.responseText());
        apiRes.setResult("CardActivated", mapResult);
        return apiRes;
    }

    public ApiResponse sendEmail(Map<String, Object> params, String token) throws Exception {
        String method = "SendMail";
        ApiResponse apiRes = post("http://api.learnhub.example/YSCommunication.asmx", method, params, token);
        // The raw reply is logged at verbose level and stored as text under "SendMail", then
        // actSucc is called without checking its content.
        Log.v("apiRes.responseText()",apiRes.responseText());
        apiRes.setResult("SendMail", apiRes.responseText());
        apiRes.actSucc();
        return apiRes;
    }
}
