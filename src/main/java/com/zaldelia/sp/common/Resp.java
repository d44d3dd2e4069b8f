package com.zaldelia.sp.common;

import androidx.annotation.Keep;

import com.alibaba.fastjson.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * 接口返回: code (200 on success), msg, and the payload as a fastjson object or array, which the
 * callers turn into their model with {@code data.toJSONString()}.
 */
@Keep
public class Resp<T extends JSON> {
    public int code;
    public String msg;
    @JsonAdapter(DataAdapter.class)
    public T data;

    /**
     * Reads the payload with Gson into fastjson types; a payload that is neither an object nor an
     * array gives null.
     */
    static class DataAdapter extends TypeAdapter<JSON> {

        @Override
        public void write(JsonWriter out, JSON value) throws IOException {
            out.jsonValue(value.toJSONString());
        }

        @Override
        public JSON read(JsonReader in) throws IOException {
            JsonElement element = JsonParser.parseReader(in);
            if (element.isJsonObject()) {
                return JSON.parseObject(element.toString());
            }
            if (element.isJsonArray()) {
                return JSON.parseArray(element.toString());
            }
            return null;
        }
    }
}
