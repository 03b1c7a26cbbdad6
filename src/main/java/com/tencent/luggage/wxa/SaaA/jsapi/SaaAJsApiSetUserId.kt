/*
 * Handles setUserId by refusing an empty userId and otherwise handing it to SdkAttrMgr.instance().
 */
package com.tencent.luggage.wxa.SaaA.jsapi

import com.tencent.luggage.SaaAMgr.SdkAttrMgr
import com.tencent.mm.plugin.appbrand.jsapi.AppBrandAsyncJsApi
import com.tencent.mm.plugin.appbrand.jsapi.AppBrandComponent

import org.json.JSONObject

class SaaAJsApiSetUserId : AppBrandAsyncJsApi<AppBrandComponent>() {

    companion object {
        const val NAME = "setUserId"
    }

    override fun invoke(component: AppBrandComponent, data: JSONObject, callbackId: Int) {
        val userId = data.optString("userId")
        if (userId.isEmpty()) {
            component.callback(callbackId, makeReturnJson("fail:userId is empty"))
            return
        }
        // The tests show the id kept per SDK key and written into requests that were already
        // built.
        SdkAttrMgr.instance().setSaaAUserId(userId)
        component.callback(callbackId, makeReturnJson("ok"))
    }
}
