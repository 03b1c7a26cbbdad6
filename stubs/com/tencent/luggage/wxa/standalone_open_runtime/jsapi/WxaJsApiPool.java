// Stand-in for the runtime's JS API pool: the interface through which it takes an SDK's APIs.
package com.tencent.luggage.wxa.standalone_open_runtime.jsapi;

import com.tencent.mm.plugin.appbrand.jsapi.AppBrandJsApi;

import java.util.Map;

public final class WxaJsApiPool {
    public interface JsApiPoolFactoryExtension {
        Map<String, AppBrandJsApi> createForAppService();

        Map<String, AppBrandJsApi> createForPage();
    }
}
