/*
 * Sends device requests to several HTTPS services and returns decrypted replies. Each request
 * method serializes a caller-built JSONObject and AES-encrypts it to Base64 with AESUtils. It then
 * posts the result as plain text through OkHttpUtils. MyCallback decrypts each reply and passes
 * the plain string to the caller's StringCallback, or sends failures to its onError. Several
 * methods first add the screen's identity fields from Profile to the caller's object. The static
 * lastErrorCode is shared by all requests: each call resets it before sending, and callbacks
 * overwrite it on failure.
 */
package com.zaldelia.sp.data.remote;

import com.zaldelia.sp.common.ScreenInfo;
import com.zaldelia.sp.data.Profile;
import com.zaldelia.sp.utils.AESUtils;
import com.zaldelia.sp.utils.LogUtils;
import com.alibaba.fastjson.JSONObject;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Response;

public class ApiRequest {
    /**
     * Created lazily by inst(); every request method is an instance method, so callers reach them
     * through inst().
     */
    private static ApiRequest instance;
    private static Map<String, String> headers = new HashMap<>();

    /**
     * Holds one value for all requests together. A request that starts after another has failed
     * resets it to CODE_0, so it records the latest start or failure, not the result of a
     * particular call.
     */
    private static int lastErrorCode = 0;
    /**
     * Within this class only CODE_0, CODE_404 and CODE_900 are ever written to lastErrorCode.
     */
    public static int CODE_0 = 0;
    public static int CODE_404 = 404;
    public static int CODE_201 = 201;
    public static int CODE_200 = 200;
    public static int CODE_503 = 503;
    public static int CODE_900 = 900;   // response decrypt/handling error
    public static int CODE_901  = 901;

    /**
     * Endpoint URLs below are built by plain concatenation, so these prefixes carry no trailing
     * slash and every path starts with one.
     */
    public static final String API_PREFIX = "https://api.signage.example";
    public static final String APPLOG_PERFIX = "https://applog.signage.example";

    public  static final String KXBT_PERFIX = "https://bt.signage.example";

    public  static final String WX_PREFIX = "https://wx.signage.example";

    public  static final String POLL_PREFIX = "https://poll.signage.example";

    /**
     * Screen and update endpoints live on the API host; report, QR-code, poll and prize endpoints
     * use the other prefixes.
     */
    private static final String CHECK_SCREEN_URL = API_PREFIX+"/app/v1/screen/CheckScreen";
    private static final String CONFIRM_CLEAN_URL = API_PREFIX+"/app/v1/screen/ConfirmClean";
    private static final String CONFIRM_PUSH_MSG_URL = API_PREFIX+"/app/v1/screen/ConfirmPushMsg";
    private static final String GET_PLAN_LIST_URL = API_PREFIX+"/app/v1/screen/PlanList";
    private static final String GET_RESOURCE_URL = API_PREFIX+"/app/v1/screen/GetResourceByUrl";
    private static final String GET_SCREEN_DETAIL_URL = API_PREFIX+"/app/v1/screen/GetScreenDetail";
    private static final String GET_SCREEN_STATE_URL = API_PREFIX+"/app/v1/screen/GetScreenState";
    private static final String GET_SYNC_PLAY_TIME_URL = API_PREFIX+"/app/v1/screen/GetSyncPlayTime";
    private static final String OFFLINE_URL = API_PREFIX+"/app/v1/screen/Offline";
    private static final String PUSH_INIT_URL = API_PREFIX+"/app/v1/screen/PushInit";
    private static final String SYSTEM_TIME_URL = API_PREFIX+"/app/v1/screen/SystemTime";
    

    private static final String CHECK_UPDATE_URL = API_PREFIX+"/app/v1/update/CheckUpdate";
    private static final String CONFIRM_DOWNLOAD_URL = API_PREFIX+"/app/v1/update/ConfirmDownload";


    private static final String GET_REPORT_CONFIG_URL = APPLOG_PERFIX+"/report/v2/GetReportConfig";
    private static final String SEND_PLAY_RECORD_URL = APPLOG_PERFIX+"/report/v2/SendPlayRecord";

    private static final String GET_OA_QR_CODE_URL = WX_PREFIX+"/wx/v1/app/screen/GetOAQrCode";

    /**
     * pollCheck appends a "?d=" device query to this URL; the other endpoints are posted to
     * exactly as written.
     */
    private static final String POLL_CHECK_URL = POLL_PREFIX+"/poll/v2/PollCheck2";


    private static final String GET_PRIZE_RESULT_BY_ID_URL = KXBT_PERFIX+"/kxbt/v1/api/GetPrizeResultById";
    private static final String GET_KXBT_QRCODE_URL = KXBT_PERFIX+"/kxbt/v1/api/GetKxbtQrCode";

