// Stand-in for the mini-program runtime's asynchronous JS API: it answers through component.callback.
package com.tencent.mm.plugin.appbrand.jsapi;

import org.json.JSONObject;

public abstract class AppBrandAsyncJsApi<C extends AppBrandComponent> extends AppBrandJsApi {
    public abstract void invoke(C component, JSONObject data, int callbackId);
}
