/*
 * Handles sendOpenReq by handing the call's whole data, as JSON text, to the WECHAT package
 * through an explicit ACTION_SEND intent. It answers fail when that package is absent or cannot
 * take the intent.
 */
package com.tencent.luggage.wxa.SaaA.jsapi

import android.content.ActivityNotFoundException
import android.content.Intent

import com.tencent.mm.plugin.appbrand.jsapi.AppBrandAsyncJsApi
import com.tencent.mm.plugin.appbrand.jsapi.AppBrandComponent

import org.json.JSONObject

class SaaAJsApiSendOpenReq : AppBrandAsyncJsApi<AppBrandComponent>() {

    companion object {
        const val NAME = "sendOpenReq"
    }

    override fun invoke(component: AppBrandComponent, data: JSONObject, callbackId: Int) {
        val context = component.context
        // Checking first gives a clear failure text when the package is missing.
        if (!SaaAJsApiHasWechatInstall.isInstalled(context)) {
            component.callback(callbackId, makeReturnJson("fail:wechat not installed"))
            return
        }
        // setPackage targets only that package, and FLAG_ACTIVITY_NEW_TASK allows non-Activity
        // contexts.
        val req = Intent(Intent.ACTION_SEND).setPackage(SaaAJsApiHasWechatInstall.WECHAT).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, data.toString()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(req)
            component.callback(callbackId, makeReturnJson("ok"))
        } catch (e: ActivityNotFoundException) {
            component.callback(callbackId, makeReturnJson("fail:$e"))
        }
    }
}
