package com.ixveria.oodielink.data.model

import com.google.gson.annotations.SerializedName

/**
 * The Data object of LastVersionResponse; fileSize is in bytes and filePath is the download URL.
 */
data class Data(
    @SerializedName("Version") val version: String? = null,
    @SerializedName("AppName") val appName: String? = null,
    @SerializedName("FileSize") val fileSize: Long? = null,
    @SerializedName("FilePath") val filePath: String? = null,
    @SerializedName("OriginalFileName") val originalFileName: String? = null,
    @SerializedName("UploadDate") val uploadDate: String? = null
)
