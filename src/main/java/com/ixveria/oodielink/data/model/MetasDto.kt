/*
 * Gson maps the "result" and "message" strings, which are nullable and stay null when absent.
 */
package com.ixveria.oodielink.data.model

import com.google.gson.annotations.SerializedName

data class MetasDto(
    @SerializedName("result") val result: String? = null,
    @SerializedName("message") val message: String? = null
)
