/*
 * Handles authorize by asking the user, in a dialog on the UI thread, whether a scope may be used.
 * An allowed scope is recorded in a JSON object kept as one string in the MMKV store, and
 * getSetting reads that object through granted(). Deny leaves the store unchanged, and the call is
 * answered only after a button is tapped.
 */
package com.tencent.luggage.wxa.SaaA.jsapi

import android.app.AlertDialog

import com.tencent.mm.plugin.appbrand.jsapi.AppBrandAsyncJsApi
import com.tencent.mm.plugin.appbrand.jsapi.AppBrandComponent
import com.tencent.mm.sdk.platformtools.MultiProcessMMKV

import org.json.JSONObject

class SaaAJsApiAuthorize : AppBrandAsyncJsApi<AppBrandComponent>() {

    companion object {
        const val NAME = "authorize"
        private const val KEY = "authSetting"

        /**
         * The store is fetched again on every use under this fixed name.
         */
        private fun store() = MultiProcessMMKV.getMMKV("SaaA.SaaAJsApiAuthorize", 2)

        /** The scopes the user allowed, as {"scope": true}. */
        fun granted() = JSONObject(store().getString(KEY, "{}"))
    }

    override fun invoke(component: AppBrandComponent, data: JSONObject, callbackId: Int) {
        val scope = data.optString("scope")
        // An empty scope is refused before any dialog is shown.
        if (scope.isEmpty()) {
            component.callback(callbackId, makeReturnJson("fail:scope is empty"))
            return
        }
        // setCancelable(false) means back or an outside tap cannot dismiss the dialog, so the
        // answer always comes from one of the two buttons.
        component.scheduleToUiThread {
            AlertDialog.Builder(component.context)
                .setMessage("Allow this mini program to use $scope?")
                .setCancelable(false)
                .setPositiveButton("Allow") { _, _ ->
                    store().putString(KEY, granted().put(scope, true).toString()).commit()
                    // The earlier scopes stay in the object and this one is set to true, for
                    // example {"a":true} becomes {"a":true,"b":true}.
                    component.callback(callbackId, makeReturnJson("ok"))
                }
                .setNegativeButton("Deny") { _, _ -> component.callback(callbackId, makeReturnJson("fail auth deny")) }
                .show()
        }
    }
}
