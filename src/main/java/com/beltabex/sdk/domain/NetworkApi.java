/*
 * Builds the payloads for the QR-code endpoints and passes them to the Retrofit-generated
 * ServerService. Each public method joins its arguments into one key=value string joined by &,
 * ending with a timestamp in whole seconds. It runs that string through
 * SecurityUtils.encodePlainText and sends the result as the data form field, with
 * Config.versionCode as the version field. getInstance creates one shared instance on first use.
 * Its constructor configures Retrofit once with Config.SERVER, the shared OkHttp client and the
 * DomainCall adapter factory. Each method returns a DomainCall for the caller to enqueue with a
 * DomainCallback.
 */
package com.beltabex.sdk.domain;

import com.beltabex.sdk.Config;
import com.beltabex.sdk.util.OkHttpClientHolder;
import com.beltabex.sdk.util.SecurityUtils;

import okhttp3.ResponseBody;

import retrofit2.Retrofit;

/**
 * 网络请求类
 */

public class NetworkApi {

    /**
     * Null until the first getInstance call, then reused for every later call.
     */
    private static NetworkApi instance;
    /**
     * Retrofit proxy created once in the constructor. Every request method delegates to it.
     */
    private final ServerService serverService;

    public static NetworkApi getInstance() {
        if (instance == null) {
            instance = new NetworkApi();
        }

        return instance;
    }

    /**
     * Private, so instances come only from getInstance. Config.SERVER is read here once, so this
     * instance keeps the base URL it had at construction.
     */
    private NetworkApi() {
        // Without the ErrorHandlingCallAdapter factory, Retrofit has no adapter for DomainCall
        // return types, and calling ServerService methods would fail.
        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Config.SERVER)
                .client(OkHttpClientHolder.client())
                .addCallAdapterFactory(new ErrorHandlingCallAdapter.ErrorHandlingCallAdapterFactory())
                .build();

