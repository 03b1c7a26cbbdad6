/*
 * Handles chooseMedia by opening the system content picker limited to the requested media kinds.
 * It answers ok as soon as the picker has been started.
 */
package com.tencent.luggage.wxa.SaaA.jsapi

import android.content.Intent

import com.tencent.mm.plugin.appbrand.jsapi.AppBrandAsyncJsApi
import com.tencent.mm.plugin.appbrand.jsapi.AppBrandComponent

import org.json.JSONArray
import org.json.JSONObject

class JsApiChooseMedia : AppBrandAsyncJsApi<AppBrandComponent>() {

    companion object {
        const val NAME = "chooseMedia"
    }

    override fun invoke(component: AppBrandComponent, data: JSONObject, callbackId: Int) {
        // mediaType lists "image" and/or "video", both when it is absent
        val types = data.optJSONArray("mediaType") ?: JSONArray(listOf("image", "video"))
        if (types.length() == 0) {
            component.callback(callbackId, makeReturnJson("fail:mediaType is empty"))
            return
        }
        val mimeTypes = Array(types.length()) { "${types.optString(it)}/*" }
        val pick = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // FLAG_ACTIVITY_NEW_TASK lets the start succeed even when the component's context is not
        // an Activity.
        component.context.startActivity(pick)
        component.callback(callbackId, makeReturnJson("ok"))
    }
}
