/*
 * Wraps remote calls for courses, course categories, job listings, favourites and account checks,
 * each returning an ApiResponse. Ten methods build an ActionRequest named by an action string,
 * attach the caller's map as one named parameter and run it through the inherited execute; on
 * success they copy chosen result sets from the request's response into the ApiResponse under
 * string keys. Six others call the inherited post against a named remote method and store the
 * reply text, parsed to a map or left raw. Static helpers build image and subtitle file paths from
 * numeric ids, and getCourseList, getCourse and getjobPositionList use the image helpers to add an
 * imgPath to every returned record.
 */
package ys.sdk.course;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ys.sdk.ApiResponse;
import ys.sdk.BaseApi;
import ys.sdk.core.ActionRequest;
import ys.sdk.core.ActionResponse;
import ys.sdk.core.ActionResult;
import ys.util.JsonUtil;

/**
 * Declares no fields, so every call depends only on its arguments and on what BaseApi's execute
 * and post do.
 */
public class CourseApi extends BaseApi {
    /**
     * Same "cos.course.list" action as getCourseList but adds no image paths. When itemsCount is 0
     * it returns null instead of a response, so callers must null-check. A failed action returns
     * the response as it came back.
     */
    public ApiResponse getCollectCourseList(Map<String, Object> prmQry)
        throws Exception {
        ActionRequest req = new ActionRequest("cos.course.list");
        req.addParam("qry", prmQry);

        ApiResponse apiRes = execute(req);
        if (apiRes.actSucc()) {

            ActionResponse res = req.response();
            ActionResult rsListAttr = res.getResult("listAttr");
            int nItems;
            // itemsCount must arrive as a String here, or the cast throws ClassCastException;
            // memberFavList reads the same field through toString instead.
            nItems = Integer.parseInt((String) rsListAttr.getMap(0).get("itemsCount"));
            if (nItems > 0){
                ActionResult rsCourses = res.getResult("courses");
                List<HashMap<String, Object>> listCourses = rsCourses.getList();
                // Both the course rows and the first listAttr row are exposed so callers can
                // render paging.
                apiRes.setResult("courses", listCourses);
                apiRes.setResult("listAttr", res.getResult("listAttr").getMap(0));
            } else{
                apiRes=null;
                return apiRes;
            }

        }
        return apiRes;
    }
    // 处理课程分类表数据
    public ApiResponse getCourseCatList(Map<String, Object> prmQry)
            throws Exception{
        // On success the "cats" rows are passed through unchanged; a failed action returns the
        // response without results.
        ActionRequest req = new ActionRequest("cos.courseCat.list");
        req.addParam("qry", prmQry);

        ApiResponse apiRes = execute(req);
        if (apiRes.actSucc()) {
            ActionResponse res = req.response();
            HashMap<String, Object> oConfig = new HashMap<String, Object>();

            ActionResult rsCats = res.getResult("cats");
            List<HashMap<String, Object>> listCats = rsCats.getList();
            for (int i = 0; i < listCats.size(); i++) {
                oConfig = listCats.get(i);
            }
            apiRes.setResult("cats", listCats);
        }
        return apiRes;
    }

