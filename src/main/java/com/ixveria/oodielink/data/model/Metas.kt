/*
 * Holds the "result" and "message" strings that Gson reads from a JSON object.
 */
package com.ixveria.oodielink.data.model

import com.google.gson.annotations.SerializedName

data class Metas(
    @SerializedName("result")
    val result: String,

    @SerializedName("message")
    val message: String
)
