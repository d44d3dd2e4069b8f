/*
 * Keeps a long-running IM connection that delivers push messages alongside the cloud channel.
 * onCreate starts a timer that runs at once and then every 30 s. While no successful connection is
 * recorded, each tick stops any old client and runs initPush on a new thread. The message listener
 * set up in initPush updates startSucceed from the execution status. It turns each received body
 * that has a title and a content into a CPushMessage and passes it through onMessage, which
 * applies the same duplicate check and dispatch as the cloud receiver. onDestroy cancels the timer
 * and stops the client.
 */
package com.zaldelia.sp.view.common;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zaldelia.sp.MainApplication;
import com.zaldelia.sp.base.ActivityStack;
import com.zaldelia.sp.base.ScreenPowerActivity;
import com.zaldelia.sp.common.ScreenInfo;
import com.zaldelia.sp.data.Profile;
import com.zaldelia.sp.data.remote.ApiRequest;
import com.zaldelia.sp.utils.LogUtils;
import com.zaldelia.sp.view.home.MainActivity;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.push.notification.CPushMessage;
import com.zaltador.im.client.IMClient;
import com.zaltador.im.client.listener.MessageListener;
import com.zaltador.im.client.stream.Message;
import com.zaltador.im.client.type.ExecStatus;
import com.zaltador.im.client.type.MessageStatus;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Response;

public class PushService extends Service implements Handler.Callback{

    private IMClient imClient;
    private Timer timer;
    /**
     * Shared by the timer task, which reads it, and by initPush and the IM listener, which write
     * it. While it is false, each timer tick rebuilds the client.
     */
    private Boolean startSucceed = false;

    // 消息接收部分的LOG_TAG
    private static final String PUSH_TAG = "PushService";

    /**
     * Sends the same receipt as the cloud receiver. The empty callbacks mean the result of the
     * request is ignored.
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
     * Same as in PushMessageReceiver.
     */
    private void handlePushMessage(CPushMessage message, boolean status) {
        // If the content fails to parse, the exception is caught before the launch, so
        // MainActivity is not started.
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

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it only runs when started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // 每 30 秒检查一次连接，未连接成功时重新初始化推送
        if (timer == null) {
            timer = new Timer();
            // The task runs on the Timer's own thread, starting with no delay (the 0 below), so
            // the first connection attempt happens right after creation.
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    if (!startSucceed) {
                        if (imClient != null) {
                            // The previous client is stopped and cleared before a new one is
                            // built.
                            imClient.stop();
                            imClient = null;
                        }

                        // initPush runs on a fresh thread instead of the Timer's single worker
                        // thread.
                        new Thread(() -> initPush()).start();
                    }
                }
            };
            timer.schedule(task, 0, 30000);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.e("PushService:onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then starts a new timer.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        LogUtils.e("PushService:onDestroy");
        // The reconnect timer is cancelled and the IM connection closed.
        if (timer != null) {
            timer.cancel();
            timer = null;
            startSucceed = false;
        }
        if (imClient != null) {
            imClient.stop();
            imClient = null;
        }

        super.onDestroy();
    }

    // 收到推送消息
    public void onMessage(CPushMessage cPushMessage) {
        // Messages from both channels share MainApplication's seen-content record, so a message
        // delivered by both is handled once.
        if (MainApplication.getInstance().isSamePid(cPushMessage.getContent()) == true) {
            Log.i(PUSH_TAG, "收到一条推送消息 ： " + cPushMessage.getTitle() + ", content:" + cPushMessage.getContent() + "，已经被处理过了");
            return;
        }

        MainApplication.getInstance().setPushPidInfo(cPushMessage.getContent());

        Log.i(PUSH_TAG, "收到一条推送消息 ： " + cPushMessage.getTitle() + ", content:" + cPushMessage.getContent());

        Activity topActivity = ActivityStack.getInstance().getTopActivity();
        if (topActivity != null) {
            if (topActivity instanceof ScreenPowerActivity) {
                ScreenPowerActivity activity = (ScreenPowerActivity) topActivity;
                if (activity.isStopped() != true) {
                    handlePushMessage(cPushMessage, true);

                    // Content built in onReceiveMessage is a serialised JSON object, so it parses
                    // to an object here. If "body" is missing, getString returns null.
                    JSONObject json = JSON.parseObject(cPushMessage.getContent());
                    cPushMessage.setContent(json.getString("body"));
                    // Handed on on the main thread (this runs on the IM reader's), after the
                    // activity's onCreate, as the cloud channel's receiver does.
                    activity.runOnUiThread(() -> activity.handlePushMessage(cPushMessage));
                } else {
                    handlePushMessage(cPushMessage, false);
                    Log.e(PUSH_TAG, "activity is isStopped");
                }
            } else {
                handlePushMessage(cPushMessage, false);
                Log.e(PUSH_TAG, "activity is not instanceof BaseActivity");
            }
        } else {
            handlePushMessage(cPushMessage, false);
            Log.e(PUSH_TAG, "activity is null");
        }
    }

    @Override
    public boolean handleMessage(@NonNull android.os.Message message) {
        return false;
    }

    private void initPush() {
        // The flag is reset before the new client exists, so only a later success status from the
        // listener sets it to true again.
        startSucceed = false;

        imClient = new IMClient("push.server.example", 4640);

        try {
            ScreenInfo screenInfo = Profile.getScreenInfo();
            // Without screen info that has a nonzero id and a non-empty deviceId, the new client
            // is never started. startSucceed stays false, so the next tick tries again.
            if (screenInfo != null
                    && screenInfo.id != 0
                    && screenInfo.deviceId != null
                    && screenInfo.deviceId.length() != 0) {

                // The deviceId is passed as both arguments of setUser.
                imClient.setUser(screenInfo.deviceId, screenInfo.deviceId);
                imClient.setMessageListener(new MessageListener() {
                    @Override
                    public void onExecStatus(ExecStatus execStatus) {
                        // The success check runs before the negative-status check, so a status
                        // named CONN_SUCCESS whose status value is -1 still ends with startSucceed
                        // false.
                        if (execStatus.name().equals("CONN_SUCCESS")) {
                            startSucceed = true;
                        }
                        if (execStatus.status < 0) {
                            startSucceed = false;
                        }

                    }

                    @Override
                    public void onMessageStatus(String s, MessageStatus messageStatus) {
                    }

                    @Override
                    public void onReceiveMessage(Message message) {
                        try {
                            LogUtils.d(PUSH_TAG, message.getHead("FR") + ":" + new String(message.getBody(),
                                    "UTF-8") + "\r\n");
                            JSONObject json = JSON.parseObject(new String(message.getBody(), "UTF-8"));
                            // The body needs both "title" and "content" keys. Content must be a
                            // JSON object, which getJSONObject reads and toJSONString serialises
                            // again as the message content. A body missing either key is ignored
                            // without logging.
                            if (json.containsKey("title") && json.containsKey("content")) {
                                JSONObject content = json.getJSONObject("content");
                                CPushMessage cloudMessage = new CPushMessage();
                                cloudMessage.setTitle(json.getString("title"));
                                cloudMessage.setContent(content.toJSONString());
                                onMessage(cloudMessage);
                            }
                        } catch (Exception e) {
                            // A body or content that is no JSON object is dropped.
                            e.printStackTrace();
                        }
                    }
                });
                imClient.start();
            }else{
                return;
            }
        } catch (Exception e) {
            // A failure is only printed; startSucceed stays false, so the timer retries on its
            // next tick.
            e.printStackTrace();
        }
    }
}
