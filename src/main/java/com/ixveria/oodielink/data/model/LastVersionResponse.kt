/*
 * Reply whose properties are all mutable and nullable, and data starts as a new Data instance.
 */
package com.ixveria.oodielink.data.model

import com.google.gson.annotations.SerializedName

data class LastVersionResponse(
    @SerializedName("Success")
    var success: Boolean? = null,
    @SerializedName("Message")
    var message: String? = null,
    @SerializedName("Data")
    var data: Data? = Data()
)
