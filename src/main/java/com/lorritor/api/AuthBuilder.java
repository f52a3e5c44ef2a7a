/*
 * Keeps the caller's access id, key, server domain and result listener in static fields read
 * across the process, so each new instance replaces the previous configuration. faceAuth then
 * opens IdCardActivity in auth mode. The remaining statics are not set here and keep whatever
 * value callers gave them.
 */
package com.lorritor.api;

import android.app.Activity;
import android.content.Intent;

import com.lorritor.ui.IdCardActivity;

public class AuthBuilder {
    // Set by the constructor and read by the SDK's requests and screen.
    public static String ACCESS_ID;
    public static String ACCESS_KEY;
    public static String DOMAIN;
    public static OnResultListener LISTENER;

    public static String USER_ID;
    public static String OUT_ORDER_ID;
    public static String OID_AUTHORDER;
    public static String URL_NOTIFY;
    public static String BANKCARD_NO;
    public static String INFO_EXT;
    public static String MOBILE_AUTH;
    public static String INFO_ORDER;
    public static String ID_NO;
    public static String ID_NAME;
    public static boolean SHOW_CONFIRM;

    public AuthBuilder(String accessId, String accessKey, String domain, OnResultListener listener){
        ACCESS_ID=accessId;
        ACCESS_KEY=accessKey;
        DOMAIN=domain;
        LISTENER=listener;
    }

    public void faceAuth(Activity activity){
        activity.startActivity(new Intent(activity, IdCardActivity.class).putExtra(IdCardActivity.AUTH_TYPE, "auth"));
    }
}