    /*
    * 课程图片函数
    * */
    public static String CreatCourseImageUrl(String CourseId, int ImageWidth, int ImageHeight){
        // Falls back to 100x80 unless both sizes are non-zero, so (0, 300) still yields 100x80.
        int width=100, height=80;
        if (ImageWidth!=0 && ImageHeight!=0){
            width=ImageWidth; height=ImageHeight;
        }
        // The id must be numeric or NumberFormatException is thrown. Files are spread over folders
        // by id modulo 1024: id "5000" with default sizes gives folder 904 and file
        // 5000/5000_100_80.jpg inside it.
        int residue = Integer.parseInt(CourseId) % 1024;
        String picurl = "http://vimg.videosite.example/files/"+residue+"/"+CourseId+"/"+CourseId+"_"+width+"_"+height+".jpg";
        return picurl;
    }
    /*
    * 视频播放地址函数
    **/
    public static String CreatVideoPlayUrl(String VideoId){
        // Subtitle files use the same modulo-1024 folders: id "2049" maps to folder 1 and file
        // 2049.srt.
        int video_residue = Integer.parseInt(VideoId)%1024;
        String VideoUrl = "http://srt.videosite.example/files/"+video_residue+"/"+VideoId+".srt";
        return VideoUrl;
    }
    /*
    * 处理求职专属分类字段数据
    * */
    public ApiResponse getjobClsList(Map<String, Object> prmQry)
            throws Exception{
        // Same flow as getCourseCatList, exposing the "jobClss" rows unchanged.
        ActionRequest req = new ActionRequest("cos.courseJob.jobClsList");
        req.addParam("qry", prmQry);

        ApiResponse apiRes = execute(req);
        if (apiRes.actSucc()) {

            ActionResponse res = req.response();

            HashMap<String, Object> oConfig = new HashMap<String, Object>();
            ActionResult rsjobClss = res.getResult("jobClss");
            List<HashMap<String, Object>> listjobClss = rsjobClss.getList();
            for (int i = 0; i < listjobClss.size(); i++) {
                oConfig = listjobClss.get(i);
            }
            apiRes.setResult("jobClss", listjobClss);
        }
        return apiRes;
    }
    /*
    * 处理我的收藏字段数据
    * */
    public ApiResponse getcourseFav(Map<String, Object> prmQry)
            throws Exception{
        // Same flow again for the "favs" result set.
        ActionRequest req = new ActionRequest("cos.courseFav.get");
        req.addParam("qry", prmQry);
        ApiResponse apiRes = execute(req);
        if (apiRes.actSucc()) {
            ActionResponse res = req.response();
            HashMap<String, Object> oConfig = new HashMap<String, Object>();
            ActionResult rsjobClss = res.getResult("favs");
            List<HashMap<String, Object>> listjobClss = rsjobClss.getList();
            for (int i = 0; i < listjobClss.size(); i++) {
                oConfig = listjobClss.get(i);
            }
            apiRes.setResult("favs", listjobClss);
        }
        return apiRes;
    }

    /***
     * 收藏页面数据获取
     */
    public ApiResponse memberFavList(Map<String, Object> prmQry, String token) throws Exception {
        // Runs with the caller's token, and unlike the untokened list calls a failed action yields
        // null rather than the response.
        ActionRequest req = new ActionRequest("cos.memberFav.list");
        req.addParam("qry", prmQry);
        ApiResponse apiRes = execute(req, token);
        if (!apiRes.actSucc()) {
            apiRes=null;
            return apiRes;
        }

        ActionResponse res = req.response();
        // The response's own success flag is checked as well; failure at either level gives null.
        if (res.succ()) {
            HashMap<String, Object> listAttr = res.getResult("listAttr").getMap(0);
            // Needs at least one item and a page number within range: pageNo 3 with pagesCount 2
            // returns null, as does itemsCount 0. Values are read through toString, so numbers and
            // strings both parse.
            if (Integer.parseInt(listAttr.get("itemsCount").toString()) > 0 && Integer.parseInt(listAttr.get("pageNo").toString()) <= Integer.parseInt(listAttr.get("pagesCount").toString())){
                ActionResult rsFavs = res.getResult("userFavs");
                ActionResult rsCourse = res.getResult("courses");

                List<HashMap<String, Object>> listFavs = rsFavs.getList();
                // The courses result set is optional; the "courses" key is only set when the
                // service returned it.
                List<HashMap<String, Object>> listCourses = rsCourse != null ? rsCourse.getList() : null;

                apiRes.setResult("userFavs", listFavs);
                apiRes.setResult("listAttr", res.getResult("listAttr").getMap(0));
                if (listCourses != null) {
                    apiRes.setResult("courses", listCourses);
                }
            }else{
                apiRes=null;
                return apiRes;
            }

        } else {
            apiRes=null;
        }

        return apiRes;
    }

