package com.tencent.android.tpush;

/**
 * Stand-in for the Tencent XG push SDK, which can't be had here (see README): the callback of
 * XGPushManager.registerPush.
 */
public interface XGIOperateCallback {
    void onSuccess(Object data, int flag);

    void onFail(Object data, int errCode, String msg);
}
