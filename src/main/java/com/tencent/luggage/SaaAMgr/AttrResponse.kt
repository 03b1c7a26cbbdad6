package com.tencent.luggage.SaaAMgr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** The SDK's attributes as the cloud sends them. */
typealias Attr = JsonObject

@Serializable
data class BaseResp(val ret: Int, val errmsg: String? = null)

@Serializable
data class AttrResponse(
    @SerialName("base_resp") val baseResp: BaseResp,
    val attr: Attr? = null,
    @SerialName("last_attr_version") val lastAttrVersion: String? = null,
)

data class CommonResp(val ret: Int, val message: String = "")

/** Succ is 0 and the errors are above it, as waitForCheck reads them. */
enum class CheckResultRet(val value: Int) {
    NotStart(-1),
    Succ(0),
    SdkKeySecretNull(1),
    NetworkErr(2),
    GetAttrErr(3),
}
