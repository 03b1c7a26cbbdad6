/*
 * Handles updateHTMLWebView by loading a new src into the WebView tagged with webviewId, on the UI
 * thread, and answering whether that WebView was found.
 */
package com.tencent.luggage.wxa.SaaA.jsapi.webview

import android.webkit.WebView

import com.tencent.mm.plugin.appbrand.jsapi.AppBrandAsyncJsApi
import com.tencent.mm.plugin.appbrand.jsapi.AppBrandComponent

import org.json.JSONObject

/** updateHTMLWebView: the WebView of webviewId loads a new src. */
class JsApiUpdateHTMLWebView : AppBrandAsyncJsApi<AppBrandComponent>() {

    companion object {
        const val NAME = "updateHTMLWebView"
    }

    override fun invoke(component: AppBrandComponent, data: JSONObject, callbackId: Int) {
        val src = data.optString("src")
        // Only src is checked up front. A missing webviewId searches for tag -1 and answers not
        // found.
        if (src.isEmpty()) {
            component.callback(callbackId, makeReturnJson("fail:src is empty"))
            return
        }
        component.scheduleToUiThread {
            val webView = JsApiInsertHTMLWebView.find(component, data)
            webView?.loadUrl(src)
            component.callback(callbackId, makeReturnJson(if (webView == null) "fail:webview not found" else "ok"))
        }
    }
}
