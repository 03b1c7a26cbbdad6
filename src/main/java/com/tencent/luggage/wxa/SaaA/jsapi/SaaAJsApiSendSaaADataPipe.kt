/*
 * sendSaaADataPipe follows the sendExtNative path but broadcasts under this class's own ACTION.
 */
package com.tencent.luggage.wxa.SaaA.jsapi

class SaaAJsApiSendSaaADataPipe : SaaAJsApiSendExtNative(ACTION) {

    companion object {
        const val NAME = "sendSaaADataPipe"
        const val ACTION = "com.tencent.luggage.SaaA.ACTION_DATA_PIPE"
    }
}
