// Stand-in for the runtime's auth result codes (the ones the SDK names).
package com.tencent.luggage.wxaapi;

public enum TdiAuthErrCode {
    WechatTdi_Auth_Err_OK,
    WechatTdi_Auth_Err_System
}
