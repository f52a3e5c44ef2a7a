/*
 * Wraps a reply's raw JSON text and reads its ret_code and ret_msg fields as strings.
 */
package com.lorritor.module;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class BaseResponse {
    private final String json;
    private final JsonObject fields;

    public BaseResponse(String json){
        this.json=json;
        // Gson throws here if the text is not a JSON object.
        this.fields=JsonParser.parseString(json).getAsJsonObject();
    }

    public boolean isSuccess(){
        // Only the string "0000" counts as success; the code in NETWORK_ERROR does not.
        return "0000".equals(get("ret_code"));
    }

    public String getRet_msg(){
        return get("ret_msg");
    }

    public String toJson(){
        return json;
    }

    private String get(String name){
        JsonElement value=fields.get(name);
        return value==null||value.isJsonNull()?null:value.getAsString();
    }
}
