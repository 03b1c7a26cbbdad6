/*
 * Implements the login call. When the global login scene is the third-app scene, it hands the
 * request straight to JsApiLoginLU. Otherwise it first runs a combined auth through
 * SaaAJsApiLoginAuthInvoker, targeted at the main process. Only on WechatTdi_Auth_Err_OK does it
 * continue with the same JsApiLoginLU call, using the original data and callback id. A null
 * result, any other code, an invoke exception or a missing bridge all answer "fail:internal
 * error". ParcelizedTdiAuthResult and its parceler carry the auth outcome back as a Parcelable,
 * with the enum encoded as its ordinal.
 */
package com.tencent.luggage.wxa.SaaA.jsapi

import android.os.Parcel
import android.os.Parcelable

import com.tencent.ilink.tdi.b_2
import com.tencent.luggage.wxa.bx.e_2
import com.tencent.luggage.wxaapi.TdiAuthErrCode
import com.tencent.luggage.wxaapi.internal.WxaApiImpl
import com.tencent.mm.ipcinvoker.g_2
import com.tencent.mm.ipcinvoker.i_2
import com.tencent.mm.plugin.appbrand.AppBrandComponentWxaShared
import com.tencent.mm.plugin.appbrand.jsapi.AppBrandAsyncJsApi
import com.tencent.mm.plugin.appbrand.jsapi.auth.JsApiLoginLU
import com.tencent.mm.sdk.platformtools.Log
import com.tencent.mm.sdk.platformtools.MMApplicationContext

import kotlinx.parcelize.Parceler
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.TypeParceler

import org.json.JSONObject

class SaaAJsApiLogin : AppBrandAsyncJsApi<AppBrandComponentWxaShared>() {

    companion object {
        const val CTRL_INDEX = 52
        const val NAME = "login"

        private const val TAG = "SaaAJsApiLogin"
    }

    /**
     * Both branches share this single instance, so after a successful auth the login runs exactly
     * as in the third-app scene.
     */
    private val mAPI: JsApiLoginLU = JsApiLoginLU()

    override fun invoke(component: AppBrandComponentWxaShared?, data: JSONObject?, callbackId: Int) {
        // The method returns without calling any callback here, so the JS side never gets a reply
        // for this call.
        if (component == null) {
            return
        }
        if (b_2.w.kTdiLoginSceneThirdApp == WxaApiImpl.Global.iLinkUserLoginScene) {
            mAPI.invoke(component, data, callbackId)
        } else {
            // The result arrives asynchronously in one of three overrides, and each of them
            // answers callbackId exactly once.
            i_2.a(MMApplicationContext.getMainProcessName(),
                e_2.a,
                SaaAJsApiLoginAuthInvoker::class.java,
                object : g_2<ParcelizedTdiAuthResult?>() {
                    override fun onCallback(
                        tdiAuthResult: ParcelizedTdiAuthResult?,
                    ) {
                        if (null == tdiAuthResult) {
                            Log.e(TAG, "invoke sendCombineAuth callback get null data")
                            component.callback(callbackId, makeReturnJson("fail:internal error"))
                        } else {
                            val authErrCode = tdiAuthResult.authErrCode
                            val authErrMsg = tdiAuthResult.authErrMsg
                            // This logs at error level on success too, so an entry here does not
                            // mean the auth failed.
                            Log.e(
                                TAG, "invoke sendCombineAuth callback get " +
                                        "(authErrCode:$authErrCode, authErrMsg:$authErrMsg)"
                            )
                            // Only the OK code leads to login; every other code, including unknown
                            // codes mapped by the parceler, ends as an internal error.
                            when (authErrCode) {
                                TdiAuthErrCode.WechatTdi_Auth_Err_OK -> mAPI.invoke(
                                    component,
                                    data,
                                    callbackId
                                )
                                else -> component.callback(
                                    callbackId,
                                    makeReturnJson("fail:internal error")
                                )
                            }
                        }
                    }

                    override fun onCaughtInvokeException(e: Exception?) {
                        Log.e(TAG, "invoke sendCombineAuth callback onCaughtInvokeException($e)")
                        component.callback(callbackId, makeReturnJson("fail:internal error"))
                    }

                    override fun onBridgeNotFound() {
                        Log.e(TAG, "invoke sendCombineAuth callback onBridgeNotFound")
                        component.callback(callbackId, makeReturnJson("fail:internal error"))
                    }
                }
            )
        }
    }

    @Parcelize
    @TypeParceler<TdiAuthErrCode, TdiAuthErrCodeParceler>
    /**
     * The class must be Parcelable so the auth result can be passed back through the
     * Parcelable-typed callback.
     */
    data class ParcelizedTdiAuthResult(
        val authErrCode: TdiAuthErrCode,
        val authErrMsg: String?,
    ) : Parcelable

    /**
     * The encoding is positional, so both sides must share the same enum order. Any index outside
     * the entries, for example -1 or 99 when there are fewer values, decodes as
     * WechatTdi_Auth_Err_System rather than throwing.
     */
    object TdiAuthErrCodeParceler : Parceler<TdiAuthErrCode> {
        override fun create(parcel: Parcel): TdiAuthErrCode {
            val index = parcel.readInt()
            val entries = TdiAuthErrCode.values()
            return if (index in entries.indices) entries[index]
            else TdiAuthErrCode.WechatTdi_Auth_Err_System
        }

        override fun TdiAuthErrCode.write(parcel: Parcel, flags: Int) {
            parcel.writeInt(ordinal)
        }
    }
}
