/*
 * Queries door keys through NetworkApi, either by room or by a key's uniqueId, and reports each
 * outcome asynchronously to a KeyFetcherListener. The shorter get and getById overloads fill in
 * community, building, floor and listener from the fields set by the constructors and setters,
 * then hand off to the full overloads. The full overloads store the listener, check the inputs,
 * pick a NetworkApi call and enqueue it. An anonymous ResponseCommon subclass reads the body and
 * parses it as Result<QRCode>. The listener then receives the QRCode on success, or a message and
 * code when the body can't be read or parsed or the status is not a success.
 */
package com.beltabex.sdk.fetcher;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.beltabex.sdk.Config;
import com.beltabex.sdk.domain.DomainCall;
import com.beltabex.sdk.domain.NetworkApi;
import com.beltabex.sdk.domain.pojo.QRCode;
import com.beltabex.sdk.domain.pojo.Result;
import com.beltabex.sdk.fetcher.listener.KeyFetcherListener;
import com.beltabex.sdk.util.JacksonMapperHolder;
import com.beltabex.sdk.util.Precondition;

import java.io.IOException;

import okhttp3.ResponseBody;

/**
 * 密钥查询实现
 */
public final class KeyFetcher {
    /**
     * id and token are passed unchanged as the first two arguments of each NetworkApi call this
     * class makes.
     */
    private String id;
    private String token;
    /**
     * Default community number for the get overloads that take none; if it is empty when a room
     * query runs, the query fails with code 400 before any request is made.
     */
    private String communityNo;
    /**
     * Default building and floor numbers for the four-argument get; when both are empty the room
     * query is sent without them.
     */
    private String buildNo;
    private String floorNo;
    /**
     * The default for the shorter calls. Each request reports to the listener it was sent with.
     */
    private KeyFetcherListener listener;

    /**
     * 构造函数
     */
    public KeyFetcher(String id, String token) {
        // Leaves community number and listener null. A short get passes the stored listener
        // straight into setListener, so it must be supplied through setListener or the full
        // overloads first.
        this(id, token, null);
    }

    /**
     * 构造函数
     */
    public KeyFetcher(String id, String token, KeyFetcherListener listener) {
        this(id, token, null, listener);
    }

