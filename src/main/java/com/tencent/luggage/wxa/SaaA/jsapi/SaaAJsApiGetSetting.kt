/*
 * Handles getSetting by answering ok with authSetting set to the scopes that authorize has
 * recorded. The object is empty before any allow, and the call's data is ignored.
 */
package com.tencent.luggage.wxa.SaaA.jsapi

import com.tencent.mm.plugin.appbrand.jsapi.AppBrandAsyncJsApi
import com.tencent.mm.plugin.appbrand.jsapi.AppBrandComponent

import org.json.JSONObject

class SaaAJsApiGetSetting : AppBrandAsyncJsApi<AppBrandComponent>() {

    companion object {
        const val NAME = "getSetting"
    }

    override fun invoke(component: AppBrandComponent, data: JSONObject, callbackId: Int) {
        component.callback(callbackId, makeReturnJson("ok", mapOf("authSetting" to SaaAJsApiAuthorize.granted())))
    }
}
