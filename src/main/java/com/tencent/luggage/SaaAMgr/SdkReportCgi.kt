/*
 * Queues report elements in memory and uploads them in batches, merged with elements persisted in
 * MultiProcessMMKV from earlier failed uploads. isReporting lets only one upload run at a time.
 * Elements queued meanwhile wait in reportItems until the callback starts the next batch. Each
 * element counts its tries and is dropped once it reaches MAX_RETRY. A ret of 0 or -2 clears the
 * cache, and any other outcome writes the batch back to reportCache.
 */
package com.tencent.luggage.SaaAMgr

import com.tencent.mm.sdk.platformtools.Log
import com.tencent.mm.sdk.platformtools.MultiProcessMMKV

import kotlinx.serialization.json.Json

import okhttp3.Response

import java.util.ArrayList

object SdkReportCgi {
    const val TAG = "SaaAMgr.SdkReportCgi"
    const val URL_REPORT = "/report/batchmmdatacommreport"
    const val MAX_RETRY = 5

    private var isReporting: Boolean = false
    private val reportItems: ArrayList<ReportElement> = ArrayList<ReportElement>()
    /**
     * If getMMKV yields null, reportCache always reads as an empty string and writes are lost.
     */
    private val mmkv: MultiProcessMMKV? by lazy { MultiProcessMMKV.getMMKV(TAG, 2) }
    var reportCache: String
        get() = mmkv?.getString("reportCache", "")?: ""
        set(value) {
            mmkv?.putString("reportCache", value)
            mmkv?.commit()
        }

    /**
     * Queues the items; with reportNow a batch upload starts at once unless one is already running.
     */
    fun report(logid: Int, items: ArrayList<LogItem>, reportNow: Boolean = true) {
        val reportItem = ReportElement(logid, items, "")
        this.reportItems.add(reportItem)
        // With reportNow false the element waits for a later report or batchReport call.
        if (reportNow && !this.isReporting) {
            batchReport()
        }
        return
    }

    fun batchReport() {
        if (reportItems.size == 0 || isReporting) {
            return
        }
        isReporting = true
        val attrMgr = SdkAttrMgr.instance()
        // items left over from failed uploads are sent together with the new ones
        val data = if (this.reportCache == "") ReportData(ArrayList<ReportElement>())
            else Json { ignoreUnknownKeys = true }.decodeFromString(ReportData.serializer(), this.reportCache)
        for (item in this.reportItems) {
            data.list.add(item)
        }
        this.reportItems.clear()
        // items that were tried MAX_RETRY times are dropped, the rest count one more try
        for (reverseInd in (data.list.size - 1) downTo 0) {
            val item = data.list[reverseInd]
            if (item.retryCount >= MAX_RETRY) {
                data.list.remove(item)
            } else {
                item.retryCount += 1
            }
        }
        attrMgr.cgi.callCloudAsync(URL_REPORT, data, null) { errMsg: String?, resp: Response? ->
            this.isReporting = false
            if (errMsg != null) {
                // keep the batch for the next upload
                this.reportCache = data.toString()
                return@callCloudAsync
            } else {
                try {
                    val rspStr = resp?.body()!!.string()
                    Log.i(TAG, "respStr: ${rspStr}")
                    val respObj = Json { ignoreUnknownKeys = true }.decodeFromString(ReportResponse.serializer(), rspStr)
                    // ret 0 and ret -2 both count as done
                    if (respObj.baseResp?.ret != 0 && respObj.baseResp?.ret != -2) {
                        this.reportCache = data.toString()
                    } else {
                        this.reportCache = ""
                    }
                } catch(e: Exception) {
                    Log.e(TAG, e.toString())
                    android.util.Log.e(TAG, e.toString())
                    this.reportCache = data.toString()
                }
            }
            // Sends the elements that were queued while this upload was in flight.
            if (this.reportItems.size > 0) batchReport()
        }
    }
}
