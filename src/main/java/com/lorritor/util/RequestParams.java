/*
 * Puts the access id and key from AuthBuilder and the screen's token into a request's parameter
 * map, replacing any entries with the same names.
 */
package com.lorritor.util;

import com.lorritor.api.AuthBuilder;
import com.lorritor.ui.SuperActivity;

import java.util.Map;

public enum RequestParams {
    INSTANCE;

    public void appendCommonParams(Map<String, String> params, SuperActivity activity){
        params.put("access_id", AuthBuilder.ACCESS_ID);
        params.put("access_key", AuthBuilder.ACCESS_KEY);
        params.put("token", activity.token);
    }
}
