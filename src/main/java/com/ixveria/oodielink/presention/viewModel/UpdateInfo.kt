/*
 * Describes an app update file, where the original file name and upload date may be null.
 */
package com.ixveria.oodielink.presention.viewModel

data class UpdateInfo(
    val appName: String,
    val version: String,
    val fileSize: Long,
    val filePath: String,
    val originalFileName: String?,
    val uploadDate: String?
)
