/*
 * Posts JSON text to the cloud, signing each body with an HMAC-SHA256 hex digest under the secret
 * and sending that digest with the SDK key in headers. Each instance uses the address that was set
 * when it was made. request builds the signed call. callCloud runs it on the calling thread, and
 * callCloudAsync enqueues it, turning build errors and I/O failures into an error string for the
 * callback.
 */
package com.tencent.luggage.SaaAMgr

import java.io.IOException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * The cloud client. Each request carries the SDK key and an HMAC-SHA256 of its body under the
 * secret, so the secret itself never travels.
 */
class Cgi(private val secret: String, private val key: String) {
    companion object {
        /** The cloud's address, e.g. "https://host:port"; the host sets it before the first SdkAttrMgr. */
        @JvmStatic
        var address = ""

        /**
         * Hex-encodes the 32-byte HMAC as 64 lowercase characters. %02x still gives two digits for
         * a negative byte, so -1 becomes "ff". The tests compare sdkSign with this value for the
         * attr response.
         */
        @JvmStatic
        fun sign(secret: String, body: String): String {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(secret.toByteArray(), "HmacSHA256"))
            return mac.doFinal(body.toByteArray()).joinToString("") { "%02x".format(it) }
        }
    }

    /**
     * Copied once here, so setting Cgi.address later does not move an instance that already
     * exists.
     */
    private val baseUrl = address
    /**
     * Each Cgi has its own OkHttpClient, and with it its own connection pool and dispatcher.
     */
    private val client = OkHttpClient()

    private fun request(path: String, body: Any, headers: Map<String, String>?): Call {
        // The same text is signed and posted, so a ReportData or a JSONObject goes out as its
        // JSON.
        val text = body.toString()
        val builder = Request.Builder().url(baseUrl + path)
            .post(RequestBody.create(MediaType.get("application/json; charset=utf-8"), text))
            .header("x-wx-donut-sdkkey", key)
            .header("x-wx-donut-signature", sign(secret, text))
        // header() replaces existing values, so a caller header with the key or signature name
        // overrides the one set above.
        headers?.forEach { (name, value) -> builder.header(name, value) }
        return client.newCall(builder.build())
    }

    fun callCloud(path: String, body: Any, headers: Map<String, String>?): Response {
        // Blocks until the response arrives. Any HTTP status returns normally, and I/O failures
        // throw IOException. The caller owns the Response and must close it.
        return request(path, body, headers).execute()
    }

    fun callCloudAsync(path: String, body: Any, headers: Map<String, String>?, callback: (String?, Response?) -> Unit) {
        // An invalid URL throws while the request is built, for example a baseUrl that is not http
        // or https. That error reaches the callback as text on the calling thread instead of being
        // thrown.
        val call = try {
            request(path, body, headers)
        } catch (e: Exception) {
            callback(e.toString(), null)
            return
        }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = callback(e.toString(), null)

            // Every HTTP status, 4xx and 5xx included, arrives here as a response, and both
            // callbacks run on OkHttp's dispatcher thread.
            override fun onResponse(call: Call, response: Response) = callback(null, response)
        })
    }
}
