package com.ixveria.oodielink.data.model

import com.google.gson.annotations.SerializedName

/**
 * The metas field of the read-session response.
 */
data class MetasReadSession(
    @SerializedName("result") val result: String,
    @SerializedName("message") val message: String
)
