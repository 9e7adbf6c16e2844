/*
 * Gson maps the JSON "result" and "message" keys onto two string fields.
 */
package com.ixveria.oodielink.data.model

import com.google.gson.annotations.SerializedName

data class MetasCheckOpenClose(
    @SerializedName("result") val result: String,
    @SerializedName("message")  val message: String
)
