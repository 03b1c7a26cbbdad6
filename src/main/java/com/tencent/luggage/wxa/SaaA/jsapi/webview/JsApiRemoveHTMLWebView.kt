/*
 * Handles removeHTMLWebView by looking up the tagged WebView on the UI thread, taking it out of
 * the container and answering whether it was found.
 */
package com.tencent.luggage.wxa.SaaA.jsapi.webview

import android.webkit.WebView

import com.tencent.mm.plugin.appbrand.jsapi.AppBrandAsyncJsApi
import com.tencent.mm.plugin.appbrand.jsapi.AppBrandComponent

import org.json.JSONObject

/** removeHTMLWebView: the WebView of webviewId leaves the page. */
class JsApiRemoveHTMLWebView : AppBrandAsyncJsApi<AppBrandComponent>() {

    companion object {
        const val NAME = "removeHTMLWebView"
    }

    override fun invoke(component: AppBrandComponent, data: JSONObject, callbackId: Int) {
        component.scheduleToUiThread {
            val webView = JsApiInsertHTMLWebView.find(component, data)
            webView?.let { JsApiInsertHTMLWebView.container(component).removeView(it) }
            // A missing or unknown webviewId answers fail. An id inserted twice needs two removes.
            component.callback(callbackId, makeReturnJson(if (webView == null) "fail:webview not found" else "ok"))
        }
    }
}
