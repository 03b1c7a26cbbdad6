/*
 * Handles hasWechatInstall by asking the package manager for the WECHAT package and answering ok
 * with the result. isInstalled is also used by SaaAJsApiSendOpenReq before it sends.
 */
package com.tencent.luggage.wxa.SaaA.jsapi

import android.content.Context
import android.content.pm.PackageManager

import com.tencent.mm.plugin.appbrand.jsapi.AppBrandAsyncJsApi
import com.tencent.mm.plugin.appbrand.jsapi.AppBrandComponent

import org.json.JSONObject

class SaaAJsApiHasWechatInstall : AppBrandAsyncJsApi<AppBrandComponent>() {

    companion object {
        const val NAME = "hasWechatInstall"
        const val WECHAT = "com.tencent.mm"

        /**
         * Finding package info means true. Only NameNotFoundException maps to false; any other
         * exception propagates.
         */
        fun isInstalled(context: Context) = try {
            context.packageManager.getPackageInfo(WECHAT, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    override fun invoke(component: AppBrandComponent, data: JSONObject, callbackId: Int) {
        // The result is keyed by the API's own name, hasWechatInstall.
        component.callback(callbackId, makeReturnJson("ok", mapOf(NAME to isInstalled(component.context))))
    }
}
