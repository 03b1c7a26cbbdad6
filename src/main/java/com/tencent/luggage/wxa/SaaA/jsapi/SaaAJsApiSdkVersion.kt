/*
 * Handles sdkVersion by answering ok with the fixed sdkVersion "1.0.18", whatever the call's data.
 * The tests expect the same text in the init report.
 */
package com.tencent.luggage.wxa.SaaA.jsapi

import com.tencent.mm.plugin.appbrand.jsapi.AppBrandAsyncJsApi
import com.tencent.mm.plugin.appbrand.jsapi.AppBrandComponent

import org.json.JSONObject

class SaaAJsApiSdkVersion : AppBrandAsyncJsApi<AppBrandComponent>() {

    companion object {
        const val NAME = "sdkVersion"
    }

    override fun invoke(component: AppBrandComponent, data: JSONObject, callbackId: Int) {
        component.callback(callbackId, makeReturnJson("ok", mapOf("sdkVersion" to "1.0.18")))
    }
}