    /**
     * Overwrites any "user_id", "device_id", "id", "screen_id" or "shop_id" the caller already
     * set, and writes the same screen id under both "id" and "screen_id". With no screen info it
     * only logs, and the caller still sends the request without these fields.
     */
    private void addCommonData(JSONObject jsonObject) {
        ScreenInfo screenInfo =  Profile.getScreenInfo();
        if (screenInfo != null) {
            jsonObject.put("user_id",screenInfo.userId);
            jsonObject.put("device_id",screenInfo.deviceId);
            jsonObject.put("id",screenInfo.id);
            jsonObject.put("screen_id",screenInfo.id);
            jsonObject.put("shop_id",screenInfo.shopId);
        }else {
            LogUtils.e("addCommonData screen info is null");
        }
    }


    /**
     * Double-checked creation under the class lock. The 15000 ms (15 second) timeout on the shared
     * OkHttpUtils instance is set once, when the first ApiRequest is built, not on later calls.
     */
    public static ApiRequest inst() {
        if (instance == null) {
            synchronized (ApiRequest.class) {
                if (instance == null) {
                    instance = new ApiRequest();
                    OkHttpUtils.getInstance().timeout(15000L);
                }
            }
        }
        return instance;
    }


    /**
     * Wraps the caller's callback so every reply is decrypted and every failure updates
     * lastErrorCode. The url is kept only for log lines. A null caller callback is allowed: the
     * request still runs and the code is still recorded.
     */
    static class MyCallback extends StringCallback {
        StringCallback outCallback;
        String url;
        MyCallback(StringCallback callback,String url) {
            outCallback = callback;
            this.url = url;
        }

        @Override
        public void onError(Call call, Response response, Exception e, int id) {
            // Every onError, whatever its cause (network failure or a status the library rejects),
            // is recorded as CODE_404 rather than the real status.
            LogUtils.e("onError:"+ url);
            lastErrorCode = CODE_404;
            if (outCallback != null) {
                outCallback.onError(call,response,e,id);
            }
        }

        @Override
        public void onResponse(String response, int id) {
            // This try also wraps outCallback.onResponse, so an exception thrown by the caller's
            // own handler is caught here as well and recorded as CODE_900. In that case
            // outCallback.onError is not called, and the caller gets no second callback. A reply
            // that does not decrypt goes to outCallback.onError.
            String str = null;
            try{
                LogUtils.e("onResponse:"+ url);

                // The body is expected to be Base64 of AES ciphertext. If decryption throws, str
                // stays null, and the catch below uses that to tell a decrypt failure from a
                // failure inside the caller's handler.
                str = AESUtils.decryptBase642String(response);
                LogUtils.e(str);

                if (outCallback != null) {
                    outCallback.onResponse(str,id);
                }

            }catch (Exception e) {
                e.printStackTrace();
                LogUtils.e(e.getLocalizedMessage());
                lastErrorCode = CODE_900;
                if (outCallback != null && str == null) {
                    // Call and Response are passed as null here, so a caller's onError must not
                    // assume they are present.
                    outCallback.onError(null, null, e, id);
                }
            }

        }
    }
   /**
    * Unlike most request methods, this does not call addCommonData, so the caller must put any
    * identity fields in the object itself. The remaining methods follow the same steps: log the
    * URL, reset lastErrorCode, encrypt the JSON text, then post asynchronously.
    */
   public void checkScreen(JSONObject jsonObject, StringCallback callback) {
        LogUtils.i(CHECK_SCREEN_URL);
        lastErrorCode = CODE_0;
        OkHttpUtils.postString().url(CHECK_SCREEN_URL).content(AESUtils.encryptString2Base64(jsonObject.toJSONString()))
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .build()
                .execute(new MyCallback(callback,CHECK_SCREEN_URL));
    }



    /**
     * addCommonData runs before toJSONString, so the added fields are part of the encrypted body.
     * They also remain in the caller's JSONObject after the call returns.
     */
    public void checkUpdate(JSONObject jsonObject, StringCallback callback) {
        LogUtils.i(CHECK_UPDATE_URL);
        addCommonData(jsonObject);
        lastErrorCode = CODE_0;
        // The body is Base64 text rather than JSON, which is why the media type is text/plain
        // instead of application/json.
        OkHttpUtils.postString().url(CHECK_UPDATE_URL).content(AESUtils.encryptString2Base64(jsonObject.toJSONString()))
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .build()
                .execute(new MyCallback(callback,CHECK_UPDATE_URL));
    }

    public void confirmClean(JSONObject jsonObject, StringCallback callback) {
        LogUtils.i(CONFIRM_CLEAN_URL);
        addCommonData(jsonObject);
        lastErrorCode = CODE_0;
        OkHttpUtils.postString().url(CONFIRM_CLEAN_URL).content(AESUtils.encryptString2Base64(jsonObject.toJSONString()))
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .build()
                .execute(new MyCallback(callback,CONFIRM_CLEAN_URL));
    }

