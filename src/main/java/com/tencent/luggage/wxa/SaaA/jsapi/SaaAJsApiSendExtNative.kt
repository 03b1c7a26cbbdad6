/*
 * Handles sendExtNative. A call whose data has no keys is refused; otherwise the data's JSON text
 * goes out as a string extra and the API answers ok. A subclass passes another action to reuse the
 * same path.
 */
package com.tencent.luggage.wxa.SaaA.jsapi

import android.content.Intent

import com.tencent.mm.plugin.appbrand.jsapi.AppBrandAsyncJsApi
import com.tencent.mm.plugin.appbrand.jsapi.AppBrandComponent

import org.json.JSONObject

/** Hands the call's data to the embedding app: a broadcast of action that only its own package gets. */
open class SaaAJsApiSendExtNative(private val action: String = ACTION) : AppBrandAsyncJsApi<AppBrandComponent>() {

    companion object {
        const val NAME = "sendExtNative"
        const val ACTION = "com.tencent.luggage.SaaA.ACTION_EXT_NATIVE"
        /**
         * Receivers read the JSON text under this extra name.
         */
        const val EXTRA_DATA = "data"
    }

    override fun invoke(component: AppBrandComponent, data: JSONObject, callbackId: Int) {
        // length() counts top-level keys, so {} is refused while {"a":1} is sent.
        if (data.length() == 0) {
            component.callback(callbackId, makeReturnJson("fail:data is empty"))
            return
        }
        val context = component.context
        context.sendBroadcast(Intent(action).setPackage(context.packageName).putExtra(EXTRA_DATA, data.toString()))
        component.callback(callbackId, makeReturnJson("ok"))
    }
}
