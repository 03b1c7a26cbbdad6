/*
 * Builds the ordered field list for log id 28026: device model, OS release, a fixed integer field,
 * package name, a fixed string, device id, and then the module's action and data fields.
 * SdkReport.report puts an empty string field in front and hands the list to SdkReportCgi. Null
 * string fields become empty strings, so every field keeps its position.
 */
package com.tencent.luggage.SaaAMgr

import com.tencent.luggage.login.account.WxaAccountManager
import com.tencent.mm.sdk.platformtools.MMApplicationContext

import java.util.ArrayList

data class SdkReport28026(
    var ModuleId: String? = null,
    var Action: SdkReport28026ActionType? = null,
    var ActionCustomized: Int? = null,
    var Data: String? = null,
    var Data2: String? = null,
    var Data3: String? = null,
    var UnitData: Int? = null,
    var ModuleVersion: Int? = null
): SdkReport() {
    override val logId: Int get() = 28026
    override val logItems: ArrayList<LogItem> get() {
        val items = ArrayList<LogItem>()
        // Even the empty list is still queued by SdkReport.report, carrying only the prepended
        // empty field.
        if (this.Action == null && this.ActionCustomized == null) {
            // without an action there is nothing to report
            return items
        }
        items.add(LogItem("FIELD_TYPE_S", android.os.Build.MODEL))
        items.add(LogItem("FIELD_TYPE_S", android.os.Build.VERSION.RELEASE))
        items.add(LogItem("FIELD_TYPE_I", null,  null, 0))
        items.add(LogItem("FIELD_TYPE_S",MMApplicationContext.getPackageName()))
        items.add(LogItem("FIELD_TYPE_S", "1.0.18"))
        items.add(LogItem("FIELD_TYPE_S", WxaAccountManager.getDeviceId()))
        items.add(LogItem("FIELD_TYPE_S", this.ModuleId ?: ""))
        // a predefined action is sent as its ordinal, otherwise the custom action number
        val actionNum: Long = this.Action?.ordinal?.toLong() ?: this.ActionCustomized?.toLong()!!
        items.add(LogItem("FIELD_TYPE_U", null,  actionNum))
        items.add(LogItem("FIELD_TYPE_S",  this.Data ?: ""))
        items.add(LogItem("FIELD_TYPE_U", null,  this.UnitData?.toLong()))
        items.add(LogItem("FIELD_TYPE_S", this.ModuleVersion?.toString() ?: ""))
        items.add(LogItem("FIELD_TYPE_S", this.Data2 ?: ""))
        items.add(LogItem("FIELD_TYPE_S", this.Data3 ?: ""))

        return items
    }
}
