// Stand-in for the runtime's own login (a sign-in service): answers ok with a fresh login code.
package com.tencent.mm.plugin.appbrand.jsapi.auth;

import com.tencent.mm.plugin.appbrand.AppBrandComponentWxaShared;
import com.tencent.mm.plugin.appbrand.jsapi.AppBrandAsyncJsApi;

import java.util.Collections;
import java.util.UUID;

import org.json.JSONObject;

public class JsApiLoginLU extends AppBrandAsyncJsApi<AppBrandComponentWxaShared> {
    public static final String NAME = "login";

    @Override
    public void invoke(AppBrandComponentWxaShared component, JSONObject data, int callbackId) {
        component.callback(callbackId, makeReturnJson("ok", Collections.singletonMap("code", UUID.randomUUID().toString())));
    }
}
