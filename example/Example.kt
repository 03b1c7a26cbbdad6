// The start: the host's part, under Robolectric. It starts the cloud stand-in, points the SDK at it,
// checks -Dkey/-Dsecret, builds the pool and invokes the calls of -Dcalls ("name {json}; ...") on a
// component whose context is an Activity, printing every answer and what the cloud received.
package example

import android.app.Activity
import android.os.Looper
import cloud.CloudServer
import com.tencent.luggage.SaaAMgr.CheckResultRet
import com.tencent.luggage.SaaAMgr.Cgi
import com.tencent.luggage.SaaAMgr.SdkAttrMgr
import com.tencent.luggage.wxa.SaaA.jsapi.SaaAJsApiPoolExt
import com.tencent.luggage.wxaapi.internal.WxaApiImpl
import com.tencent.mm.plugin.appbrand.AppBrandComponentWxaShared
import com.tencent.mm.plugin.appbrand.jsapi.AppBrandAsyncJsApi
import com.tencent.mm.plugin.appbrand.jsapi.AppBrandComponent
import com.tencent.mm.sdk.platformtools.MMApplicationContext
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Calls are separated by semicolons. In each call, the API name runs up to the first space and the
 * rest is its JSON argument. The newline and indentation inside this raw string disappear when
 * each piece is trimmed.
 */
private const val DEFAULT_CALLS = """sdkVersion {}; hasWechatInstall {}; setUserId {"userId": "demo-user"};
    sendSaaAReportData {"ActionCustomized": 12, "Data": "hello"}; login {}; openSaaAActionSheet {}"""

@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun start() {
        // The server binds a free local port and starts while it is being constructed, so its
        // address is ready for Cgi before the manager is built.
        val cloud = CloudServer(File("stubs/cloud-data.json"))
        Cgi.address = cloud.address
        // The context must be set first, because the stubbed key-value store, device id and IPC
        // invoker all read it.
        MMApplicationContext.setContext(RuntimeEnvironment.getApplication())
        WxaApiImpl.Global.wxaAPI = WxaApiImpl()
        val mgr = SdkAttrMgr(System.getProperty("key", "demo-key"), System.getProperty("secret", "demo-secret"))
        val attr = mgr.getAttr()
        val check = mgr.getCheckedResult()
        // Ret is matched to the enum by value. A ret outside the five listed values makes first
        // throw.
        println("check result: ${CheckResultRet.values().first { it.value == check.ret }} ${check.message}")
        println("attributes: $attr")

        val pool = SaaAJsApiPoolExt()
        val service = pool.createForAppService()
        val page = pool.createForPage()
        println("app service APIs: ${service.keys.sorted()}\npage APIs: ${page.keys.sorted()}")
        val component = AppBrandComponentWxaShared(Robolectric.buildActivity(Activity::class.java).setup().get())
        // Trimming and dropping empty pieces skips a trailing semicolon. The index among the
        // remaining calls becomes the callback id, so "login {}; sdkVersion {}" gives ids 0 and 1.
        System.getProperty("calls", DEFAULT_CALLS).split(";").map { it.trim() }.filter { it.isNotEmpty() }
            .forEachIndexed { id, call ->
                val name = call.substringBefore(" ")
                // The app-service pool is searched first, so a name present in both pools runs its
                // app-service API. A call with no space, such as "login", gets "{}" as its
                // argument.
                @Suppress("UNCHECKED_CAST")
                val api = (service[name] ?: page[name]) as AppBrandAsyncJsApi<AppBrandComponent>?
                api?.invoke(component, JSONObject(call.substringAfter(" ", "{}")), id)
                // Idling runs the tasks that APIs posted to the main looper, so their answers are
                // recorded before printing. An answer from another thread may still be missing
                // here.
                shadowOf(Looper.getMainLooper()).idle()
                println("call $call -> ${if (api == null) "no such API" else component.callbacks[id] ?: "(no answer yet)"}")
            }
        Thread.sleep(500) // the reports go up in the background
        // Received holds every request, attribute syncs as well as reports, including the ones
        // that were rejected.
        cloud.received.forEach { (path, body) -> println("cloud received $path $body") }
        cloud.stop()
    }
}
