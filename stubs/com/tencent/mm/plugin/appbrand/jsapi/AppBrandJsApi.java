// Stand-in for the mini-program runtime's JS API base: the name is the subclass's static NAME.
package com.tencent.mm.plugin.appbrand.jsapi;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AppBrandJsApi {
    public String getName() {
        try {
            return (String) getClass().getField("NAME").get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(getClass() + " has no NAME", e);
        }
    }

    public String makeReturnJson(String msg) {
        return makeReturnJson(msg, null);
    }

    /** The answer of a call: {"errMsg": "name:msg"} and the given values. */
    public String makeReturnJson(String msg, Map<String, ?> values) {
        JSONObject json = values == null ? new JSONObject() : new JSONObject(values);
        try {
            return json.put("errMsg", getName() + ":" + msg).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
