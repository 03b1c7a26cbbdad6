/*
 * Robolectric tests of the SDK manager, the cloud client and the report queue, run against a local
 * CloudServer fed from stubs/cloud-data.json. Each test points Cgi.address at that server or at
 * UNREACHABLE before building an SdkAttrMgr. It then checks return values, waiter callbacks,
 * SdkReportCgi.reportCache and the bodies the server received for each path. setUp clears the
 * report cache, and tearDown waits until no upload is in flight before stopping the server.
 */
package com.tencent.luggage.SaaAMgr

import android.content.Context
import android.net.ConnectivityManager
import cloud.CloudServer
import com.tencent.mm.sdk.platformtools.MMApplicationContext
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Polls up to 250 times at 20 ms, about 5 s in all, then asserts once more so that a timeout fails
 * the test.
 */
fun waitFor(condition: () -> Boolean) {
    repeat(250) { if (condition()) return else Thread.sleep(20) }
    assertTrue("timed out", condition())
}

/**
 * A loopback port where the tests expect connection failures, seen as a ConnectException.
 */
const val UNREACHABLE = "http://127.0.0.1:1"

@RunWith(RobolectricTestRunner::class)
class SaaAMgrTest {
    /**
     * JUnit makes a new test instance for each test method, so every test gets its own server.
     */
    private val cloud = CloudServer(File("stubs/cloud-data.json"))
    private val sync = "/crosspf/syncsdkattr"

    /**
     * received holds (path, JSON body) pairs in arrival order.
     */
    private fun bodies(path: String) = cloud.received.filter { it.first == path }.map { it.second }
    /**
     * Flattens every posted batch into its elements, so one upload carrying three elements counts
     * as three.
     */
    private fun reports() = bodies(SdkReportCgi.URL_REPORT).flatMap { b -> List(b.getJSONArray("list").length()) { b.getJSONArray("list").getJSONObject(it) } }
    private fun JSONObject.item(i: Int) = getJSONArray("items").getJSONObject(i)
    /**
     * Decodes the cached batch with the default Json, so omitted fields come back as their
     * defaults.
     */
    private fun cached() = Json.decodeFromString(ReportData.serializer(), SdkReportCgi.reportCache).list

    /** Waits until no upload is in flight and its callback has stored what it keeps. */
    private fun settle() {
        // Reads the static isReporting flag through reflection, which is why getBoolean is passed
        // null.
        val reporting = SdkReportCgi::class.java.getDeclaredField("isReporting").apply { isAccessible = true }
        waitFor { !reporting.getBoolean(null) }
        Thread.sleep(100)
    }

    @Before
    fun setUp() {
        MMApplicationContext.setContext(RuntimeEnvironment.getApplication())
        Cgi.address = cloud.address
        // Cleared so that reports cached by an earlier test are not uploaded in this one.
        SdkReportCgi.reportCache = ""
    }

    @After
    fun tearDown() {
        settle()
        cloud.stop()
    }

    @Test
    fun getAttrChecksKeyAndSecretAndReportsTheInit() {
        val mgr = SdkAttrMgr("demo-key", "demo-secret")
        // The CloudServer data gives report_interval_s 300.
        assertEquals(300, mgr.getAttr()!!["report_interval_s"]!!.jsonPrimitive.content.toInt())
        assertEquals(CheckResultRet.Succ.value, mgr.checkResult.ret)
        // The first sync carries base_req and device_info but no last_attr_version yet.
        assertTrue(bodies(sync).single().run { has("base_req") && has("device_info") && !has("last_attr_version") })
        // sdkSign is the HMAC of the raw attr response text under the secret.
        assertEquals(Cgi.sign("demo-secret", mgr.attrResp), mgr.sdkSign)
        waitFor { reports().isNotEmpty() }
        val report = reports().single()
        // Item 0 is expected empty, item 5 holds the SDK version and item 8 holds the action
        // type's ordinal.
        assertEquals(28026, report.getInt("logId"))
        assertEquals("", report.item(0).getString("strValue"))
        assertEquals("1.0.18", report.item(5).getString("strValue"))
        assertEquals(SdkReport28026ActionType.INIT_SDK_SUCC.ordinal, report.item(8).getInt("uintValue"))
    }

