/*
 * Serializable shapes of report uploads: typed log items grouped into elements by logId, the batch
 * whose JSON is both posted and cached, and the response with its optional base_resp.
 */
package com.tencent.luggage.SaaAMgr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class LogItem(
    val type: String,
    val strValue: String? = null,
    val uintValue: Long? = null,
    val intValue: Long? = null,
)

@Serializable
data class ReportElement(val logId: Int, val items: ArrayList<LogItem>, val ext: String, var retryCount: Int = 0)

/** Its JSON is what is posted and what is kept in SdkReportCgi.reportCache. */
@Serializable
class ReportData(val list: ArrayList<ReportElement>) {
    /**
     * The default Json leaves out properties that still hold their defaults, so a null value or a
     * retryCount of 0 is absent from the text and restored on decode.
     */
    override fun toString() = Json.encodeToString(serializer(), this)
}

@Serializable
data class ReportResponse(@SerialName("base_resp") val baseResp: BaseResp? = null)
