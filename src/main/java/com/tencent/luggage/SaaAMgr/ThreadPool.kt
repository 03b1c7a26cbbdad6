package com.tencent.luggage.SaaAMgr

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/** Tasks of one tag run one at a time, in order, on that tag's own daemon thread. */
object ThreadPool {
    private val serials = ConcurrentHashMap<String, ScheduledExecutorService>()

    private fun serial(tag: String) = serials.computeIfAbsent(tag) {
        Executors.newSingleThreadScheduledExecutor { Thread(it, tag).apply { isDaemon = true } }
    }

    fun post(runnable: Runnable, tag: String) {
        serial(tag).execute(runnable)
    }

    fun postDelayed(runnable: Runnable, delayMs: Long, tag: String) {
        serial(tag).schedule(runnable, delayMs, TimeUnit.MILLISECONDS)
    }
}