        serverService = retrofit.create(ServerService.class);
    }

    /**
     * Worked example: sid=s1, token=t1, mobile=m, communityNo=c, roomNo=r, startTime=a, endTime=b,
     * with the clock at 12345678 ms. This gives
     * sid=s1&token=t1&mobile=m&communityNo=c&roomNo=r&startTime=a&endTime=b&timestamp=12345 before
     * encoding.
     */
    public DomainCall<ResponseBody> create(String sid,
                                                  String token,
                                                  String mobile,
                                                  String communityNo,
                                                  String roomNo,
                                                  String startTime,
                                                  String endTime) {

        // Values are appended exactly as given, with no escaping, so a value containing & or =
        // changes where the pairs split. A null argument appends the text null.
        StringBuilder sb = new StringBuilder();

        sb.append("sid=").append(sid);
        sb.append("&token=").append(token);
        sb.append("&mobile=").append(mobile);
        sb.append("&communityNo=").append(communityNo);
        sb.append("&roomNo=").append(roomNo);
        sb.append("&startTime=").append(startTime);
        sb.append("&endTime=").append(endTime);
        sb.append("&timestamp=");
        // Integer division truncates milliseconds to whole seconds, e.g. 12345678 ms becomes
        // 12345. The timestamp is taken fresh on each call, so two otherwise equal requests can
        // carry different payloads.
        long timestamp = System.currentTimeMillis()/1000;
        sb.append(timestamp);
        // Only the encoded string is sent. Retrofit's form encoding then URL-encodes it as the
        // value of the data field.
        return serverService.create(Config.versionCode, SecurityUtils.encodePlainText(sb.toString()));

    }

    /**
     * Same as the seven-argument create, but adds buildNo and floorNo between communityNo and
     * roomNo. Both overloads post to the same create endpoint and differ only in the keys in the
     * payload.
     */
    public DomainCall<ResponseBody> create(String sid,
                                                  String token,
                                                  String mobile,
                                                  String communityNo,
                                                  String buildNo,
                                                  String floorNo,
                                                  String roomNo,
                                                  String startTime,
                                                  String endTime) {

        StringBuilder sb = new StringBuilder();

        sb.append("sid=").append(sid);
        sb.append("&token=").append(token);
        sb.append("&mobile=").append(mobile);
        sb.append("&communityNo=").append(communityNo);
        sb.append("&buildNo=").append(buildNo);
        sb.append("&floorNo=").append(floorNo);
        sb.append("&roomNo=").append(roomNo);
        sb.append("&startTime=").append(startTime);
        sb.append("&endTime=").append(endTime);
        sb.append("&timestamp=");
        long timestamp = System.currentTimeMillis()/1000;
        sb.append(timestamp);
        return serverService.create(Config.versionCode, SecurityUtils.encodePlainText(sb.toString()));

    }

    /**
     * The qrcodeNo argument goes out under the key no, not qrcodeNo. The payload has just sid,
     * token, no and timestamp.
     */
    public DomainCall<ResponseBody> cancelById(String sid,
                                                      String token,
                                                      String qrcodeNo) {
        StringBuilder sb = new StringBuilder();

        sb.append("sid=").append(sid);
        sb.append("&token=").append(token);
        // The key name no must match what getById uses for the same identifier.
        sb.append("&no=").append(qrcodeNo);
        sb.append("&timestamp=");
        long timestamp = System.currentTimeMillis()/1000;
        sb.append(timestamp);
        return serverService.cancelById(Config.versionCode, SecurityUtils.encodePlainText(sb.toString()));
    }

    /**
     * Uses the same keys in the same order as the seven-argument create; only the endpoint
     * differs.
     */
    public DomainCall<ResponseBody> cancelByRoom(String sid,
                                                        String token,
                                                        String mobile,
                                                        String communityNo,
                                                        String roomNo,
                                                        String startTime,
                                                        String endTime) {
        StringBuilder sb = new StringBuilder();

        sb.append("sid=").append(sid);
        sb.append("&token=").append(token);
        sb.append("&mobile=").append(mobile);
        sb.append("&communityNo=").append(communityNo);
        sb.append("&roomNo=").append(roomNo);
        sb.append("&startTime=").append(startTime);
        sb.append("&endTime=").append(endTime);
        sb.append("&timestamp=");
        long timestamp = System.currentTimeMillis()/1000;
        sb.append(timestamp);
        return serverService.cancelByRoom(Config.versionCode, SecurityUtils.encodePlainText(sb.toString()));
    }

    /**
     * Mirrors the nine-argument create: buildNo and floorNo come after communityNo and before
     * roomNo.
     */
    public DomainCall<ResponseBody> cancelByRoom(String sid,
                                                        String token,
                                                        String mobile,
                                                        String communityNo,
                                                        String buildNo,
                                                        String floorNo,
                                                        String roomNo,
                                                        String startTime,
                                                        String endTime) {
        StringBuilder sb = new StringBuilder();

        sb.append("sid=").append(sid);
        sb.append("&token=").append(token);
        sb.append("&mobile=").append(mobile);
        sb.append("&communityNo=").append(communityNo);
        sb.append("&buildNo=").append(buildNo);
        sb.append("&floorNo=").append(floorNo);
        sb.append("&roomNo=").append(roomNo);
        sb.append("&startTime=").append(startTime);
        sb.append("&endTime=").append(endTime);
        sb.append("&timestamp=");
        long timestamp = System.currentTimeMillis()/1000;
        sb.append(timestamp);
        return serverService.cancelByRoom(Config.versionCode, SecurityUtils.encodePlainText(sb.toString()));
    }

    /**
     * Unlike cancelById, this also sends communityNo, placed before no.
     */
    public DomainCall<ResponseBody> getById(String sid,
                                                   String token,
                                                   String communityNo,
                                                   String qrcodeNo) {
        StringBuilder sb = new StringBuilder();

        sb.append("sid=").append(sid);
        sb.append("&token=").append(token);
        sb.append("&communityNo=").append(communityNo);
        // The argument qrcodeNo is sent under the key no, as in cancelById.
        sb.append("&no=").append(qrcodeNo);
        sb.append("&timestamp=");
        long timestamp = System.currentTimeMillis()/1000;
        sb.append(timestamp);
        return serverService.getById(Config.versionCode, SecurityUtils.encodePlainText(sb.toString()));
    }

    /**
     * Uses the same key set as the seven-argument create and cancelByRoom, posted to the getByRoom
     * endpoint.
     */
    public DomainCall<ResponseBody> getByRoom(String sid,
                                                     String token,
                                                     String mobile,
                                                     String communityNo,
                                                     String roomNo,
                                                     String startTime,
                                                     String endTime) {
        StringBuilder sb = new StringBuilder();

        sb.append("sid=").append(sid);
        sb.append("&token=").append(token);
        sb.append("&mobile=").append(mobile);
        sb.append("&communityNo=").append(communityNo);
        sb.append("&roomNo=").append(roomNo);
        sb.append("&startTime=").append(startTime);
        sb.append("&endTime=").append(endTime);
        sb.append("&timestamp=");
        long timestamp = System.currentTimeMillis()/1000;
        sb.append(timestamp);
        return serverService.getByRoom(Config.versionCode, SecurityUtils.encodePlainText(sb.toString()));
    }

    /**
     * Nine-argument variant with buildNo and floorNo in the same position as the other
     * nine-argument overloads.
     */
    public DomainCall<ResponseBody> getByRoom(String sid,
                                                     String token,
                                                     String mobile,
                                                     String communityNo,
                                                     String buildNo,
                                                     String floorNo,
                                                     String roomNo,
                                                     String startTime,
                                                     String endTime) {
        StringBuilder sb = new StringBuilder();

        sb.append("sid=").append(sid);
        sb.append("&token=").append(token);
        sb.append("&mobile=").append(mobile);
        sb.append("&communityNo=").append(communityNo);
        sb.append("&buildNo=").append(buildNo);
        sb.append("&floorNo=").append(floorNo);
        sb.append("&roomNo=").append(roomNo);
        sb.append("&startTime=").append(startTime);
        sb.append("&endTime=").append(endTime);
        sb.append("&timestamp=");
        long timestamp = System.currentTimeMillis()/1000;
        sb.append(timestamp);
        // As in every method here, the version field comes from Config.versionCode and the data
        // field from the encoded payload.
        return serverService.getByRoom(Config.versionCode, SecurityUtils.encodePlainText(sb.toString()));
    }

}
