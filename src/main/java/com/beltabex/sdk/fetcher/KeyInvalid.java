/*
 * Cancels door keys through NetworkApi, either by room or by a key's uniqueId, and reports the
 * outcome to a KeyInvalidListener. The short overloads fill in community, building, floor and
 * listener from the fields. The full overloads store the listener, build the matching NetworkApi
 * call and enqueue it. The ResponseCommon subclass reads the body and parses it as a plain Result.
 * It calls onSuccess with no data when the status equals SERVER_REQUEST_SUCCESS, and onError with
 * a message and code otherwise.
 */
package com.beltabex.sdk.fetcher;

import android.text.TextUtils;

import com.beltabex.sdk.Config;
import com.beltabex.sdk.domain.DomainCall;
import com.beltabex.sdk.domain.NetworkApi;
import com.beltabex.sdk.domain.pojo.Result;
import com.beltabex.sdk.fetcher.listener.KeyInvalidListener;
import com.beltabex.sdk.util.JacksonMapperHolder;
import com.beltabex.sdk.util.Precondition;

import java.io.IOException;

import okhttp3.ResponseBody;

/**
 * 密钥删除实现
 */
public final class KeyInvalid {
    /**
     * Sent first, with token, in each NetworkApi cancel call.
     */
    private String id;
    private String token;
    /**
     * Default community for the short cancelByRoom overloads; cancelById does not use it.
     */
    private String communityNo;
    /**
     * Defaults for the four-argument cancelByRoom; no constructor sets them.
     */
    private String buildNo;
    private String floorNo;
    /**
     * The default for the shorter calls. Each request reports to the listener it was sent with.
     */
    private KeyInvalidListener listener;

    /**
     * 构造函数
     */
    public KeyInvalid(String id, String token) {
        this(id, token, null);
    }

    /**
     * 构造函数
     */
    public KeyInvalid(String id, String token, KeyInvalidListener listener) {
        this(id, token, null, listener);
    }

    /**
     * 构造函数
     */
    public KeyInvalid(String id, String token, String communityNo, KeyInvalidListener listener) {
        this.id = id;
        this.token = token;
        this.communityNo = communityNo;
        this.listener = listener;
    }

    public String getCommunityNo() {
        return communityNo;
    }

    public void setCommunityNo(String communityNo) {
        this.communityNo = communityNo;
    }

    public KeyInvalidListener getListener() {
        return listener;
    }

    public void setListener(KeyInvalidListener listener) {
        // Called at the start of each full cancel overload, so the argument is checked and becomes
        // the default for later short calls.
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

    /**
     * 通过房号删除密钥（必须带有默认的小区号）
     */
    public void cancelByRoom(String mobile, String roomNo, String startTime, String endTime) {
        // Forwards the stored building and floor; if both are empty, the request without them is
        // chosen.
        cancelByRoom(mobile, buildNo, floorNo, roomNo, startTime, endTime);
    }

    /**
     * 通过房号删除密钥（必须带有默认的小区号）
     */
    public void cancelByRoom(String mobile, String buildNo, String floorNo, String roomNo, String startTime, String endTime) {
        cancelByRoom(mobile, communityNo, buildNo, floorNo, roomNo, startTime, endTime, listener);
    }

    /**
     * 通过房号删除密钥
     */
    public void cancelByRoom(String mobile, String communityNo, String buildNo, String floorNo, String roomNo, String startTime, String endTime, KeyInvalidListener listener) {
        setListener(listener);
        // mobile, community and room are required. Example: an empty stored communityNo reached
        // through a short overload reports 参数错误 with 400 and sends nothing.
        if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(communityNo) || TextUtils.isEmpty(roomNo)) {
            getListener().onError("参数错误", 400);
            return;
        }
        DomainCall<ResponseBody> cancelCall;
        // Both empty picks the overload without building and floor; if either is set, both are
        // passed as they are.
        if (TextUtils.isEmpty(buildNo) && TextUtils.isEmpty(floorNo)) {
            cancelCall = NetworkApi.getInstance().cancelByRoom(id, token, mobile, communityNo, roomNo, startTime, endTime);
        } else {
            cancelCall = NetworkApi.getInstance().cancelByRoom(id, token, mobile, communityNo, buildNo, floorNo, roomNo, startTime, endTime);
        }
        cancelCall.enqueue(new ResponseCommon() {
            @Override
            public void success(retrofit2.Response<ResponseBody> response) {
                String responseStr = null;
                try {
                    responseStr = response.body().string();
                } catch (IOException e) {
                    triggerListenerError("网络错误", 403);
                    return;
                }
                Result result = null;
                try {
                    // Only status and info are read afterwards, so the raw Result class suffices
                    // and data is ignored.
                    result = JacksonMapperHolder.mapper().readValue(responseStr, Result.class);
                } catch (IOException e) {
                    triggerListenerError("服务器内部错误", 500);
                    return;
                }
                // A non-success status forwards the server's info text and status to onError.
                if (result.getStatus() != Config.SERVER_REQUEST_SUCCESS) {
                    triggerListenerError(result.getInfo(), result.getStatus());
                } else {
                    listener.onSuccess();
                }
            }

            @Override
            public void triggerListenerError(String msg, int statusCode) {
                listener.onError(msg, statusCode);
            }
        });
    }

    /**
     * 通过密钥uniqueId来注销密钥
     */
    public void cancelById(String uniqueId) {
        // Uses the stored listener as the target for this cancellation.
        cancelById(uniqueId, listener);
    }

    /**
     * 通过密钥uniqueId来注销密钥
     */
    public void cancelById(String uniqueId, KeyInvalidListener listener) {
        setListener(listener);
        // Only id, token and uniqueId are sent; uniqueId is not checked for emptiness, and
        // community, building and floor play no part.
        DomainCall<ResponseBody> cancelCall = NetworkApi.getInstance().cancelById(id, token, uniqueId);
        cancelCall.enqueue(new ResponseCommon() {
            @Override
            public void success(retrofit2.Response<ResponseBody> response) {
                String responseStr = null;
                try {
                    responseStr = response.body().string();
                } catch (IOException e) {
                    // Read failures give 403 and parse failures 500, matching cancelByRoom.
                    triggerListenerError("网络错误", 403);
                    return;
                }
                Result result = null;
                try {
                    result = JacksonMapperHolder.mapper().readValue(responseStr, Result.class);
                } catch (IOException e) {
                    triggerListenerError("服务器内部错误", 500);
                    return;
                }
                if (result.getStatus() != Config.SERVER_REQUEST_SUCCESS) {
                    triggerListenerError(result.getInfo(), result.getStatus());
                } else {
                    listener.onSuccess();
                }
            }

            @Override
            public void triggerListenerError(String msg, int statusCode) {
                listener.onError(msg, statusCode);
            }
        });
    }
}
