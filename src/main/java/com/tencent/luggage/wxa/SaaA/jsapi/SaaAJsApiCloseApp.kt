/*
 * Handles closeApp by finishing the component's Activity on the UI thread. It answers ok without
 * waiting for that scheduled finish, and a context that is not an Activity fails the cast inside
 * the scheduled block.
 */
package com.tencent.luggage.wxa.SaaA.jsapi

import android.app.Activity

import com.tencent.mm.plugin.appbrand.jsapi.AppBrandAsyncJsApi
import com.tencent.mm.plugin.appbrand.jsapi.AppBrandComponent

import org.json.JSONObject

class SaaAJsApiCloseApp : AppBrandAsyncJsApi<AppBrandComponent>() {

    companion object {
        const val NAME = "closeApp"
    }

    override fun invoke(component: AppBrandComponent, data: JSONObject, callbackId: Int) {
        component.scheduleToUiThread { (component.context as Activity).finish() }
        component.callback(callbackId, makeReturnJson("ok"))
    }
}
