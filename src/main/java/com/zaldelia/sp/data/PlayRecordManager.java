package com.zaldelia.sp.data;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldelia.sp.MainApplication;
import com.zaldelia.sp.common.PlayRecord;
import com.zaldelia.sp.common.Resp;
import com.zaldelia.sp.data.remote.ApiRequest;
import com.zaldelia.sp.utils.FileIOUtils;
import com.zaldelia.sp.utils.Utils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 播放记录管理: keeps play records, as a JSON list in a file under the app's files dir, until
 * SendPlayRecord has accepted them (code 200). Records that fail to send are sent again by the
 * next checkAndSend.
 */
public final class PlayRecordManager {
    private static final String FILE_NAME = "playRecord.json";

    private static JSONArray records;

    private PlayRecordManager() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * Keeps a copy, since callers go on to reuse their record object.
     */
    public static synchronized void addRecord(PlayRecord record) {
        getRecords().add(Utils.obj2Json(record));
        save();
    }

    /**
     * Sends every kept record in one request, as the list "records". Only the records sent are
     * removed when the server accepts them; ones added meanwhile stay.
     */
    public static synchronized void checkAndSend() {
        List<Object> sent = new ArrayList<>(getRecords());
        if (sent.isEmpty()) {
            return;
        }
        JSONObject param = new JSONObject();
        param.put("records", new JSONArray(sent));
        ApiRequest.inst().sendPlayRecord(param, new StringCallback() {
            @Override
            public void onError(Call call, Response response, Exception e, int id) {
                // Kept for the next try.
            }

            @Override
            public void onResponse(String response, int id) {
                Resp<?> resp = Utils.json2Object(response, Resp.class);
                if (resp != null && resp.code == ApiRequest.CODE_200) {
                    removeRecords(sent);
                }
            }
        });
    }

    private static synchronized void removeRecords(List<Object> sent) {
        getRecords().removeAll(sent);
        save();
    }

    private static JSONArray getRecords() {
        if (records == null) {
            File file = getFile();
            String json = file.exists() ? FileIOUtils.readFile2String(file) : null;
            records = json == null || json.isEmpty() ? new JSONArray() : JSON.parseArray(json);
        }
        return records;
    }

    /**
     * Writes a snapshot on the disk executor, which keeps the writes in order.
     */
    private static void save() {
        String json = records.toJSONString();
        AppExecutors.diskIO().execute(() -> FileIOUtils.writeFileFromString(getFile(), json));
    }

    private static File getFile() {
        return new File(MainApplication.getInstance().getFilesDir(), FILE_NAME);
    }
}
