/*
 * Handles showKeyboard by asking the input method manager, on the UI thread, to show the soft
 * keyboard for the Activity's focused view. It answers ok from that same block.
 */
package com.tencent.luggage.wxa.SaaA.jsapi

import android.app.Activity
import android.view.inputmethod.InputMethodManager

import com.tencent.mm.plugin.appbrand.jsapi.AppBrandAsyncJsApi
import com.tencent.mm.plugin.appbrand.jsapi.AppBrandComponent

import org.json.JSONObject

class SaaAJsApiShowKeyboard : AppBrandAsyncJsApi<AppBrandComponent>() {

    companion object {
        const val NAME = "showKeyboard"
    }

    override fun invoke(component: AppBrandComponent, data: JSONObject, callbackId: Int) {
        // The cast runs before anything is scheduled, so a context that is not an Activity throws
        // on the calling thread.
        val activity = component.context as Activity
        component.scheduleToUiThread {
            // When nothing has focus, the window's decor view is used instead.
            val view = activity.currentFocus ?: activity.window.decorView
            // A null manager and a refused request both still answer ok, because the result is not
            // checked.
            activity.getSystemService(InputMethodManager::class.java)?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
            component.callback(callbackId, makeReturnJson("ok"))
        }
    }
}