    @Test
    fun getAttrFailures() {
        Cgi.address = UNREACHABLE
        val offline = SdkAttrMgr("demo-key", "demo-secret")
        assertNull(offline.getAttr())
        // A connection failure is expected as GetAttrErr with this exact message.
        assertEquals(CommonResp(CheckResultRet.GetAttrErr.value, "sdkkey sdkSecret 校验失败"), offline.checkResult)
        // The init-failure report cannot be uploaded either, so it stays in the cache.
        waitFor { SdkReportCgi.reportCache != "" }
        assertEquals(SdkReport28026ActionType.INIT_SDK_FAIL.ordinal.toLong(), cached().single().items[8].uintValue)

        Cgi.address = cloud.address
        val wrong = SdkAttrMgr("demo-key", "wrong")
        assertNull(wrong.getAttr())
        // The CloudServer rejects the wrong secret with ret -1, and the failure report's item 9
        // carries the ret and the errmsg.
        assertEquals(CommonResp(CheckResultRet.GetAttrErr.value, "invalid sdkkey or sdkSecret, ret -1"), wrong.checkResult)
        waitFor { reports().any { it.item(9).getString("strValue") == "-1 invalid sdkkey or sdkSecret" } }

        assertNull(SdkAttrMgr("", "demo-secret").getAttr())
        // instance() is expected to be the manager that was just built.
        assertEquals(CheckResultRet.SdkKeySecretNull.value, SdkAttrMgr.instance().checkResult.ret)

        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)
        // With no active network, the check is expected to end as NetworkErr.
        shadowOf(connectivity as ConnectivityManager).setActiveNetworkInfo(null)
        assertNull(SdkAttrMgr("demo-key", "demo-secret").getAttr())
        assertEquals(CheckResultRet.NetworkErr.value, SdkAttrMgr.instance().checkResult.ret)
    }

    @Test
    fun cachedAttributesOutliveARestartAndALaterFailure() {
        val first = SdkAttrMgr("demo-key", "demo-secret")
        val attr = first.getAttr()
        settle()
        // With the server stopped, getAttr returns null but checkResult keeps the earlier Succ.
        cloud.stop()
        assertNull(first.getAttr())
        assertEquals(CheckResultRet.Succ.value, first.checkResult.ret)
        // A new manager with the same key reads the cached attributes, and another key has nothing
        // cached.
        assertEquals(attr, SdkAttrMgr("demo-key", "demo-secret").getCurrentAttr())
        assertFalse(SdkAttrMgr("other-key", "demo-secret").initialized())
    }

    @Test
    fun refreshFetchesAgainAndBacksOffAfterFailures() {
        // the refresh never ends: its own server stays up, so that no later test's server gets its port
        val own = CloudServer(File("stubs/cloud-data.json"))
        Cgi.address = own.address
        val syncs = { own.received.filter { it.first == sync }.map { it.second } }
        // Refreshing after a success sends a second sync that carries last_attr_version "3" from
        // the first answer.
        SdkAttrMgr("demo-key", "demo-secret").apply { getAttr() }.refreshAttr()
        waitFor { syncs().size == 2 }
        assertEquals("3", syncs()[1].getString("last_attr_version"))
        // failures come back after 10, 20, 30 ms, where a success waits 5 min
        SdkAttrMgr("demo-key", "wrong").refreshAttr()
        // Six syncs means at least four retries with the wrong secret.
        waitFor { syncs().size >= 6 }
        Thread.sleep(100)
        // Still fewer than 20 syncs after another 100 ms shows the retry delays grow.
        assertTrue(syncs().size < 20)
    }

    @Test
    fun waitersRunOnceTheResultIsKnown() {
        val mgr = SdkAttrMgr("demo-key", "demo-secret")
        val results = LinkedBlockingQueue<CommonResp>()
        // Waiters registered before getAttr get nothing within 200 ms.
        mgr.waitForCheck(false) { results.add(it) }
        mgr.waitForInit { results.add(CommonResp(-100)) }
        assertNull(results.poll(200, TimeUnit.MILLISECONDS))
        mgr.getAttr()
        val first = results.poll(3, TimeUnit.SECONDS)
        // The two waiters may run in either order, so their results are compared as a set.
        assertEquals(setOf(CheckResultRet.Succ.value, -100), setOf(first.ret, results.poll(3, TimeUnit.SECONDS).ret))

        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)
        shadowOf(connectivity as ConnectivityManager).setActiveNetworkInfo(null)
        val restarted = SdkAttrMgr("demo-key", "demo-secret").apply { getAttr() }
        // Offline, but with cached attributes, true is expected to get the NetworkErr and false
        // the Succ from cache with this message.
        restarted.waitForCheck(true) { results.add(it) }
        restarted.waitForCheck(false) { results.add(it) }
        assertEquals(CheckResultRet.NetworkErr.value, results.poll().ret)
        assertEquals(CommonResp(CheckResultRet.Succ.value, "获取缓存成功"), results.poll())
    }

    @Test
    fun userIdIsKeptPerKeyAndPatchedIntoBuiltRequests() {
        val mgr = SdkAttrMgr("demo-key", "demo-secret")
        val json = mgr.getCpaBaseRequest()
        val pb = mgr.getCpaBaseRequestPb()
        // Setting the id after the requests were built still changes both of them.
        mgr.setSaaAUserId("user-1")
        assertEquals("user-1", json.getString("user_id"))
        assertEquals("user-1", pb.user_id)
        // A new manager with the same key keeps the id; another key starts with "".
        assertEquals("user-1", SdkAttrMgr("demo-key", "demo-secret").getCpaBaseRequestPb().user_id)
        assertEquals("", SdkAttrMgr("other-key", "demo-secret").userId)
    }

    @Test
    fun baseCgiDecodesTypedResponsesAndHandsOnErrors() {
        SdkAttrMgr("demo-key", "demo-secret")
        // sync decodes the answer into the given class.
        assertEquals("3", SdkBaseCgi.sync(sync, JSONObject(), null, AttrResponse::class).lastAttrVersion)
        val answers = LinkedBlockingQueue<Pair<String?, AttrResponse?>>()
        SdkBaseCgi.async(SdkBaseCgi.URL_LAUNCH_MODULE, JSONObject(), hashMapOf(), AttrResponse::class) { e, r -> answers.add(e to r) }
        // The CloudServer answers an unknown path with ret -1 and a message naming the path.
        assertEquals(BaseResp(-1, "unknown cgi /crosspf/launchmodule"), answers.poll(3, TimeUnit.SECONDS)!!.second!!.baseResp)
        // The posted body is expected to gain base_req.
        assertTrue(bodies(SdkBaseCgi.URL_LAUNCH_MODULE).single().has("base_req"))

        Cgi.address = UNREACHABLE
        SdkAttrMgr("demo-key", "demo-secret")
        SdkBaseCgi.async(sync, JSONObject(), null, AttrResponse::class) { e, r -> answers.add(e to r) }
        val (error, resp) = answers.poll(3, TimeUnit.SECONDS)!!
        // An unreachable address gives an error string containing ConnectException and a null
        // response.
        assertTrue(error!!.contains("ConnectException") && resp == null)

        // stringify gives JSON text that the default Json decodes back to an equal object.
        val text = SdkBaseCgi.stringify(BaseResp::class, BaseResp(0, "ok"))
        assertEquals(BaseResp(0, "ok"), Json.decodeFromString(BaseResp.serializer(), text))
    }

    @Test
    fun reportsGoInOneBatchAndAFailedBatchGoesWithTheNext() {
        Cgi.address = UNREACHABLE
        SdkAttrMgr("demo-key", "demo-secret")
        SdkReport28026(ActionCustomized = 100, Data = "a").report()
        waitFor { SdkReportCgi.reportCache != "" }
        // The failed upload leaves the element cached with retryCount 1.
        assertEquals(1, cached().single().retryCount)

        Cgi.address = cloud.address
        SdkAttrMgr("demo-key", "demo-secret")
        // reportNow = false queues the element without starting an upload.
        SdkReport28026(ActionCustomized = 101, Data = "b").report(reportNow = false)
        SdkReport28026(ActionCustomized = 102, Data = "c", UnitData = 7).report()
        waitFor { reports().size == 3 }
        // The next upload carries the cached element a first, then the queued b, then c.
        assertEquals(listOf("a", "b", "c"), reports().map { it.item(9).getString("strValue") })
        assertEquals(listOf(100, 101, 102), reports().map { it.item(8).getInt("uintValue") })
        // Item 10 holds UnitData.
        assertEquals(7, reports()[2].item(10).getInt("uintValue"))
        // A successful upload empties the cache.
        waitFor { SdkReportCgi.reportCache == "" }
    }

    @Test
    fun reportRetryRules() {
        // An element already at MAX_RETRY is dropped instead of being sent again.
        val tried = ReportElement(28026, arrayListOf(LogItem("FIELD_TYPE_S", "old")), "", SdkReportCgi.MAX_RETRY)
        SdkReportCgi.reportCache = ReportData(arrayListOf(tried)).toString()
        SdkAttrMgr("demo-key", "demo-secret")
        SdkReport28026(ActionCustomized = 100, Data = "new").report()
        waitFor { SdkReportCgi.reportCache == "" }
        // Only the new element reaches the CloudServer.
        assertEquals("new", reports().single().item(9).getString("strValue"))

        // a ret other than 0 and -2 keeps the batch, -2 drops it too
        SdkAttrMgr("other-key", "demo-secret")
        SdkReport28026(ActionCustomized = 100).report()
        waitFor { SdkReportCgi.reportCache != "" }
        // The rejected batch stays cached with its ActionCustomized of 100.
        assertEquals(100L, cached().single().items[8].uintValue)
        SdkAttrMgr("demo-key", "demo-secret")
        // Log id 1 is unknown to the CloudServer. The existing comment says a -2 answer drops the
        // batch, and this upload also carries the cached element.
        SdkReportCgi.report(1, arrayListOf(LogItem("FIELD_TYPE_S", "unknown log")))
        waitFor { SdkReportCgi.reportCache == "" }
        // Three uploads in all: the first batch, the rejected one and the dropped one.
        assertEquals(3, bodies(SdkReportCgi.URL_REPORT).size)
    }
}
