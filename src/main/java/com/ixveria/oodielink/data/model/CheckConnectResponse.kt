/*
 * Reply holding ok and ignored flags, plus serverUtc kept as an unparsed string.
 */
package com.ixveria.oodielink.data.model

import com.google.gson.annotations.SerializedName

data class CheckConnectResponse(
    @SerializedName("ok") val ok: Boolean,
    @SerializedName("ignored") val ignored: Boolean,
    @SerializedName("serverUtc") val serverUtc: String
)