    public ApiResponse getCourseList(Map<String, Object> prmQry, int ImageWidth, int ImageHeight)
        throws Exception {
        ActionRequest req = new ActionRequest("cos.course.list");
        req.addParam("qry", prmQry);

        ApiResponse apiRes = execute(req);
        // A failed action comes back unchanged rather than as null.
        if(!apiRes.actSucc()){
           return apiRes;
        }
        ActionResponse res = req.response();
        ActionResult rsCourses = res.getResult("courses");
        List<HashMap<String, Object>> listCourses = rsCourses.getList();
        // Each course map is changed in place, gaining imgPath built from its courseId before the
        // list is stored; a record without courseId throws NullPointerException.
        for (int i = 0; i < listCourses.size(); i++) {
            HashMap<String, Object> oCourse = listCourses.get(i);
            String courseId = oCourse.get("courseId").toString();
            String imgPath = CreatCourseImageUrl(courseId, ImageWidth, ImageHeight);
            oCourse.put("imgPath", imgPath);
        }
        apiRes.setResult("courses", listCourses);
        apiRes.setResult("listAttr", res.getResult("listAttr").getMap(0));

        return apiRes;
    }

    public ApiResponse getjobPositionList(Map<String, Object> prmQry, int ImageWidth, int ImageHeight)
            throws Exception {
        // Uses a "ys." action and the job image helper; listAttr is not copied, so callers get no
        // paging data.
        ActionRequest req = new ActionRequest("ys.jobPosition.list");
        req.addParam("qry", prmQry);

        ApiResponse apiRes = execute(req);
        if(!apiRes.actSucc()){
            return apiRes;
        }

        ActionResponse res = req.response();
        ActionResult rsjobs = res.getResult("jobs");
        List<HashMap<String, Object>> listjobs = rsjobs.getList();
        for (int i = 0; i < listjobs.size(); i++) {
            HashMap<String, Object> ojobs = listjobs.get(i);
            String jobPosId = ojobs.get("jobPosId").toString();
            String imgPath = CreatjobPositionImageUrl(jobPosId, ImageWidth, ImageHeight);
            ojobs.put("imgPath", imgPath);
        }
        apiRes.setResult("jobs", listjobs);

        return apiRes;
    }

    /*
    * 求职图片地址函数
    * */
    public static String CreatjobPositionImageUrl(String jobPosId, int ImageWidth, int ImageHeight){
        // Same 100x80 fallback rule as the course image helper.
        int width=100, height=80;
        if (ImageWidth!=0 && ImageHeight!=0){
            width=ImageWidth; height=ImageHeight;
        }
        // The id must still parse as an int, otherwise NumberFormatException is thrown.
        int i = Integer.parseInt(jobPosId) % 1024;
        // Files sit in a folder named by the id itself: id "77" at 200x150 gives 77/77_200_150.jpg
        // under tcfiles.
        String picurl = "http://vimg.videosite.example/tcfiles/"+jobPosId+"/"+jobPosId+"_"+width+"_"+height+".jpg";
        return picurl;
    }
    // 获取滚动栏课程信息，传入课程ID即可
    public ApiResponse getCourse(Map<String, Object> prmQry, int ImageWidth, int ImageHeight)
            throws Exception {
        ActionRequest req = new ActionRequest("cos.course.get");
        // Sends the map under "course" rather than "qry", then fills imgPath per returned course
        // as getCourseList does.
        req.addParam("course", prmQry);
        ApiResponse apiRes = execute(req);
        if(apiRes.actSucc()) {

            ActionResponse res = req.response();

            HashMap<String, Object> oConfig = new HashMap<String, Object>();
            ActionResult rsCourses = res.getResult("courses");
            List<HashMap<String, Object>> listCats = rsCourses.getList();

            for (int i = 0; i < listCats.size(); i++) {
                oConfig = listCats.get(i);
                String courseId = oConfig.get("courseId").toString();
                String imgPath = CreatCourseImageUrl(courseId, ImageWidth, ImageHeight);
                oConfig.put("imgPath", imgPath);
            }
            apiRes.setResult("courses", listCats);

        }
            return apiRes;
    }
    public ApiResponse getVideoAccess(Map<String, Object> params, String token)
            throws Exception   {
        String method = "GetVideoAccess";
        // Calls the named remote method with the token and parses the reply with JsonUtil.toMap
        // whatever the call's outcome, storing it under "VideoAccess".
        ApiResponse apiRes = post("http://api.videosite.example/YSOrder.asmx", method, params, token);
        Map<String, Object> mapResult = JsonUtil.toMap(apiRes.responseText());
        apiRes.setResult("VideoAccess", mapResult);
        return apiRes;
    }
    public ApiResponse sendLogs(Map<String, Object> params, String key)
        throws Exception   {
        String method = "AddUserBackLog";
        // Same shape as getVideoAccess, but the key is passed as the credential and the parsed
        // reply goes under "TucaoAccess".
        ApiResponse apiRes = post("http://api.videosite.example/YSLog.asmx", method, params, key);
        Map<String, Object> mapResult = JsonUtil.toMap(apiRes.responseText());
        apiRes.setResult("TucaoAccess", mapResult);
        return apiRes;
    }
    /**
     * 添加用户喜欢列表
     *
     * @param prmQry 查询参数
     * @param token 认证标识
     * @return ApiResponse
     * @throws Exception
     */

