/*
 * Fetches an SDK attribute configuration from a cloud endpoint, stores it per sdkKey, and tracks a
 * validation status for it. The constructor registers the instance as the companion's singleton.
 * getAttr builds a JSON request from lazily cached base-request and device-info objects and sends
 * it through cgi.callCloud. On success it persists the raw response and sign header to MMKV, which
 * initialized() and getCurrentAttr read back. checkResult starts at NotStart and is overwritten by
 * getAttr outcomes, while refreshAttr reschedules itself on a tagged thread pool and waitForCheck
 * and waitForInit poll every 100 ms.
 */
package com.tencent.luggage.SaaAMgr

import android.os.Build
import com.tencent.luggage.login.account.WxaAccountManager
import com.tencent.mm.protocal.protobuf.CpaBaseRequest
import com.tencent.mm.protocal.protobuf.CpaDeviceInfo
import com.tencent.mm.sdk.platformtools.Log
import com.tencent.mm.sdk.platformtools.MMApplicationContext
import com.tencent.mm.sdk.platformtools.MultiProcessMMKV
import com.tencent.mm.sdk.platformtools.NetStatusUtil
import kotlinx.serialization.json.Json
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

class SdkAttrMgr(
        private val sdkKey: String,
        private val sdkSecret: String,
) {
    init {
        // Each construction replaces the singleton, so instance() returns the latest manager and
        // throws UninitializedPropertyAccessException if none was ever constructed.
        setInstance(this)
    }

    companion object {
        private lateinit var attrmgr: SdkAttrMgr

        private fun setInstance(sdkAttrMgr: SdkAttrMgr) {
            attrmgr = sdkAttrMgr
        }

        fun instance(): SdkAttrMgr {
            return attrmgr
        }
    }

    /**
     * Counts consecutive failed fetches in refreshAttr, resets to zero on success, and lengthens
     * the retry delay; network and server failures share the same counter.
     */
    private var errorCount = 0L
    private val TAG = "SaaAMgr.SdkAttrMgr"
    var allowCloudUpdate: Boolean = true

    /**
     * These four request parts are built once on first use; after that only user_id is changed,
     * through setSaaAUserId.
     */
    private var cpaBaseRequestObj: JSONObject? = null

    private var deviceInfoObj: JSONObject? = null

    private var cpaBaseRequestPb: CpaBaseRequest? = null

    private var deviceInfoPb: CpaDeviceInfo? = null

    private val mmkv: MultiProcessMMKV? by lazy {
        MultiProcessMMKV.getMMKV(TAG, 2)
    }
    val cgi: Cgi by lazy {
        Log.i(TAG,"cgi init")
        // An empty secret or key is passed as the literal text "null", so Cgi never receives an
        // empty value; note the secret goes first and the key second.
        Cgi(if (sdkSecret != "") sdkSecret else "null", if (sdkKey != "") sdkKey else "null");
    }

    private var currentAttrResponse: AttrResponse? = null

    fun getCurrentAttr(): Attr? {
        if (initialized()) {
            Log.i(TAG, "has cache")
            // When a response is persisted, it is decoded again on every call, so a response
            // cached by an earlier process is returned; otherwise the in-memory copy from the last
            // successful getAttr is used.
            currentAttrResponse = Json { ignoreUnknownKeys = true }
                    .decodeFromString(AttrResponse.serializer(), this.attrResp)
            return currentAttrResponse!!.attr
        }
        return currentAttrResponse?.attr
    }

    /**
     * user_id is read from MMKV when the object is first built and is patched later by
     * setSaaAUserId.
     */
    fun getCpaBaseRequest(): JSONObject {
        if (cpaBaseRequestObj == null) {
            cpaBaseRequestObj = JSONObject()
            cpaBaseRequestObj!!.put("sdk_version", "1.0.18")
            cpaBaseRequestObj!!.put("bundle_id", "")
            val manager = MMApplicationContext.getContext().packageManager
            val packageInfo = manager.getPackageInfo(MMApplicationContext.getContext().packageName, 0)
            cpaBaseRequestObj!!.put("package_name", packageInfo.packageName)
            cpaBaseRequestObj!!.put("app_version", packageInfo.versionName)
            cpaBaseRequestObj!!.put("user_id", userId)
            cpaBaseRequestObj!!.put("arch_version", 1)
        }
        return cpaBaseRequestObj as JSONObject
    }

    /**
     * Protobuf form of the base request; it carries the same values as the JSON form except
     * bundle_id and arch_version.
     */
    fun getCpaBaseRequestPb(): CpaBaseRequest {
        if (cpaBaseRequestPb == null) {
            val manager = MMApplicationContext.getContext().packageManager
            val packageInfo = manager.getPackageInfo(MMApplicationContext.getContext().packageName, 0)
            cpaBaseRequestPb = CpaBaseRequest().apply {
                sdk_version = "1.0.18"
                package_name = packageInfo.packageName
                app_version = packageInfo.versionName
                user_id = userId
            }
        }
        return cpaBaseRequestPb as CpaBaseRequest
    }

    /**
     * Built once from Build constants and the account manager's device id, so later calls reuse
     * the first values.
     */
    fun getDeviceInfo(): JSONObject {
        if (deviceInfoObj == null) {
            deviceInfoObj = JSONObject()
            deviceInfoObj!!.put("device_model", Build.MODEL)
            deviceInfoObj!!.put("device_release", Build.VERSION.RELEASE)
            deviceInfoObj!!.put("device_type", "android-${Build.VERSION.SDK_INT}")
            deviceInfoObj!!.put("device_id", WxaAccountManager.getDeviceId())
        }
        return deviceInfoObj as JSONObject
    }

    fun getDeviceInfoPb(): CpaDeviceInfo {
        if (deviceInfoPb == null) {
            deviceInfoPb = CpaDeviceInfo().apply {
                device_id = WxaAccountManager.getDeviceId()
                device_model = Build.MODEL
                device_release = Build.VERSION.RELEASE
                device_type = "android-${Build.VERSION.SDK_INT}"
            }
        }
        return deviceInfoPb as CpaDeviceInfo
    }

    /**
     * Blocking call that returns null on any failure, checking in order for missing credentials,
     * no network, and then request or server errors.
     */
    fun getAttr(last_attr_version: String? = ""): Attr? {
        if (sdkKey.isEmpty() || sdkSecret.isEmpty()) {
            if(checkResult.ret  == CheckResultRet.NotStart.value) {
                SdkReport28026(
                    Action = SdkReport28026ActionType.INIT_SDK_FAIL,
                    UnitData = 0
                ).report()
            }
            // Clearing the persisted response makes initialized() false.
            checkResult = CommonResp(CheckResultRet.SdkKeySecretNull.value, "sdkkey 或 sdkSecret 为空")
            this.attrResp = ""
            return null
        }
        if(!NetStatusUtil.isConnected(MMApplicationContext.getContext())) {
            if(checkResult.ret  == CheckResultRet.NotStart.value) {
                SdkReport28026(
                    Action = SdkReport28026ActionType.INIT_SDK_FAIL,
                    UnitData = 6
                ).report()
            }
            // Unlike the other failures, this leaves the persisted response untouched, and
            // refreshAttr reads the NetworkErr code to choose its shorter back-off.
            checkResult = CommonResp(CheckResultRet.NetworkErr.value, "网络连接失败，请检查你的网络设置")
            return null
        }
        // Marks a fetch in flight so refreshAttr skips overlapping requests; it is cleared after
        // the try/catch on both the success and exception paths.
        isRefresh.set(true)
        val reqObj = JSONObject().apply {
            // Both null and the default empty value omit the field.
            if (!last_attr_version.isNullOrEmpty()) {
                put("last_attr_version", last_attr_version)
            }

            put("base_req", getCpaBaseRequest())
            put("device_info", getDeviceInfo())
        }

        Log.i(TAG, "reqObj: $reqObj")
        var attr: Attr? = null
        try {
            val header = hashMapOf("x-wx-donut-protocol-version" to "2");
            val ret = cgi.callCloud(
                    "/crosspf/syncsdkattr", reqObj, header
            )
            // Taken after callCloud returns, so the reported cost covers reading and decoding the
            // body, not the network round trip.
            val syncStart = System.currentTimeMillis()
            val respStr = ret.body()!!.string()
            Log.i(TAG, "respStr: $respStr")
            val sign = ret.header("x-wx-donut-sign") ?: ""

            val json = Json { ignoreUnknownKeys = true }
            val resp = json.decodeFromString(AttrResponse.serializer(), respStr)
            // A baseResp ret of 0 means success; anything else is handled as a server error.
            if (resp.baseResp.ret == 0) {
                attrResp = respStr
                sdkSign = sign
                attr = resp.attr
                currentAttrResponse = resp
                // The init success or failure report is sent only while the status is still
                // NotStart, so only the first outcome is reported.
                if (checkResult.ret == CheckResultRet.NotStart.value) {
                    val costTimeMs = (System.currentTimeMillis() - syncStart).toInt()
                    SdkReport28026(
                        Action = SdkReport28026ActionType.INIT_SDK_SUCC,
                        UnitData = costTimeMs
                    ).report()
                }
                checkResult = CommonResp(CheckResultRet.Succ.value);
            } else {
                if(checkResult.ret  == CheckResultRet.NotStart.value) {
                    SdkReport28026(
                        Action = SdkReport28026ActionType.INIT_SDK_FAIL,
                        UnitData = 1,
                        Data = "${resp.baseResp.ret} ${resp.baseResp.errmsg}"
                    ).report()
                }
                // Once a check has succeeded, later server errors keep the Succ status and the
                // persisted response.
                if (checkResult.ret != CheckResultRet.Succ.value) {
                    checkResult = CommonResp(CheckResultRet.GetAttrErr.value,"${resp.baseResp.errmsg}, ret ${resp.baseResp.ret}");
                    this.attrResp = ""
                }
            }
        } catch (e: Exception) {
            val msg = "post http reqeust fail: $e, sdkkey:$sdkKey"
            Log.e(TAG, msg)
            android.util.Log.e(TAG, msg)
            if(checkResult.ret  == CheckResultRet.NotStart.value) {
                SdkReport28026(
                    Action = SdkReport28026ActionType.INIT_SDK_FAIL,
                    UnitData = 1,
                    Data = msg
                ).report()
            }
            // As in the server-error branch, an exception does not clear a status that has already
            // succeeded.
            if (checkResult.ret != CheckResultRet.Succ.value) {
                checkResult = CommonResp(CheckResultRet.GetAttrErr.value, "sdkkey sdkSecret 校验失败");
                this.attrResp = ""
            }
        }
        isRefresh.set(false)
        return attr
    }

    /**
     * The response lives in MMKV, so this can be true from process start, before any fetch.
     */
    fun initialized(): Boolean {
        return this.attrResp.isNotEmpty()
    }

    private val CHECK_SERIAL_TAG = "SdkAttrMgr-Check"
    private val INIT_SERIAL_TAG = "SdkAttrMgr-Init"
    private val isRefresh = AtomicBoolean(false)
    var checkResult = CommonResp(CheckResultRet.NotStart.value, "还未校验")

    fun getCheckedResult(): CommonResp {
        return checkResult
    }

    private val REFRESH_SERIAL_TAG = "SdkAttrMgr-Refresh"
    /**
     * 5 * 60 * 1000 = 300000 ms, used as the normal refresh interval and as the upper bound for
     * error delays.
     */
    private var retryTime = 5 * 60 * 1000L  // 5 min

    /**
     * Each call starts its own self-rescheduling loop. With other errors the delay is min(300000,
     * 10 * errorCount) ms, so the fifth consecutive failure waits 50 ms. With network errors the
     * third consecutive failure waits min(60000, 3000) = 3000 ms.
     */
    fun refreshAttr() {
        ThreadPool.post(object : Runnable {
            override fun run() {
                Log.i(TAG, "refreshAttr in ThreadPool?");
                // With missing credentials the loop stops without rescheduling.
                if (sdkKey.isEmpty() || sdkSecret.isEmpty()) {
                    return
                }
                if(!isRefresh.get()) {
                    val attr = getAttr(currentAttrResponse?.lastAttrVersion)
                    if (attr == null) {
                        var time = retryTime
                        if (checkResult.ret == CheckResultRet.NetworkErr.value) {
                            // network failures back off by 1s per error, capped at 1 min
                            time = 60 * 1000L
                            errorCount += 1
                            time=Math.min(
                                time,
                                1000 * errorCount
                            )
                        } else {
                            errorCount += 1
                            time=Math.min(
                                time,
                                10 * errorCount
                            )
                        }
                        ThreadPool.postDelayed(this, time, REFRESH_SERIAL_TAG);
                        return
                    } else {
                        errorCount = 0
                    }
                }
                // Reached after a success, or when a fetch was already in flight, and waits the
                // full interval.
                ThreadPool.postDelayed(this, retryTime, REFRESH_SERIAL_TAG);
            }
        }, REFRESH_SERIAL_TAG)
    }

    /**
     * Writing to MMKV first means request objects that are not yet built pick up the new id;
     * objects already built are patched in place.
     */
    fun setSaaAUserId(userid: String) {
        this.userId = userid
        cpaBaseRequestObj?.put("user_id", this.userId)
        cpaBaseRequestPb?.user_id = this.userId
    }

    /**
     * Stored under a key suffixed with sdkKey, so each key has its own entry. When MMKV is
     * unavailable, reads return empty and writes are dropped.
     */
    var attrResp: String
        get() {
            return mmkv?.getString("sdkAttrResp_${sdkKey}", "") ?: ""
        }
        set(value) {
            mmkv?.let {
                it.putString("sdkAttrResp_${sdkKey}", value)
            }
            mmkv?.commit()
        }

    var sdkSign: String
        get() {
            return mmkv?.getString("sdkSign_${sdkKey}", "") ?: ""
        }
        set(value) {
            mmkv?.let {
                it.putString("sdkSign_${sdkKey}", value)
            }
            mmkv?.commit()
        }
    var userId: String
        get() {
            return mmkv?.getString("userId_${sdkKey}", "") ?: ""
        }
        set(value) {
            mmkv?.let {
                it.putString("userId_${sdkKey}", value)
            }
            mmkv?.commit()
        }

    /**
     * In debug mode a checkResult with ret above zero takes precedence over a cached response;
     * otherwise a cached response counts as success. A decided result runs block on the caller's
     * thread, and otherwise polling continues on the pool until ret leaves NotStart.
     */
    fun waitForCheck(debug: Boolean, block: (CommonResp) -> Unit) {
        val check = {
            if (debug && checkResult.ret > 0) {
                checkResult
            } else if (initialized()) {
                CommonResp(CheckResultRet.Succ.value, "获取缓存成功")
            } else {
                checkResult
            }
        }
        val res = check()
        if (res.ret != CheckResultRet.NotStart.value) {
            block(res)
        } else {
            ThreadPool.post(object : Runnable {
                override fun run() {
                    val res = check()
                    if (res.ret != CheckResultRet.NotStart.value) {
                        block(res)
                    } else {
                        ThreadPool.postDelayed(this, 100, INIT_SERIAL_TAG);
                    }
                }
            }, CHECK_SERIAL_TAG)
        }
    }

    /**
     * block runs at once when a response is cached or credentials are missing. Otherwise polling
     * continues every 100 ms until a response is persisted, and block never runs if no fetch
     * succeeds.
     */
    fun waitForInit(block: () -> Unit) {
        if (initialized()) {
            block()
        } else if (sdkKey.isEmpty() || sdkSecret.isEmpty()) {
            block()
        } else {
            ThreadPool.post(object : Runnable {
                override fun run() {
                    if (initialized()) {
                        block()
                    } else {
                        ThreadPool.postDelayed(this, 100, INIT_SERIAL_TAG);
                    }
                }
            }, INIT_SERIAL_TAG)
        }
    }
}
