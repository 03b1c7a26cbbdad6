/*
 * Exercises the SDK's mini-program JS APIs under Robolectric, one API family per test, against a
 * resumed Activity and a shared component that records every answer by callback id. TestPlugin is
 * picked up while the pools are built, so the pools carry its "echo" API and its replacement
 * "sdkVersion". Every test goes through call(), which looks the API up in the app-service pool and
 * then the page pool, runs it, and drains the main looper before reading the answer. Started
 * activities, broadcasts, dialogs and the package manager are then checked through Robolectric
 * shadows.
 */
package com.tencent.luggage.wxa.SaaA.jsapi

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.Parcel
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import cloud.CloudServer
import com.tencent.ilink.tdi.b_2
import com.tencent.luggage.SaaAMgr.Cgi
import com.tencent.luggage.SaaAMgr.SdkAttrMgr
import com.tencent.luggage.SaaAMgr.waitFor
import com.tencent.luggage.util.ExtendedSDK
import com.tencent.luggage.wxa.SaaA.plugin.PluginInterface
import com.tencent.luggage.wxa.SaaA.ui.SaaAActionSheet.SaaAActionSheet
import com.tencent.luggage.wxaapi.TdiAuthErrCode
import com.tencent.luggage.wxaapi.internal.WxaApiImpl
import com.tencent.mm.plugin.appbrand.AppBrandComponentWxaShared
import com.tencent.mm.plugin.appbrand.jsapi.AppBrandAsyncJsApi
import com.tencent.mm.plugin.appbrand.jsapi.AppBrandComponent
import com.tencent.mm.plugin.appbrand.jsapi.AppBrandJsApi
import com.tencent.mm.sdk.platformtools.MMApplicationContext
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Listed in the test resources' META-INF/services: adds "echo" and overrides "sdkVersion" once enabled. */
class TestPlugin : PluginInterface {
    /**
     * The flag is false by default, which makes both factory methods return empty lists; JsApiTest
     * sets it in its init block before any pool is built.
     */
    companion object {
        var enabled = false // the example shares this class path
    }
    class Echo : AppBrandAsyncJsApi<AppBrandComponent>() {
        companion object { const val NAME = "echo" }
        /**
         * The answer is the call's data re-serialised by JSONObject, so {"a": 1} comes back as
         * {"a":1} without the space.
         */
        override fun invoke(component: AppBrandComponent, data: JSONObject, callbackId: Int) = component.callback(callbackId, "$data")
    }
    class SdkVersion : AppBrandAsyncJsApi<AppBrandComponent>() {
        companion object { const val NAME = "sdkVersion" }
        /**
         * The answer is the bare string "plugin" rather than errMsg JSON, so a test can tell that
         * this entry took the "sdkVersion" key.
         */
        override fun invoke(component: AppBrandComponent, data: JSONObject, callbackId: Int) = component.callback(callbackId, "plugin")
    }
    /**
     * App service gets both APIs, while the page pool below gets only Echo.
     */
    override fun createJsApisForAppService() = if (enabled) listOf(Echo(), SdkVersion()) else listOf()
    override fun createJsApisForAppPage() = if (enabled) listOf<AppBrandJsApi>(Echo()) else listOf()
}

