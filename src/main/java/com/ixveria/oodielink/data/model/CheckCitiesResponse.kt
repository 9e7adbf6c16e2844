/*
 * Gson maps a JSON reply with a CityExists flag, an optional CityId and an optional Message onto
 * Kotlin properties.
 */
package com.ixveria.oodielink.data.model

import com.google.gson.annotations.SerializedName

data class CheckCitiesResponse(
    @SerializedName("CityExists")
    val cityExists: Boolean,

    @SerializedName("CityId")
    val cityId: Int? = null,

    @SerializedName("Message")
    val message: String? = null
)
