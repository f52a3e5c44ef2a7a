/*
 * Sends each request as an HTTP POST to AuthBuilder.DOMAIN plus a path, with the non-null
 * parameters in the query string, and wraps the reply text in a BaseResponse. The recognize and
 * submit methods go through call, which adds type_order and the common access parameters and turns
 * any failure into NETWORK_ERROR, so those methods never throw. uploadFile skips both steps and
 * lets an IOException reach its caller.
 */
package com.lorritor;

import com.lorritor.api.AuthBuilder;
import com.lorritor.module.BaseResponse;
import com.lorritor.ui.SuperActivity;
import com.lorritor.util.RequestParams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * Talks to the auth server at AuthBuilder.DOMAIN: POST {domain}/{path}?{params} with the picture or
 * the request JSON as the body; the server answers JSON.
 */
public enum ApiClient {
    INSTANCE;

    /**
     * Its ret_code is not "0000", so isSuccess is false and getRet_msg gives the message the
     * screen shows.
     */
    static final String NETWORK_ERROR="{\"ret_code\":\"900002\",\"ret_msg\":\"网络异常，连接服务器失败\"}";

    public BaseResponse uploadFile(byte[] image, Map<String, String> params) throws IOException{
        return new BaseResponse(post("upload", params, image));
    }

    public BaseResponse recognizeFront(SuperActivity activity, String json, String typeOrder){
        return call(activity, "recognize/front", json, typeOrder);
    }

    public BaseResponse recognizeBack(SuperActivity activity, String json, String typeOrder){
        return call(activity, "recognize/back", json, typeOrder);
    }

    public BaseResponse recognizeSingleSide(SuperActivity activity, String json){
        return call(activity, "recognize/single", json, null);
    }

    public BaseResponse submitAuth(SuperActivity activity, String json){
        return call(activity, "auth", json, null);
    }

    private BaseResponse call(SuperActivity activity, String path, String json, String typeOrder){
        Map<String, String> params=new HashMap<>();
        // A null typeOrder stays in the map, but post leaves it out of the URL.
        params.put("type_order", typeOrder);
        RequestParams.INSTANCE.appendCommonParams(params, activity);
        try {
            return new BaseResponse(post(path, params, json.getBytes("UTF-8")));
        } catch (Exception e){
            e.printStackTrace();
            return new BaseResponse(NETWORK_ERROR);
        }
    }

    private String post(String path, Map<String, String> params, byte[] body) throws IOException{
        StringBuilder url=new StringBuilder(AuthBuilder.DOMAIN).append('/').append(path);
        // The first kept parameter gets '?' and each later one gets '&'.
        char separator='?';
        for (Map.Entry<String, String> param : params.entrySet()){
            if (param.getValue()!=null){
                url.append(separator).append(param.getKey()).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
                separator='&';
            }
        }
        HttpURLConnection conn=(HttpURLConnection) new URL(url.toString()).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        try (OutputStream out=conn.getOutputStream()){
            out.write(body);
        }
        try (InputStream in=conn.getInputStream(); Scanner scanner=new Scanner(in, "UTF-8")){
            // The \A delimiter makes next return the whole body; an empty body throws
            // NoSuchElementException.
            return scanner.useDelimiter("\\A").next();
        } finally {
            conn.disconnect();
        }
    }
}
