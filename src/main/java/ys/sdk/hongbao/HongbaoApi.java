/*
 * Guards the ExchangeIntegral remote call: a missing or empty username is rejected locally through
 * actError, and otherwise the parameters are posted with the token and the JSON reply, parsed to a
 * map, is stored under "hongbao".
 */
package ys.sdk.hongbao;

import java.util.Map;

import ys.sdk.ApiResponse;
import ys.sdk.BaseApi;
import ys.util.JsonUtil;

public class HongbaoApi extends BaseApi {
    public ApiResponse ExchangeIntegral(Map<String, Object> params, String token)
            throws Exception   {
        String method = "ExchangeIntegral";
        Object userNameValue = params.get("username");
        // toString lets a non-String username such as a number pass; null or "" skip the network
        // call entirely.
        String  UserName = userNameValue == null ? null : userNameValue.toString();
        ApiResponse apiRes;
        if(UserName == null || UserName.length() == 0){
             apiRes = actError("用户名不能为空！");
        }else {
              apiRes = post("http://api.videosite.example/hongbaoApi.asmx", method, params, token);
              // The reply is parsed without first checking whether the post succeeded.
              Map<String, Object> mapResult = JsonUtil.toMap(apiRes.responseText());
              apiRes.setResult("hongbao", mapResult);
              apiRes.actSucc();
        }

        return apiRes;
    }



}
