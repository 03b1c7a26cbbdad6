// Stand-in for the runtime's API object and its globals; the combined auth is a sign-in stand-in that
// answers with authErrCode (OK unless the host sets another).
package com.tencent.luggage.wxaapi.internal;

import com.tencent.ilink.tdi.b_2;
import com.tencent.luggage.wxaapi.TdiAuthErrCode;
import com.tencent.luggage.wxaapi.TdiAuthListener;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

public class WxaApiImpl {
    public TdiAuthErrCode authErrCode = TdiAuthErrCode.WechatTdi_Auth_Err_OK;

    public void sendCombineAuth(SendAuth.Req req, Object extra, TdiAuthListener listener) {
        listener.onAuthFinish(authErrCode, req.transaction);
    }

    public static final class Global {
        public static volatile b_2.w iLinkUserLoginScene;
        public static volatile WxaApiImpl wxaAPI;
        public static volatile String hostAppID;
    }
}
