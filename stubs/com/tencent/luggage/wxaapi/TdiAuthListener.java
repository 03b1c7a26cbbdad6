// Stand-in for the runtime's auth listener.
package com.tencent.luggage.wxaapi;

public interface TdiAuthListener {
    void onAuthFinish(TdiAuthErrCode authErrCode, String errMsg);
}
