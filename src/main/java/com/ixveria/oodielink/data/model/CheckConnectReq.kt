/*
 * Request body carrying one userId, which Gson writes under the key userId.
 */
package com.ixveria.oodielink.data.model

import com.google.gson.annotations.SerializedName

data class CheckConnectReq(
    @SerializedName("userId") val userId: Int
)
