/*
 * Creates a door key for a room through NetworkApi.create and reports the outcome to a
 * KeyGeneratorListener. The short create overloads take community, building, floor and listener
 * from the fields. The full overload validates the inputs, chooses the request with or without
 * building and floor, and enqueues it. The response body is parsed as a plain Result and its data
 * reaches onSuccess as a String, while read, parse and status failures go to onError.
 */
package com.beltabex.sdk.fetcher;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.beltabex.sdk.Config;
import com.beltabex.sdk.domain.DomainCall;
import com.beltabex.sdk.domain.NetworkApi;
import com.beltabex.sdk.domain.pojo.Result;
import com.beltabex.sdk.fetcher.listener.KeyGeneratorListener;
import com.beltabex.sdk.util.JacksonMapperHolder;
import com.beltabex.sdk.util.Precondition;

import java.io.IOException;

import okhttp3.ResponseBody;

/**
 * 密钥新增实现
 */
public final class KeyGenerator {
    /**
     * id and token lead each NetworkApi.create call.
     */
    private String id;
    private String token;
    private String communityNo;
    /**
     * Set only through setters; no constructor fills building or floor.
     */
    private String buildNo;
    private String floorNo;
    private KeyGeneratorListener listener;

    /**
     * 构造函数
     */
    public KeyGenerator(String id, String token) {
        this(id, token, null);
    }

    /**
     * 构造函数
     */
    public KeyGenerator(String id, String token, KeyGeneratorListener listener) {
        this(id, token, null, listener);
    }

    /**
     * 构造函数
     */
    public KeyGenerator(String id, String token, String communityNo, KeyGeneratorListener listener) {
        this.id = id;
        this.token = token;
        this.communityNo = communityNo;
        this.listener = listener;
    }

    /**
     * 通过房号新增密钥（必须带有默认的小区号）
     */
    public void create(String mobile, String roomNo, String startTime, String endTime) {
        // Forwards the stored building and floor, so if both are empty the shorter request form is
        // sent.
        create(mobile, buildNo, floorNo, roomNo, startTime, endTime);
    }

    /**
     * 通过房号新增密钥
     */
    public void create(String mobile, String buildNo, String floorNo, String roomNo, String startTime, String endTime) {
        create(mobile, communityNo, buildNo, floorNo, roomNo, startTime, endTime, listener);
    }

    /**
     * 通过房号新增密钥
     */
    public void create(String mobile, String communityNo, String buildNo, String floorNo, String roomNo, String startTime, String endTime, KeyGeneratorListener listener) {
        // The given listener replaces the stored one before validation and stays the default for
        // later calls. This request's callbacks go to the given listener.
        setListener(listener);
        // Example: a null roomNo reports 参数错误 with code 400 and no request is queued.
        if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(communityNo) || TextUtils.isEmpty(roomNo)) {
            getListener().onError("参数错误", 400);
            return;
        }
        DomainCall<ResponseBody> generatorCall;
        // Both empty picks the request without building and floor; if either is set, both values
        // are sent as they are.
        if (TextUtils.isEmpty(buildNo) && TextUtils.isEmpty(floorNo)) {
            generatorCall = NetworkApi.getInstance().create(id, token, mobile, communityNo, roomNo, startTime, endTime);
        } else {
            generatorCall = NetworkApi.getInstance().create(id, token, mobile, communityNo, buildNo, floorNo, roomNo, startTime, endTime);
        }
        generatorCall.enqueue(new ResponseCommon() {
            @Override
            public void success(retrofit2.Response<ResponseBody> response) {
                String responseStr = null;
                try {
                    responseStr = response.body().string();
                } catch (IOException e) {
                    // A failure while reading the body is reported as 403.
                    triggerListenerError("网络错误", 403);
                    return;
                }
                Result result = null;
                try {
                    // Parsed with the raw Result class, so no element type is given for data;
                    // onSuccess then receives data.toString() of whatever object Jackson built for
                    // it.
                    result = JacksonMapperHolder.mapper().readValue(responseStr, Result.class);
                } catch (IOException e) {
                    triggerListenerError("服务器内部错误", 500);
                    return;
                }
                // A non-success status in the body forwards the server's info and status to
                // onError.
                if (result.getStatus() != Config.SERVER_REQUEST_SUCCESS) {
                    triggerListenerError(result.getInfo(), result.getStatus());
                } else {
                    listener.onSuccess(result.getData().toString());
                }
            }

            @Override
            public void triggerListenerError(String msg, int statusCode) {
                listener.onError(msg, statusCode);
            }
        });
    }

    public String getCommunityNo() {
        return communityNo;
    }

    public void setCommunityNo(String communityNo) {
        this.communityNo = communityNo;
    }

    public KeyGeneratorListener getListener() {
        return listener;
    }

    public void setListener(@NonNull KeyGeneratorListener listener) {
        // Each full create call passes through here, so the listener argument is handed to
        // Precondition.checkNotNull before it replaces the default.
        Precondition.checkNotNull(listener);
        this.listener = listener;
    }

    public String getBuildNo() {
        return buildNo;
    }

    public void setBuildNo(String buildNo) {
        this.buildNo = buildNo;
    }

    public String getFloorNo() {
        return floorNo;
    }

    public void setFloorNo(String floorNo) {
        this.floorNo = floorNo;
    }
}
