package com.tencent.luggage.SaaAMgr

import com.tencent.mm.sdk.platformtools.Log

import f.b.f0.d_2
import f.b.k

import g.b0

import java.util.HashMap

import kotlin.reflect.KClass

import org.json.JSONException
import org.json.JSONObject

@Suppress("MemberVisibilityCanBePrivate")
object SdkBaseCgi {
    private const val TAG = "SaaAMgr.SdkBaseCgi"

    const val URL_LAUNCH_MODULE = "/crosspf/launchmodule"

    /**
     * Only the two puts can throw JSONException. Later failures arrive through callback, which
     * always gets exactly one of error text or response.
     */
    @Throws(JSONException::class)
    fun <Resp : Any> async(
        url: String,
        reqObj: JSONObject,
        headers: HashMap<String, String>?,
        respClazz: KClass<out Resp>,
        callback: (String?, Resp?) -> Unit
    ) {
        // The caller's reqObj is changed in place, and any existing base_req or device_info keys
        // are replaced.
        val attrMgr = SdkAttrMgr.instance()
        reqObj.put("base_req", attrMgr.getCpaBaseRequest())
        reqObj.put("device_info", attrMgr.getDeviceInfo())
        attrMgr.getCgi().callCloudAsync(url, reqObj, headers) { errMsg: String?, resp: b0? ->
            if (resp != null) {
                try {
                    val rspStr = resp.d()!!.l()
                    Log.i("SaaAMgr.SdkBaseCgi", "respStr: $rspStr")
                    val jsonbuilder = f.b.f0.a(
                        d_2.d(d_2.p.b(), false, true, false, false, false, false, false, null, false, null, null,
                            2045, null),
                        null, 2, null
                    )
                    val respObj = jsonbuilder.c(k.a(respClazz), rspStr) as Resp
                    callback(null, respObj)
                } catch (err: Exception) {
                    callback(err.toString(), null)
                }
            } else {
                callback(errMsg, null)
            }
        }
    }

    /**
     * In this blocking variant, failures reading or decoding the body propagate to the caller as
     * exceptions.
     */
    fun <Resp : Any> sync(
        url: String,
        reqObj: JSONObject,
        headers: HashMap<String, String>?,
        respClazz: KClass<out Resp>
    ): Resp {
        Log.i("SaaAMgr.SdkBaseCgi", "$url ??")
        val attrMgr = SdkAttrMgr.instance()
        reqObj.put("base_req", attrMgr.getCpaBaseRequest())
        reqObj.put("device_info", attrMgr.getDeviceInfo())
        // the headers are not passed on for the blocking call
        val resp = attrMgr.getCgi().callCloud(url, reqObj, null)
        val rspStr = resp.d()!!.l()
        Log.i("SaaAMgr.SdkBaseCgi", "$url ??: respStr: $rspStr")
        val jsonbuilder = f.b.f0.a(
            d_2.d(d_2.p.b(), false, true, false, false, false, false, false, null, false, null, null,
                2045, null),
            null, 2, null
        )
        val respObj = jsonbuilder.c(k.a(respClazz), rspStr)
        return respObj
    }

    /**
     * Serializes the value with the default Json instance.
     */
    fun <Resp : Any> stringify(
        respClazz: KClass<Resp>,
        value: Resp
    ): String {
        return f.b.f0.a.d.a(k.a(respClazz), value)
    }
}
