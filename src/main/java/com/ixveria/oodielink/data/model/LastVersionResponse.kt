package com.ixveria.oodielink.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so Gson uses the no-arg constructor and an absent Data stays Data().
 */
data class LastVersionResponse(
    @SerializedName("Success")
    var Success: Boolean? = null,
    @SerializedName("Message")
    var Message: String? = null,
    @SerializedName("Data")
    var data: Data? = Data()
)
