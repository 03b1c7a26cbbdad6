/*
 * Supplies the extra JS APIs for the app service and for pages, each returned as a map keyed by
 * API name. The built-in APIs go in first, then each PluginInterface found by ServiceLoader adds
 * its own. Because the map is keyed by name, a plugin API with a built-in's name replaces it.
 * Pages get the HTML web view insert, update and remove APIs only when the "xweb" extended SDK is
 * absent. A failure during plugin loading is logged and swallowed, and the entries added before it
 * are kept.
 */
package com.tencent.luggage.wxa.SaaA.jsapi

import android.util.Log

import com.tencent.luggage.util.ExtendedSDK
import com.tencent.luggage.wxa.SaaA.jsapi.webview.JsApiInsertHTMLWebView
import com.tencent.luggage.wxa.SaaA.jsapi.webview.JsApiRemoveHTMLWebView
import com.tencent.luggage.wxa.SaaA.jsapi.webview.JsApiUpdateHTMLWebView
import com.tencent.luggage.wxa.SaaA.plugin.PluginInterface
import com.tencent.luggage.wxa.standalone_open_runtime.jsapi.WxaJsApiPool
import com.tencent.mm.plugin.appbrand.jsapi.AppBrandJsApi

import java.util.ServiceLoader

class SaaAJsApiPoolExt : WxaJsApiPool.JsApiPoolFactoryExtension {

    private val TAG = "SaaAJsApiPoolExt"

    override fun createForAppService(): Map<String, AppBrandJsApi> {
        // Each put is keyed by it.name, so when two entries share a name the later one wins.
        val jsApis = hashMapOf<String, AppBrandJsApi>()
        (listOf<AppBrandJsApi>(
            JsApiShowShareActionSheet(),
            JsApiNavigateToMiniProgramSaaA(),
            JsApiChooseMedia(),
            SaaAJsApiGetSetting(),
            SaaAJsApiAuthorize(),
            SaaAJsApiInstallApp(),
            SaaAJsApiSendExtNative(),
            SaaAJsApiSendOpenReq(),
            SaaAJsApiSdkVersion(),
            SaaAJsApiSendSaaADataPipe(),
            SaaAJsApiCloseApp(),
            SaaAJsApiSendSaaAReportData(),
            SaaAJsApiSetUserId(),
            SaaAJsApiHasWechatInstall(),
            SaaAJsApiOpenSaaAActionSheet(),
            SaaAJsApiLogin(),
        )).forEach{ jsApis.put(it.name, it) }

        // An exception from any plugin stops the loop, so later plugins add nothing, but earlier
        // entries stay.
        try {
            ServiceLoader.load(PluginInterface::class.java).forEach {
                it.createJsApisForAppService().forEach { e: AppBrandJsApi ->
                    Log.i(TAG, "put createJsApisForAppService ${e.name}")
                    // Each entry is logged to both the Android log and the platform log, so it
                    // shows up in either.
                    com.tencent.mm.sdk.platformtools.Log.i(TAG, "put createJsApisForAppService ${e.name}")
                    jsApis.put(e.name, e)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "createJsApisForAppService put err: $e")
            com.tencent.mm.sdk.platformtools.Log.e(TAG, "createJsApisForAppService put err: $e")
        }

        return jsApis
    }

    override fun createForPage(): Map<String, AppBrandJsApi> {
        val jsApis = hashMapOf<String, AppBrandJsApi>()
        (listOf<AppBrandJsApi>(
            JsApiShowShareActionSheet(),
            SaaAJsApiAuthorize(),
            SaaAJsApiShowKeyboard()
        )).forEach{ jsApis.put(it.name, it) }
        // These three APIs are left out when the "xweb" SDK is present.
        if (!ExtendedSDK.has("xweb")) {
            (listOf<AppBrandJsApi>(
                JsApiInsertHTMLWebView(),
                JsApiUpdateHTMLWebView(),
                JsApiRemoveHTMLWebView()
            )).forEach{ jsApis.put(it.name, it) }
        }
        try {
            ServiceLoader.load(PluginInterface::class.java).forEach {
                it.createJsApisForAppPage().forEach { e: AppBrandJsApi ->
                    Log.i(TAG, "createJsApisForAppPage ${e.name}")
                    com.tencent.mm.sdk.platformtools.Log.i(TAG, "createJsApisForAppPage put ${e.name}")
                    jsApis.put(e.name, e)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "createJsApisForAppPage put err: $e")
            com.tencent.mm.sdk.platformtools.Log.e(TAG, "createJsApisForAppPage put err: $e")

        }
        // The map may hold only the built-in entries if plugin loading failed.
        return jsApis
    }
}
