package com.ixveria.oodielink.data.model

import com.google.gson.annotations.SerializedName

/**
 * A notification of packageName is relevant when its text contains one of texts; no texts means
 * every notification of that package.
 */
data class NotificationRule(
    @SerializedName("packageName") val packageName: String,
    @SerializedName("texts") val texts: List<String>? = null
)