@RunWith(RobolectricTestRunner::class)
class JsApiTest {
    /**
     * Kotlin runs init blocks and property initializers in declaration order, so this runs before
     * service and page below are created and the plugin is already enabled when they are built.
     */
    init {
        TestPlugin.enabled = true
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * setup() drives the Activity through create, start and resume, so it can start activities and
     * host views.
     */
    private val controller = Robolectric.buildActivity(Activity::class.java).setup()
    private val activity = controller.get()
    private val component = AppBrandComponentWxaShared(activity)
    private val service = SaaAJsApiPoolExt().createForAppService()
    private val page = SaaAJsApiPoolExt().createForPage()
    /**
     * call() pre-increments this counter, so the first call in a test gets id 1, and nextId always
     * holds the id of the latest call.
     */
    private var nextId = 0

    @Before
    fun setUp() = MMApplicationContext.setContext(app)

    /** Invokes an API as the runtime does and gives its answer, null while there is none. */
    private fun call(name: String, data: String = "{}"): String? {
        // The pools are typed as AppBrandJsApi, and every API the tests call here is asynchronous,
        // so the cast exposes invoke.
        @Suppress("UNCHECKED_CAST")
        ((service[name] ?: page[name]) as AppBrandAsyncJsApi<AppBrandComponent>).invoke(component, JSONObject(data), ++nextId)
        // Runs the work an API posted through scheduleToUiThread, so answers produced on the UI
        // thread are in callbacks before they are read.
        shadowOf(Looper.getMainLooper()).idle()
        return component.callbacks[nextId]
    }

    /**
     * For example, ok("login") gives {"errMsg":"login:ok"} and fail("installApp", "filePath
     * invalid") gives {"errMsg":"installApp:fail:filePath invalid"}.
     */
    private fun ok(name: String) = JSONObject().put("errMsg", "$name:ok").toString()
    private fun fail(name: String, why: String) = JSONObject().put("errMsg", "$name:fail:$why").toString()

    /**
     * Builds a real, minimal APK whose manifest declares pkg, so the SDK can read its package
     * name. It needs aapt on the PATH and framework-res at the fixed path below.
     */
    private fun apk(pkg: String, name: String): File {
        val dir = Files.createTempDirectory("apk").toFile()
        File(dir, "AndroidManifest.xml").writeText("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"$pkg\"/>")
        val out = File(app.filesDir, name)
        val aapt = ProcessBuilder("aapt", "package", "-f", "-M", "$dir/AndroidManifest.xml",
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.path).inheritIO().start()
        // This waitFor is Process.waitFor, which returns aapt's exit code.
        assertEquals(0, aapt.waitFor())
        return out
    }

    @Test
    fun poolKeysEachApiByItsNameAndTakesPlugins() {
        assertEquals(17, service.size)
        assertEquals(7, page.size)
        (service + page).forEach { (name, api) -> assertEquals(name, api.name) }
        assertEquals("plugin", call("sdkVersion"))
        assertEquals("{\"a\":1}", call("echo", "{\"a\":1}"))
        // ExtendedSDK.installed is a static set, so the finally block empties it again and later
        // tests see no extended SDK. With "xweb" present, the page pool shrinks to these four
        // keys, the plugin's echo among them.
        ExtendedSDK.installed.add("xweb")
        try {
            assertEquals(setOf("showShareActionSheet", "authorize", "showKeyboard", "echo"), SaaAJsApiPoolExt().createForPage().keys)
        } finally {
            ExtendedSDK.installed.clear()
        }
    }

    @Test
    fun installAppStartsTheInstallerForTheAppsOwnApk() {
        apk(app.packageName, "own.apk")
        assertEquals(ok("installApp"), call("installApp", "{\"filePath\": \"wxfile://own.apk\"}"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The Uri uses the authority "<package>.external.fileprovider" and the "files" root,
        // followed by the file's path relative to filesDir.
        assertEquals("content://${app.packageName}.external.fileprovider/files/own.apk", intent.data.toString())
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
    }

    @Test
    fun installAppFailures() {
        File(app.filesDir, "text.apk").writeText("no apk")
        apk("com.example.other", "other.apk")
        // Four failure cases, in order: no filePath, a missing file, a file that is not an APK,
        // and an APK of another package. None of them may start the installer.
        assertEquals(fail("installApp", "filePath invalid"), call("installApp"))
        assertEquals(fail("installApp", "file is not exist"), call("installApp", "{\"filePath\": \"wxfile://none.apk\"}"))
        assertEquals(fail("installApp", "unable to get apk info"), call("installApp", "{\"filePath\": \"wxfile://text.apk\"}"))
        assertEquals(fail("installApp", "package name is not identical"), call("installApp", "{\"filePath\": \"wxfile://other.apk\"}"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun loginAuthorizesInTheMainProcessUnlessInTheThirdAppScene() {
        WxaApiImpl.Global.hostAppID = "wx1"
        WxaApiImpl.Global.wxaAPI = null
        // In the third-app scene, login answers ok even though wxaAPI is null. The answer carries
        // a code besides errMsg, which is why the test checks it with contains.
        WxaApiImpl.Global.iLinkUserLoginScene = b_2.w.kTdiLoginSceneThirdApp
        assertTrue(call("login")!!.contains("\"errMsg\":\"login:ok\""))

        WxaApiImpl.Global.iLinkUserLoginScene = null
        // Outside that scene, login needs wxaAPI. It fails while wxaAPI is null and again when the
        // auth result is anything but OK.
        assertEquals(fail("login", "internal error"), call("login"))
        WxaApiImpl.Global.wxaAPI = WxaApiImpl()
        assertTrue(call("login")!!.contains("\"errMsg\":\"login:ok\""))
        WxaApiImpl.Global.wxaAPI!!.authErrCode = TdiAuthErrCode.WechatTdi_Auth_Err_System
        assertEquals(fail("login", "internal error"), call("login"))

        val parcel = Parcel.obtain()
        // The value written is one past the last ordinal: two constants give 2, and the parceler
        // must map that to Err_System.
        parcel.writeInt(TdiAuthErrCode.values().size)
        parcel.setDataPosition(0)
        assertEquals(TdiAuthErrCode.WechatTdi_Auth_Err_System, SaaAJsApiLogin.TdiAuthErrCodeParceler.create(parcel))
    }

    @Test
    fun actionSheetOpensWithItsItemsAndCloses() {
        assertEquals(ok("openSaaAActionSheet"), call("openSaaAActionSheet"))
        // The sheet's activity is started from the application, so it shows up on the app's shadow
        // rather than the activity's.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(SaaAActionSheet.SheetActivity::class.java.name, intent.component!!.className)
        controller.pause()
        // The sheet activity is built from the recorded intent. Item 1 is "Close", and clicking it
        // must finish the calling activity.
        Robolectric.buildActivity(SaaAActionSheet.SheetActivity::class.java, intent).setup()
        val sheet = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(listOf("Share", "Close"), sheet.items.map { it.toString() })
        sheet.clickOnItem(1)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun sdkApis() {
        // The server listens on loopback and reads keys, secrets and attributes from this file, a
        // path relative to the working directory. Cgi.address points the SDK's requests at it.
        val cloud = CloudServer(File("stubs/cloud-data.json"))
        Cgi.address = cloud.address
        val mgr = SdkAttrMgr("demo-key", "demo-secret")
        assertEquals(ok("setUserId"), call("setUserId", "{\"userId\": \"js-user\"}"))
        mgr.getAttr()
        // The user id set through JS must appear in base_req of the next attribute request.
        assertEquals("js-user", cloud.received.first().second.getJSONObject("base_req").getString("user_id"))
        // This calls the SDK's own version API directly, with id 0, because the pool's
        // "sdkVersion" is the plugin's.
        SaaAJsApiSdkVersion().invoke(component, JSONObject(), 0)
        assertEquals("1.0.18", JSONObject(component.callbacks[0]!!).getString("sdkVersion"))
        assertEquals(ok("sendSaaAReportData"), call("sendSaaAReportData", "{\"ActionCustomized\": 300, \"Data\": \"js\"}"))
        // The report is sent asynchronously, so the test polls until a received body carries the
        // value 300.
        waitFor { cloud.received.any { it.second.toString().contains("\"uintValue\":300}") } }
        assertEquals(fail("setUserId", "userId is empty"), call("setUserId"))
        assertEquals(fail("sendSaaAReportData", "ActionCustomized is empty"), call("sendSaaAReportData"))
        Thread.sleep(200)
        cloud.stop()
    }

    @Test
    fun intentApis() {
        assertEquals(ok("showShareActionSheet"), call("showShareActionSheet", "{\"text\": \"hi\"}"))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The share text travels inside the chooser's wrapped intent, not on the chooser itself.
        assertEquals("hi", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(ok("chooseMedia"), call("chooseMedia", "{\"mediaType\": [\"video\"]}"))
        val pick = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertEquals(listOf("video/*"), pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        assertEquals(fail("chooseMedia", "mediaType is empty"), call("chooseMedia", "{\"mediaType\": []}"))

        // sendOpenReq and hasWechatInstall depend on whether the package manager knows
        // com.tencent.mm. After that package is installed, the request is sent to it.
        assertEquals(fail("sendOpenReq", "wechat not installed"), call("sendOpenReq", "{\"a\": 1}"))
        assertFalse(JSONObject(call("hasWechatInstall")!!).getBoolean("hasWechatInstall"))
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        assertTrue(JSONObject(call("hasWechatInstall")!!).getBoolean("hasWechatInstall"))
        assertEquals(ok("sendOpenReq"), call("sendOpenReq", "{\"a\": 1}"))
        assertEquals("com.tencent.mm", shadowOf(activity).nextStartedActivity.`package`)

        assertEquals(ok("sendExtNative"), call("sendExtNative", "{\"a\": 1}"))
        assertEquals(ok("sendSaaADataPipe"), call("sendSaaADataPipe", "{\"b\": 2}"))
        // Both APIs broadcast to this app's own package, with the data re-serialised and read here
        // under SaaAJsApiSendExtNative.EXTRA_DATA. They are checked in the order they were sent.
        assertEquals(
            listOf(listOf(SaaAJsApiSendExtNative.ACTION, app.packageName, "{\"a\":1}"), listOf(SaaAJsApiSendSaaADataPipe.ACTION, app.packageName, "{\"b\":2}")),
            shadowOf(app).broadcastIntents.map { listOf(it.action, it.`package`, it.getStringExtra(SaaAJsApiSendExtNative.EXTRA_DATA)) })
        assertEquals(fail("sendExtNative", "data is empty"), call("sendExtNative"))
    }

    @Test
    fun pageApis() {
        assertEquals(ok("insertHTMLWebView"), call("insertHTMLWebView", "{\"webviewId\": 5, \"src\": \"https://a.test/\"}"))
        // The inserted WebView is found in the Activity's content view by its tag, which holds the
        // webviewId.
        val webView = activity.requireViewById<ViewGroup>(android.R.id.content).findViewWithTag<WebView>(5)
        assertEquals("https://a.test/", shadowOf(webView).lastLoadedUrl)
        assertEquals(ok("updateHTMLWebView"), call("updateHTMLWebView", "{\"webviewId\": 5, \"src\": \"https://b.test/\"}"))
        assertEquals("https://b.test/", shadowOf(webView).lastLoadedUrl)
        assertEquals(ok("removeHTMLWebView"), call("removeHTMLWebView", "{\"webviewId\": 5}"))
        assertNull(webView.parent)
        // After removal, the id no longer resolves, so an update fails.
        assertEquals(fail("updateHTMLWebView", "webview not found"), call("updateHTMLWebView", "{\"webviewId\": 5, \"src\": \"https://c.test/\"}"))
        assertEquals(fail("insertHTMLWebView", "webviewId or src is empty"), call("insertHTMLWebView", "{\"src\": \"https://a.test/\"}"))

        assertEquals(ok("showKeyboard"), call("showKeyboard"))
        assertTrue(shadowOf(activity.getSystemService(InputMethodManager::class.java)).isSoftInputVisible)

        for ((scope, button) in listOf("scope.userInfo" to AlertDialog.BUTTON_POSITIVE, "scope.camera" to AlertDialog.BUTTON_NEGATIVE)) {
            // authorize has no answer until a button of its dialog is clicked. Positive grants
            // userInfo and negative denies camera, and the answer then arrives once the looper is
            // drained.
            assertNull(call("authorize", "{\"scope\": \"$scope\"}"))
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The denial message uses "fail " with a space rather than fail()'s form, so it is built
        // inline. nextId - 1 is the first authorize and nextId the second.
        assertEquals(listOf(ok("authorize"), JSONObject().put("errMsg", "authorize:fail auth deny").toString()),
            listOf(component.callbacks[nextId - 1], component.callbacks[nextId]))
        // Only the granted scope is listed: the denied camera scope does not appear at all.
        assertEquals("{\"scope.userInfo\":true}", JSONObject(call("getSetting")!!).getJSONObject("authSetting").toString())
        assertEquals(fail("authorize", "scope is empty"), call("authorize"))

        assertEquals(ok("navigateToMiniProgram"), call("navigateToMiniProgram", "{\"appId\": \"wx2\", \"path\": \"pages/a\", \"extraData\": {\"k\": 1}}"))
        // The component records each request to open a mini program as "appId path extraData".
        assertEquals(listOf("wx2 pages/a {\"k\":1}"), component.opened)
        assertEquals(fail("navigateToMiniProgram", "appId is empty"), call("navigateToMiniProgram"))

        assertEquals(ok("closeApp"), call("closeApp"))
        assertTrue(activity.isFinishing)
    }
}
