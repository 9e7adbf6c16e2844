package com.ixveria.oodielink.data.model

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * The whole response of the read-session API.
 */
data class ReadSessionResponse(
    @SerializedName("model") val model: JsonElement? = null,
    @SerializedName("CountLarge") val countLarge: List<JsonElement> = emptyList(),
    @SerializedName("CountSmall") val countSmall: List<JsonElement> = emptyList(),
    @SerializedName("metas") val metas: MetasReadSession? = null,
    @SerializedName("errors") val errors: Map<String, String> = emptyMap()
)
