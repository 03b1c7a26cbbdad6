/*
 * Implements openSaaAActionSheet. It posts a show of the shared SaaAActionSheet instance to the UI
 * thread and replies "ok" at once, so the reply can arrive before the sheet is visible. A null
 * component gets no reply.
 */
package com.tencent.luggage.wxa.SaaA.jsapi

import com.tencent.luggage.wxa.SaaA.ui.SaaAActionSheet.SaaAActionSheet
import com.tencent.mm.plugin.appbrand.AppBrandComponentWxaShared
import com.tencent.mm.plugin.appbrand.jsapi.AppBrandAsyncJsApi

import org.json.JSONObject

class SaaAJsApiOpenSaaAActionSheet : AppBrandAsyncJsApi<AppBrandComponentWxaShared>() {


    override fun invoke(component: AppBrandComponentWxaShared?, data: JSONObject, callbackId: Int) {
        if (component == null) {
            return
        }
        val saaAActionSheet = SaaAActionSheet.getInstance()
        // The show is posted rather than called directly, because it updates UI and this method
        // may run off the UI thread.
        component.scheduleToUiThread( Runnable { saaAActionSheet.show() })
        component.callback(callbackId, makeReturnJson("ok"))
    }

    companion object {
        const val NAME = "openSaaAActionSheet"
        const val CTRL_INDEX = 2010
    }

}
