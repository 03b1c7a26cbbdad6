/*
 * Handles navigateToMiniProgram. A call without appId is refused; otherwise the component receives
 * appId, path and extraData, and the API answers ok once that call returns.
 */
package com.tencent.luggage.wxa.SaaA.jsapi

import com.tencent.mm.plugin.appbrand.jsapi.AppBrandAsyncJsApi
import com.tencent.mm.plugin.appbrand.jsapi.AppBrandComponent

import org.json.JSONObject

class JsApiNavigateToMiniProgramSaaA : AppBrandAsyncJsApi<AppBrandComponent>() {

    companion object {
        const val NAME = "navigateToMiniProgram"
    }

    override fun invoke(component: AppBrandComponent, data: JSONObject, callbackId: Int) {
        val appId = data.optString("appId")
        if (appId.isEmpty()) {
            component.callback(callbackId, makeReturnJson("fail:appId is empty"))
            return
        }
        // An absent path is passed as "" by optString, and an extraData that is missing or not an
        // object is passed as null by optJSONObject.
        component.navigateToMiniProgram(appId, data.optString("path"), data.optJSONObject("extraData"))
        component.callback(callbackId, makeReturnJson("ok"))
    }
}
