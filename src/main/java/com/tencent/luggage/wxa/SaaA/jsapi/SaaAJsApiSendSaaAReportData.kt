/*
 * Handles sendSaaAReportData by turning the call's fields into an SdkReport28026 and reporting it,
 * then answering ok. Only the presence of ActionCustomized is checked.
 */
package com.tencent.luggage.wxa.SaaA.jsapi

import com.tencent.luggage.SaaAMgr.SdkReport28026
import com.tencent.mm.plugin.appbrand.jsapi.AppBrandAsyncJsApi
import com.tencent.mm.plugin.appbrand.jsapi.AppBrandComponent

import org.json.JSONObject

class SaaAJsApiSendSaaAReportData : AppBrandAsyncJsApi<AppBrandComponent>() {

    companion object {
        const val NAME = "sendSaaAReportData"
    }

    override fun invoke(component: AppBrandComponent, data: JSONObject, callbackId: Int) {
        if (!data.has("ActionCustomized")) {
            component.callback(callbackId, makeReturnJson("fail:ActionCustomized is empty"))
            return
        }
        // A missing key gives null rather than 0. A present value that is not a number gives 0, so
        // "7" becomes 7 and "x" becomes 0.
        fun int(name: String) = if (data.has(name)) data.optInt(name) else null
        // Missing string fields are passed as "" by optString. The tests find Data at item 9 and
        // ActionCustomized at item 8 of the report.
        SdkReport28026(
            ModuleId = data.optString("ModuleId"),
            ActionCustomized = int("ActionCustomized"),
            Data = data.optString("Data"),
            Data2 = data.optString("Data2"),
            Data3 = data.optString("Data3"),
            UnitData = int("UnitData"),
            ModuleVersion = int("ModuleVersion")
        ).report()
        component.callback(callbackId, makeReturnJson("ok"))
    }
}
