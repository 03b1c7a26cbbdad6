/*
 * Runs the combined auth that SaaAJsApiLogin requests. It builds a SendAuth request with the
 * snsapi_userinfo scope and a transaction made of the host app id and the current ticks. It sends
 * the request through the global wxaAPI, then wraps the resulting code and message in a
 * ParcelizedTdiAuthResult for the callback.
 */
package com.tencent.luggage.wxa.SaaA.jsapi

import com.tencent.luggage.wxa.bx.e_2
import com.tencent.luggage.wxaapi.TdiAuthErrCode
import com.tencent.luggage.wxaapi.TdiAuthListener
import com.tencent.luggage.wxaapi.internal.WxaApiImpl
import com.tencent.mm.ipcinvoker.c_2
import com.tencent.mm.ipcinvoker.f_2
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.sdk.platformtools.Util

internal object SaaAJsApiLoginAuthInvoker :
    c_2<e_2, SaaAJsApiLogin.ParcelizedTdiAuthResult?> {

     override fun invoke(
         input: e_2?, callback: f_2<SaaAJsApiLogin.ParcelizedTdiAuthResult?>?
     ) {
         // This throws if the global wxaAPI has not been set before the call.
         val wxaAPI = WxaApiImpl.Global.wxaAPI!!
         val req = SendAuth.Req()
         req.scope =
             "snsapi_userinfo"
         // The tick suffix gives each call its own transaction, for example "<hostAppID>-123456".
         req.transaction =
             WxaApiImpl.Global.hostAppID + "-" + Util.currentTicks()
         wxaAPI.sendCombineAuth(req, null, object :
             TdiAuthListener {
             override fun onAuthFinish(
                 authErrCode: TdiAuthErrCode, s: String?
             ) {
                 // With a null callback the auth still runs, but its result is dropped.
                 callback?.onCallback(
                     SaaAJsApiLogin.ParcelizedTdiAuthResult(
                         authErrCode,
                         s))
             }
         })
     }
 }
