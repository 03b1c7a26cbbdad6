package com.tencent.luggage.SaaAMgr

import java.util.ArrayList

abstract class SdkReport {
    companion object {
        private const val TAG = "SaaAMgr.SdkReport"
        const val URL_REPORT = "/report/batchmmdatacommreport"
    }

    abstract val logId: Int

    abstract val logItems: ArrayList<LogItem>

    /**
     * Queues this report; with reportNow a batch upload starts at once unless one is already running.
     */
    fun report(reportNow: Boolean = true) {
        // For SdkReport28026 each read of logItems builds a fresh list, so this insert does not
        // carry over to later reads.
        val itemsWithDefaultNumbers = logItems
        // an empty string field always leads the subclass's own items
        itemsWithDefaultNumbers.add(0, LogItem("FIELD_TYPE_S", ""))
        SdkReportCgi.report(logId, itemsWithDefaultNumbers, reportNow)
    }
}