    public void confirmDownload(JSONObject jsonObject, StringCallback callback) {
        LogUtils.i(CONFIRM_DOWNLOAD_URL);
        addCommonData(jsonObject);
        lastErrorCode = CODE_0;
        OkHttpUtils.postString().url(CONFIRM_DOWNLOAD_URL).content(AESUtils.encryptString2Base64(jsonObject.toJSONString()))
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .build()
                .execute(new MyCallback(callback,CONFIRM_DOWNLOAD_URL));
    }

    public void confirmPushMsg(JSONObject jsonObject, StringCallback callback) {
        LogUtils.i(CONFIRM_PUSH_MSG_URL);
        addCommonData(jsonObject);
        lastErrorCode = CODE_0;
        OkHttpUtils.postString().url(CONFIRM_PUSH_MSG_URL).content(AESUtils.encryptString2Base64(jsonObject.toJSONString()))
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .build()
                .execute(new MyCallback(callback,CONFIRM_PUSH_MSG_URL));
    }

    /**
     * Goes to the WX host and sends only what the caller put in the object; no screen fields are
     * added.
     */
    public void getOAQrCode(JSONObject jsonObject, StringCallback callback) {
        LogUtils.i(GET_OA_QR_CODE_URL);
        lastErrorCode = CODE_0;
        OkHttpUtils.postString().url(GET_OA_QR_CODE_URL).content(AESUtils.encryptString2Base64(jsonObject.toJSONString()))
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .build()
                .execute(new MyCallback(callback,GET_OA_QR_CODE_URL));
    }

    /**
     * Sends the caller's object unchanged; any screen identity must already be in it.
     */
    public void getPlanList(JSONObject jsonObject, StringCallback callback) {
        LogUtils.i(GET_PLAN_LIST_URL);
        lastErrorCode = CODE_0;
        OkHttpUtils.postString().url(GET_PLAN_LIST_URL).content(AESUtils.encryptString2Base64(jsonObject.toJSONString()))
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .build()
                .execute(new MyCallback(callback,GET_PLAN_LIST_URL));
    }

    public void getPrizeResultById(JSONObject jsonObject, StringCallback callback) {
        LogUtils.i(GET_PRIZE_RESULT_BY_ID_URL);
        lastErrorCode = CODE_0;
        OkHttpUtils.postString().url(GET_PRIZE_RESULT_BY_ID_URL).content(AESUtils.encryptString2Base64(jsonObject.toJSONString()))
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .build()
                .execute(new MyCallback(callback,GET_PRIZE_RESULT_BY_ID_URL));
    }

    /**
     * Targets the KXBT host and, unlike getPrizeResultById on the same host, merges the screen
     * identity fields first.
     */
    public void getKxbtQrcodeUrl(JSONObject jsonObject, StringCallback callback) {
        LogUtils.i(GET_KXBT_QRCODE_URL);
        addCommonData(jsonObject);
        lastErrorCode = CODE_0;
        OkHttpUtils.postString().url(GET_KXBT_QRCODE_URL).content(AESUtils.encryptString2Base64(jsonObject.toJSONString()))
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .build()
                .execute(new MyCallback(callback,GET_KXBT_QRCODE_URL));
    }

    public void getReportConfig(JSONObject jsonObject, StringCallback callback) {
        LogUtils.i(GET_REPORT_CONFIG_URL);
        addCommonData(jsonObject);
        lastErrorCode = CODE_0;
        OkHttpUtils.postString().url(GET_REPORT_CONFIG_URL).content(AESUtils.encryptString2Base64(jsonObject.toJSONString()))
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .build()
                .execute(new MyCallback(callback,GET_REPORT_CONFIG_URL));
    }

    public void getResourceByUrl(JSONObject jsonObject, StringCallback callback) {
        LogUtils.i(GET_RESOURCE_URL);
        addCommonData(jsonObject);
        lastErrorCode = CODE_0;
        OkHttpUtils.postString().url(GET_RESOURCE_URL).content(AESUtils.encryptString2Base64(jsonObject.toJSONString()))
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .build()
                .execute(new MyCallback(callback,GET_RESOURCE_URL));
    }

    /**
     * Sends the caller's object as given, without addCommonData.
     */
    public void getScreenDetail(JSONObject jsonObject, StringCallback callback) {
        LogUtils.i(GET_SCREEN_DETAIL_URL);
        lastErrorCode = CODE_0;
        OkHttpUtils.postString().url(GET_SCREEN_DETAIL_URL).content(AESUtils.encryptString2Base64(jsonObject.toJSONString()))
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .build()
                .execute(new MyCallback(callback,GET_SCREEN_DETAIL_URL));
    }

