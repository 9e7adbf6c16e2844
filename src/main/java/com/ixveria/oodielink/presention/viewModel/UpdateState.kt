package com.ixveria.oodielink.presention.viewModel

sealed class UpdateState {
    object Idle : UpdateState()
    object Checking : UpdateState()
    object NoUpdate : UpdateState()
    data class UpdateAvailable(val info: UpdateInfo) : UpdateState()
    data class Downloading(
        val progressPercent: Int,
        val downloadedBytes: Long,
        val totalBytes: Long,
        val speedKbps: Int,
        val etaSeconds: Long?,
        val remainingBytes: Long
    ) : UpdateState()
    object InstallReady : UpdateState()
    data class Error(val message: String) : UpdateState()
}

/**
 * Dotted numeric versions compared part by part, a missing part counting as 0 ("1.2" = "1.2.0");
 * a blank server version is never newer.
 */
fun isNewerVersion(server: String, local: String): Boolean {
    if (server.isBlank()) return false
    val serverParts = server.split('.').map { it.trim().toIntOrNull() ?: 0 }
    val localParts = local.split('.').map { it.trim().toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(serverParts.size, localParts.size)) {
        val s = serverParts.getOrElse(i) { 0 }
        val l = localParts.getOrElse(i) { 0 }
        if (s != l) return s > l
    }
    return false
}
