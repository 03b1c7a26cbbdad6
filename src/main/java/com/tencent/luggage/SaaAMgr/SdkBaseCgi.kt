/*
 * Sends a JSON request to a cloud endpoint through SdkAttrMgr's cgi and decodes the response body
 * into the given class with kotlinx.serialization, ignoring unknown keys. Before sending, both
 * calls add base_req and device_info into the caller's reqObj. async reports through a callback
 * with an error string or the decoded object. sync blocks, returns the object and lets failures
 * throw. stringify encodes a value the other way.
 */
package com.tencent.luggage.SaaAMgr

import com.tencent.mm.sdk.platformtools.Log

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

import okhttp3.Response

import java.util.HashMap

import kotlin.reflect.KClass

import org.json.JSONException
import org.json.JSONObject

@Suppress("MemberVisibilityCanBePrivate")
@OptIn(InternalSerializationApi::class)
object SdkBaseCgi {
    private const val TAG = "SaaAMgr.SdkBaseCgi"

    const val URL_LAUNCH_MODULE = "/crosspf/launchmodule"

    @Throws(JSONException::class)
    fun <Resp : Any> async(
        url: String,
        reqObj: JSONObject,
        headers: HashMap<String, String>?,
        respClazz: KClass<out Resp>,
        callback: (String?, Resp?) -> Unit
    ) {
        val attrMgr = SdkAttrMgr.instance()
        // reqObj is changed in place, and put replaces any base_req or device_info the caller
        // already set.
        reqObj.put("base_req", attrMgr.getCpaBaseRequest())
        reqObj.put("device_info", attrMgr.getDeviceInfo())
        attrMgr.cgi.callCloudAsync(url, reqObj, headers) { errMsg: String?, resp: Response? ->
            if (resp != null) {
                try {
                    // A null body throws here and is caught below, so it reaches the callback as
                    // an error string.
                    val rspStr = resp.body()!!.string()
                    Log.i(TAG, "respStr: $rspStr")
                    val jsonbuilder = Json { ignoreUnknownKeys = true }
                    // serializer() on a KClass needs the class to be serializable, which is why
                    // the internal serialization API is opted in.
                    val respObj = jsonbuilder.decodeFromString(respClazz.serializer(), rspStr)
                    callback(null, respObj)
                } catch (err: Exception) {
                    // Read, parse and missing-field failures all end here, with err.toString() as
                    // the message and a null object.
                    callback(err.toString(), null)
                }
            } else {
                callback(errMsg, null)
            }
        }
    }

    fun <Resp : Any> sync(
        url: String,
        reqObj: JSONObject,
        headers: HashMap<String, String>?,
        respClazz: KClass<out Resp>
    ): Resp {
        Log.i(TAG, "$url ??")
        val attrMgr = SdkAttrMgr.instance()
        reqObj.put("base_req", attrMgr.getCpaBaseRequest())
        reqObj.put("device_info", attrMgr.getDeviceInfo())
        // the headers are not passed on for the blocking call
        val resp = attrMgr.cgi.callCloud(url, reqObj, null)
        val rspStr = resp.body()!!.string()
        Log.i(TAG, "$url ??: respStr: $rspStr")
        val jsonbuilder = Json { ignoreUnknownKeys = true }
        // Unlike async, network, null-body and decoding errors propagate to the caller.
        return jsonbuilder.decodeFromString(respClazz.serializer(), rspStr)
    }

    /**
     * Serializes the value with the default Json instance.
     */
    fun <Resp : Any> stringify(
        respClazz: KClass<Resp>,
        value: Resp
    ): String {
        return Json.encodeToString(respClazz.serializer(), value)
    }
}