    public void getScreenState(JSONObject jsonObject, StringCallback callback) {
        LogUtils.i(GET_SCREEN_STATE_URL);
        addCommonData(jsonObject);
        lastErrorCode = CODE_0;
        OkHttpUtils.postString().url(GET_SCREEN_STATE_URL).content(AESUtils.encryptString2Base64(jsonObject.toJSONString()))
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .build()
                .execute(new MyCallback(callback,GET_SCREEN_STATE_URL));
    }

    /**
     * No screen fields are added; the server sees only what the caller put in the object.
     */
    public void getSyncPlayTme(JSONObject jsonObject, StringCallback callback) {
        LogUtils.i(GET_SYNC_PLAY_TIME_URL);
        lastErrorCode = CODE_0;
        OkHttpUtils.postString().url(GET_SYNC_PLAY_TIME_URL).content(AESUtils.encryptString2Base64(jsonObject.toJSONString()))
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .build()
                .execute(new MyCallback(callback,GET_SYNC_PLAY_TIME_URL));
    }

    public void offline(JSONObject jsonObject, StringCallback callback) {
        LogUtils.i(OFFLINE_URL);
        addCommonData(jsonObject);
        lastErrorCode = CODE_0;
        OkHttpUtils.postString().url(OFFLINE_URL).content(AESUtils.encryptString2Base64(jsonObject.toJSONString()))
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .build()
                .execute(new MyCallback(callback,OFFLINE_URL));
    }

    /**
     * Sends the device id in the query string instead of merging screen fields into the body. For
     * a deviceId of "abc" the target is POLL_CHECK_URL + "?d=abc". With no screen info the bare
     * URL is used. MyCallback gets the bare URL, so log lines omit the query.
     */
    public void pollCheck(JSONObject jsonObject, StringCallback callback) {
        LogUtils.i(POLL_CHECK_URL);
        lastErrorCode = CODE_0;
        ScreenInfo screenInfo =  Profile.getScreenInfo();
        String deviceInfo = "";
        if (screenInfo != null) {
            deviceInfo = "?d="+screenInfo.deviceId;
        }
        OkHttpUtils.postString().url(POLL_CHECK_URL+deviceInfo).content(AESUtils.encryptString2Base64(jsonObject.toJSONString()))
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .build()
                .execute(new MyCallback(callback,POLL_CHECK_URL));
    }

    public void pushInit(JSONObject jsonObject, StringCallback callback) {
        LogUtils.i(PUSH_INIT_URL);
        addCommonData(jsonObject);
        lastErrorCode = CODE_0;
        OkHttpUtils.postString().url(PUSH_INIT_URL).content(AESUtils.encryptString2Base64(jsonObject.toJSONString()))
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .build()
                .execute(new MyCallback(callback,PUSH_INIT_URL));
    }

    /**
     * Goes to the log host; the screen fields are merged so each play record carries the screen's
     * identity.
     */
    public void sendPlayRecord(JSONObject jsonObject, StringCallback callback) {
        LogUtils.i(SEND_PLAY_RECORD_URL);
        addCommonData(jsonObject);
        lastErrorCode = CODE_0;
        OkHttpUtils.postString().url(SEND_PLAY_RECORD_URL).content(AESUtils.encryptString2Base64(jsonObject.toJSONString()))
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .build()
                .execute(new MyCallback(callback,SEND_PLAY_RECORD_URL));
    }

    /**
     * Like the other screen endpoints, the merged identity fields travel in the encrypted body
     * even when the caller's object is empty.
     */
    public void systemTime(JSONObject jsonObject, StringCallback callback) {
        LogUtils.i(SYSTEM_TIME_URL);
        addCommonData(jsonObject);
        lastErrorCode = CODE_0;
        OkHttpUtils.postString().url(SYSTEM_TIME_URL).content(AESUtils.encryptString2Base64(jsonObject.toJSONString()))
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .build()
                .execute(new MyCallback(callback,SYSTEM_TIME_URL));
    }


    /**
     * Callers read this after a callback. It can already reflect a newer request that started or
     * failed in the meantime.
     */
    public static int getLastErrorCode() {
        return lastErrorCode;
    }

    /**
     * A value set here lasts only until the next request method resets it to CODE_0 or a callback
     * overwrites it.
     */
    public static void setLastErrorCode(int errorCode) {
        lastErrorCode = errorCode;
    }


    /**
     * Always returns false. None of the endpoint constants depend on it, so changing it alone
     * would not switch hosts.
     */
    public static boolean isDev() {
        return false;
    }

    /**
     * Always returns "prod"; like isDev, it does not affect which prefixes the URLs use.
     */
    public static String getEnv() {
        return "prod";
    }
}