    /**
     * 构造函数
     */
    public KeyFetcher(String id, String token, String communityNo, KeyFetcherListener listener) {
        // buildNo and floorNo start null; only their setters assign them.
        this.id = id;
        this.token = token;
        this.communityNo = communityNo;
        this.listener = listener;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public KeyFetcherListener getListener() {
        return listener;
    }

    public void setListener(@NonNull KeyFetcherListener listener) {
        // The argument goes to Precondition.checkNotNull before it is stored. Each full get and
        // getById call passes through here, including those that forward the stored default.
        Precondition.checkNotNull(listener);
        this.listener = listener;
    }

    public String getCommunityNo() {
        return communityNo;
    }

    public void setCommunityNo(String communityNo) {
        this.communityNo = communityNo;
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
     * 通过房号查询密钥（必须带有默认的小区号）
     */
    public void get(String mobile, String roomNo, String startTime, String endTime) {
        get(mobile, buildNo, floorNo, roomNo, startTime, endTime);
    }

    /**
     * 通过房号查询密钥（必须带有默认的小区号）
     */
    public void get(String mobile, String buildNo, String floorNo, String roomNo, String startTime, String endTime) {
        get(mobile, communityNo, buildNo, floorNo, roomNo, startTime, endTime, listener);
    }

    /**
     * 通过房号查询密钥
     */
    public void get(String mobile, String communityNo, String buildNo, String floorNo, String roomNo, String startTime, String endTime, KeyFetcherListener listener) {
        // Replaces the stored default, so a listener given here also serves later short calls.
        setListener(listener);
        // mobile, community and room number are required, while building, floor and the time
        // window are passed along even when empty. Example: a mobile of "" reports 参数错误 with 400
        // and sends nothing.
        if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(communityNo) || TextUtils.isEmpty(roomNo)) {
            getListener().onError("参数错误", 400);
            return;
        }
        DomainCall<ResponseBody> fetchCall;
        // Both empty selects the overload without building and floor; if either one is set, both
        // are passed, so buildNo "3" with floorNo null sends floorNo as null.
        if (TextUtils.isEmpty(buildNo) && TextUtils.isEmpty(floorNo)) {
            fetchCall = NetworkApi.getInstance().getByRoom(id, token, mobile, communityNo, roomNo, startTime, endTime);
        } else {
            fetchCall = NetworkApi.getInstance().getByRoom(id, token, mobile, communityNo, buildNo, floorNo, roomNo, startTime, endTime);
        }
        // enqueue returns at once; the result arrives later through success or one of
        // ResponseCommon's error callbacks.
        fetchCall.enqueue(new ResponseCommon() {
            @Override
            public void success(retrofit2.Response<ResponseBody> response) {
                String responseStr = null;
                try {
                    // The whole body is read into a String; a read failure is reported with the
                    // same 403 code that ResponseCommon uses for network errors.
                    responseStr = response.body().string();
                } catch (IOException e) {
                    triggerListenerError("网络错误", 403);
                    return;
                }
                Result<QRCode> result = null;
                try {
                    // The anonymous TypeReference keeps the generic type Result<QRCode>, so
                    // Jackson builds a QRCode for data instead of a generic map; its compareTo
                    // returns 0 for any argument.
                    result = JacksonMapperHolder.mapper().readValue(responseStr, new TypeReference<Result<QRCode>>() {
                        @Override
                        public int compareTo(TypeReference<Result<QRCode>> another) {
                            return 0;
                        }
                    });
                } catch (IOException e) {
                    triggerListenerError("服务器内部错误", 500);
                    return;
                }
                // An HTTP success can still carry a failure status in the body; the server's own
                // info text and status then go to onError as message and code.
                if (result.getStatus() != Config.SERVER_REQUEST_SUCCESS) {
                    triggerListenerError(result.getInfo(), result.getStatus());
                } else {
                    listener.onSuccess(result.getData());
                }
            }

            @Override
            public void triggerListenerError(String msg, int statusCode) {
                // Each ResponseCommon error path ends here, on the listener passed to this get
                // call.
                listener.onError(msg, statusCode);
            }
        });
    }

    /**
     * 通过密钥uniqueId来查询密钥
     */
    public void getById(String communityNo, String uniqueId) {
        // Uses the stored listener. Unlike the room query, communityNo and uniqueId are not
        // checked for emptiness and go straight to NetworkApi.getById.
        getById(communityNo, uniqueId, listener);
    }

    /**
     * 通过密钥uniqueId来查询密钥
     */
    public void getById(String communityNo, String uniqueId, KeyFetcherListener listener) {
        setListener(listener);
        DomainCall<ResponseBody> fetchCall = NetworkApi.getInstance().getById(id, token, communityNo, uniqueId);
        fetchCall.enqueue(new ResponseCommon() {
            @Override
            public void success(retrofit2.Response<ResponseBody> response) {
                String responseStr = null;
                try {
                    responseStr = response.body().string();
                } catch (IOException e) {
                    triggerListenerError("网络错误", 403);
                    return;
                }
                // Same handling as the room query: read errors give 403, parse errors 500, and a
                // non-success status forwards the server's info and status.
                Result<QRCode> result = null;
                try {
                    result = JacksonMapperHolder.mapper().readValue(responseStr, new TypeReference<Result<QRCode>>() {
                        @Override
                        public int compareTo(TypeReference<Result<QRCode>> another) {
                            return 0;
                        }
                    });
                } catch (IOException e) {
                    triggerListenerError("服务器内部错误", 500);
                    return;
                }
                if (result.getStatus() != Config.SERVER_REQUEST_SUCCESS) {
                    triggerListenerError(result.getInfo(), result.getStatus());
                } else {
                    listener.onSuccess(result.getData());
                }
            }

            @Override
            public void triggerListenerError(String msg, int statusCode) {
                listener.onError(msg, statusCode);
            }
        });
    }
}
