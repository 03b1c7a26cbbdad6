package com.tencent.luggage.wxa.SaaA.plugin

import com.tencent.mm.plugin.appbrand.jsapi.AppBrandJsApi

/**
 * Implemented by the app that embeds the SDK and listed in its META-INF/services: SaaAJsApiPoolExt
 * adds these APIs to its pools, over built-in ones of the same name.
 */
interface PluginInterface {
    fun createJsApisForAppService(): List<AppBrandJsApi>

    fun createJsApisForAppPage(): List<AppBrandJsApi>
}
