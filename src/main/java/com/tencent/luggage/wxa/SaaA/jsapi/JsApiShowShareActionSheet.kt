/*
 * Handles showShareActionSheet by sending the call's text to the system share chooser. share is
 * also used by SaaAActionSheet.
 */
package com.tencent.luggage.wxa.SaaA.jsapi

import android.content.Context
import android.content.Intent

import com.tencent.mm.plugin.appbrand.jsapi.AppBrandAsyncJsApi
import com.tencent.mm.plugin.appbrand.jsapi.AppBrandComponent

import org.json.JSONObject

class JsApiShowShareActionSheet : AppBrandAsyncJsApi<AppBrandComponent>() {

    companion object {
        const val NAME = "showShareActionSheet"

        /** Opens the system share chooser for the text. */
        fun share(context: Context, text: String) {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
            // The chooser has no title, and FLAG_ACTIVITY_NEW_TASK allows non-Activity contexts. A
            // missing text key shares "".
            context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    override fun invoke(component: AppBrandComponent, data: JSONObject, callbackId: Int) {
        // The answer is ok once the chooser has been started, not when the user picks a target.
        share(component.context, data.optString("text"))
        component.callback(callbackId, makeReturnJson("ok"))
    }
}
