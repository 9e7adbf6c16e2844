package com.ixveria.oodielink.data.model

import com.google.gson.annotations.SerializedName

/**
 * Campo metas dentro da resposta de leitura de sessão.
 */
data class MetasReadSession(
    @SerializedName("result") val result: String,
    @SerializedName("message") val message: String
)
