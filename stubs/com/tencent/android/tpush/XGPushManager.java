package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the Tencent XG push SDK, which can't be had here (see README): registers an account
 * for this device under a device token that stays the same for this install.
 */
public class XGPushManager {
    public static final int ERROR_EMPTY_ACCOUNT = 10004;

    public static void registerPush(Context context, String account, XGIOperateCallback callback) {
        if (account == null || account.isEmpty()) {
            callback.onFail(account, ERROR_EMPTY_ACCOUNT, "account is empty");
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("tpush", Context.MODE_PRIVATE);
        String token = prefs.getString("token", UUID.randomUUID().toString().replace("-", ""));
        prefs.edit().putString("token", token).putString("account", account).apply();
        callback.onSuccess(token, 0);
    }
}
