/*
 * Handles insertHTMLWebView by checking webviewId and src, then, on the UI thread, adding to the
 * page's content view a WebView that is tagged with the id and loading src. The remove and update
 * APIs find that view again through container and find.
 */
package com.tencent.luggage.wxa.SaaA.jsapi.webview

import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebView

import com.tencent.mm.plugin.appbrand.jsapi.AppBrandAsyncJsApi
import com.tencent.mm.plugin.appbrand.jsapi.AppBrandComponent

import org.json.JSONObject

/** insertHTMLWebView: a system WebView showing src, tagged with webviewId, in the page's view container. */
class JsApiInsertHTMLWebView : AppBrandAsyncJsApi<AppBrandComponent>() {

    companion object {
        const val NAME = "insertHTMLWebView"

        /**
         * requireViewById throws if the Activity has no android.R.id.content view, and the context
         * must be an Activity.
         */
        fun container(component: AppBrandComponent): ViewGroup =
            (component.context as Activity).requireViewById(android.R.id.content)

        /**
         * The tag is matched with equals against the boxed Int. A missing webviewId searches for
         * -1. When two views share an id, the first in traversal order is returned.
         */
        fun find(component: AppBrandComponent, data: JSONObject): WebView? =
            container(component).findViewWithTag<WebView>(data.optInt("webviewId", -1))
    }

    override fun invoke(component: AppBrandComponent, data: JSONObject, callbackId: Int) {
        val src = data.optString("src")
        // Both values are required, and the check happens before any UI work is scheduled.
        if (!data.has("webviewId") || src.isEmpty()) {
            component.callback(callbackId, makeReturnJson("fail:webviewId or src is empty"))
            return
        }
        // The WebView is created on the UI thread.
        component.scheduleToUiThread {
            val webView = WebView(component.context)
            // An Int tag is stored so that find, which looks up an equal Int, matches it.
            webView.tag = data.optInt("webviewId")
            webView.loadUrl(src)
            container(component).addView(webView)
            component.callback(callbackId, makeReturnJson("ok"))
        }
    }
}
