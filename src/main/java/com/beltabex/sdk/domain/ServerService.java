package com.beltabex.sdk.domain;

import okhttp3.ResponseBody;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * 后台API
 */
public interface ServerService {

    /**
     * 生成二维码
     * @param version 版本号
     * @param data 数据
     */
    @FormUrlEncoded
    @POST("/Mobile/Qrcode/create")
    DomainCall<ResponseBody> create(
            @Field("version") String version,
            @Field("data") String data

    );

    /**
     * 通过二维码Id删除二维码
     * @param version 版本号
     * @param data 数据
     */
    @FormUrlEncoded
    @POST("/Mobile/Qrcode/cancelById")
    DomainCall<ResponseBody> cancelById(
            @Field("version") String version,
            @Field("data") String data

    );

    /**
     * 通过房间删除二维码
     * @param version 版本号
     * @param data 数据
     */
    @FormUrlEncoded
    @POST("/Mobile/Qrcode/cancelByRoom")
    DomainCall<ResponseBody> cancelByRoom(
            @Field("version") String version,
            @Field("data") String data

    );

    /**
     * 通过二维码Id查找二维码
     * @param version 版本号
     * @param data 数据
     */
    @FormUrlEncoded
    @POST("/Mobile/Qrcode/getById")
    DomainCall<ResponseBody> getById(
            @Field("version") String version,
            @Field("data") String data

    );

    /**
     * 通过房间查找二维码
     * @param version 版本号
     * @param data 数据
     */
    @FormUrlEncoded
    @POST("/Mobile/Qrcode/getByRoom")
    DomainCall<ResponseBody> getByRoom(
            @Field("version") String version,
            @Field("data") String data

    );
}