    public ApiResponse addmemberFav(Map<String, Object> prmQry, String token) throws Exception
    {
        ActionRequest req = new ActionRequest("cos.memberFav.add");
        req.addParam("userFav", prmQry);
        // On success the "userFavs" rows are exposed under the key "favs".
        ApiResponse apiRes = execute(req, token);
        if (apiRes.actSucc()) {
            ActionResponse res = req.response();

            HashMap<String, Object> oFavs = new HashMap<String, Object>();
            ActionResult rsFavs = res.getResult("userFavs");
            List<HashMap<String, Object>> listFavs = rsFavs.getList();
            apiRes.setResult("favs", listFavs);
        }

        return apiRes;
    }
    public ApiResponse GetPackagesVideoAccess(Map<String, Object> params, String token)
        throws Exception    {
        String method = "GetPackagesVideoAccess";
        ApiResponse apiRes = post("http://api.videosite.example/YSOrder.asmx", method, params, token);
        // Parses the reply with JsonUtil.getMap rather than toMap, as GetSaleVideoAccess does too.
        Map<String, Object> mapResult = JsonUtil.getMap(apiRes.responseText());
        apiRes.setResult("PackagesVideoAccess", mapResult);

        return apiRes;
    }
    public ApiResponse GetSaleVideoAccess(Map<String, Object> params, String token)
            throws Exception    {
        String method = "GetSaleVideoAccess";
        ApiResponse apiRes = post("http://api.videosite.example/YSOrder.asmx", method, params, token);
        Map<String, Object> mapResult = JsonUtil.getMap(apiRes.responseText());
        apiRes.setResult("SaleVideoAccess", mapResult);

        return apiRes;
    }
    public ApiResponse ChangePwd(Map<String, Object> params, String token)
            throws Exception {
        String method = "ChangePwd";
        // This call goes over https and stores the parsed reply under "Changpw".
        ApiResponse apiRes = post("https://api.videosite.example/YingShengSSO.asmx", method, params, token);
        Map<String, Object> mapResult = JsonUtil.toMap(apiRes.responseText());
        apiRes.setResult("Changpw",mapResult);
        return apiRes;
    }
    public ApiResponse CheckLogin(Map<String, Object> params, String token)
            throws Exception {
        String method = "CheckLogin";
        ApiResponse apiRes = post("http://api.videosite.example/YingShengSSO.asmx", method, params, token);
        // The reply is kept as the raw response text under "Checklogin", not parsed.
        String mapResult=apiRes.responseText();
        apiRes.setResult("Checklogin",mapResult);
        return apiRes;
    }
    /**
     * 删除用户的喜欢列表
     *
     * @param prmQry 查询参数
     * @param token 认证标识
     * @return ApiResponse
     * @throws Exception
     */

    public ApiResponse deleteMemberFav(Map<String, Object> prmQry, String token) throws Exception
    {
        ActionRequest req = new ActionRequest("cos.memberFav.delete");
        req.addParam("userFav", prmQry);
        // Runs with the token and on success exposes the "result" rows under the same key.
        ApiResponse apiRes = execute(req, token);
        if (apiRes.actSucc()) {
            ActionResponse res = req.response();

            HashMap<String, Object> oFavs = new HashMap<String, Object>();
            ActionResult rsResult = res.getResult("result");
            List<HashMap<String, Object>> listResult = rsResult.getList();
            apiRes.setResult("result", listResult);
        }

        return apiRes;
    }
}
