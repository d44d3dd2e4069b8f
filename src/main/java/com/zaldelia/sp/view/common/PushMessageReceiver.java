/*
 * Receives messages from the cloud push channel and drops any content that MainApplication reports
 * as already seen. Each new message is confirmed to the server through ApiRequest. If the top
 * activity on ActivityStack is a ScreenPowerActivity that is not stopped, the message's "body"
 * field is handed to it. Otherwise MainActivity is started in a new task. The notification
 * callbacks only log. The seen-content record in MainApplication is shared with the IM-based
 * PushService, so a message that arrives on both channels is dispatched once.
 */
package com.zaldelia.sp.view.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zaldelia.sp.MainApplication;
import com.zaldelia.sp.base.ActivityStack;
import com.zaldelia.sp.base.ScreenPowerActivity;
import com.zaldelia.sp.data.remote.ApiRequest;
import com.zaldelia.sp.view.home.MainActivity;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.notification.CPushMessage;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

public class PushMessageReceiver extends MessageReceiver {
    // 消息接收部分的LOG_TAG
    private static final String PUSH_TAG = "PushMessageReceiver";

    /**
     * The parsed content is sent back as a receipt. Both callbacks are empty, so the result of the
     * request is ignored and a failure is not retried.
     */
    private void confirmPushMsg(JSONObject content) {
        ApiRequest.inst().confirmPushMsg(content, new StringCallback() {
            @Override
            public void onError(Call call, Response response, Exception e, int id) {
            }

            @Override
            public void onResponse(String result, int id) {
            }
        });
    }

    /**
     * When status is true, an active screen activity will take the message, so only the
     * confirmation is sent. When it is false, MainActivity is also launched from the application
     * context, which needs FLAG_ACTIVITY_NEW_TASK because that context is not an Activity. If the
     * content fails to parse, the exception is caught before the launch, so nothing is started.
     */
    private void handlePushMessage(CPushMessage message, boolean status) {
        try {
            confirmPushMsg(JSON.parseObject(message.getContent()));
            if (!status) {
                Context appContext = MainApplication.getInstance().getApplicationContext();
                Intent intent = new Intent(appContext, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(intent);
            }
        } catch (Exception e) {
            Log.e(PUSH_TAG, "handlePushMessage Exception");
        }
    }

    // 收到推送消息回调
    @Override
    public void onMessage(Context context, CPushMessage cPushMessage) {
        // Duplicate content, as judged by isSamePid against the info stored by earlier
        // setPushPidInfo calls, is logged and ignored.
        if (MainApplication.getInstance().isSamePid(cPushMessage.getContent()) == true) {
            Log.i(PUSH_TAG, "收到一条推送消息 ： " + cPushMessage.getTitle() + ", content:" + cPushMessage.getContent() + "，已经被处理过了");
            return;
        }
        // The content is recorded before dispatch, so a second delivery of the same content is
        // caught by the check above even if the handling below fails.
        MainApplication.getInstance().setPushPidInfo(cPushMessage.getContent());

        Log.i(PUSH_TAG, "收到一条推送消息 ： " + cPushMessage.getTitle() + ", content:" + cPushMessage.getContent());

        Activity topActivity = ActivityStack.getInstance().getTopActivity();
        if (topActivity != null) {
            // Any case other than a running ScreenPowerActivity falls back to confirming the
            // message and opening MainActivity.
            if (topActivity instanceof ScreenPowerActivity) {
                ScreenPowerActivity activity = (ScreenPowerActivity) topActivity;
                if (activity.isStopped() != true) {
                    // The confirmation is sent before the content is replaced by "body", so the
                    // server gets the whole JSON object.
                    handlePushMessage(cPushMessage,true);

                    // The activity receives only the "body" field as content. If "body" is
                    // missing, the content becomes null; content that is no JSON object is dropped.
                    if (!JSON.isValidObject(cPushMessage.getContent())) {
                        Log.e(PUSH_TAG, "content is not a JSON object");
                        return;
                    }
                    JSONObject json = JSON.parseObject(cPushMessage.getContent());
                    // setContent changes the message in place, so from here on getContent returns
                    // only the body text.
                    cPushMessage.setContent(json.getString("body"));
                    activity.handlePushMessage(cPushMessage);
                } else {
                    handlePushMessage(cPushMessage,false);
                    Log.e(PUSH_TAG, "activity is isStopped");
                }
            } else {
                handlePushMessage(cPushMessage,false);
                Log.e(PUSH_TAG, "activity is not instanceof BaseActivity");
            }
        } else {
            handlePushMessage(cPushMessage,false);
            Log.e(PUSH_TAG, "activity is null");
        }
    }

    /**
     * 通知接收回调
     */
    @Override
    public void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {
        // Extra parameters are logged one entry per line; a null map is only noted.
        if (extraMap != null) {
            for (Map.Entry<String, String> entry : extraMap.entrySet()) {
                Log.i(PUSH_TAG, "@Get diy param : Key=" + entry.getKey() + " , Value=" + entry.getValue());
            }
        } else {
            Log.i(PUSH_TAG, "@收到通知 && 自定义消息为空");
        }
        Log.i(PUSH_TAG, "收到一条推送通知 ： " + title + ", summary:" + summary);
    }

    /**
     * 通知被点击且无跳转动作时的回调
     */
    @Override
    protected void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap) {
        Log.i(PUSH_TAG, "onNotificationClickedWithNoAction \uFF1A" + "  : " + title + " : " + summary + " : " + extraMap);
    }

    /**
     * 通知打开回调
     */
    @Override
    public void onNotificationOpened(Context context, String title, String summary, String extraMap) {
        // Open and click callbacks only log; no navigation is done here.
        Log.i(PUSH_TAG, "onNotificationOpened \uFF1A" + "  : " + title + " : " + summary + " : " + extraMap);
    }


    /**
     * 应用内消息接收回调
     */
    @Override
    protected void onNotificationReceivedInApp(Context context, String title, String summary, Map<String, String> extraMap, int openType, String openActivity, String openUrl) {
        Log.i(PUSH_TAG, "onNotificationReceivedInApp \uFF1A" + "  : " + title + " : " + summary + "  " + extraMap + " : " + openType + " : " + openActivity + " : " + openUrl);
    }

    /**
     * 通知删除回调
     */
    @Override
    public void onNotificationRemoved(Context context, String messageId) {
        Log.i(PUSH_TAG, "onNotificationRemoved \uFF1A " + messageId);
    }
}
