/*
 * Runs an in-app update flow and a location-based ads check, and publishes the results as state
 * flows for a UI to observe. checkVersion asks the server for its latest version and, if that
 * version is newer than the installed versionName, stores an UpdateInfo. downloadLatest and
 * installIfReady both depend on that stored info, so checkVersion must succeed before either of
 * them. downloadLatest fetches the APK into the app's external files directory in up to three
 * attempts, resuming with HTTP Range requests, and publishes throttled progress. Once the file
 * passes installIfReady's size checks, a content URI is emitted on installEvent so the UI can
 * launch the installer, and most steps also send an analytics event.
 */
package com.ixveria.oodielink.presention.viewModel

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.analytics.FirebaseAnalytics
import com.ixveria.oodielink.data.repository.NetworkRepository
import com.ixveria.oodielink.fireBase.analytic.AnalyticsTracker
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Each public action launches in viewModelScope, which starts on the main dispatcher. Guards such
 * as isDownloading are therefore read there, while network calls and file writes are moved to
 * Dispatchers.IO.
 */
class UpdateViewModel(
    private val repo: NetworkRepository,
    private val downloadClient: OkHttpClient,
    locationViewModel: LocationViewModel,
    private val analytics: AnalyticsTracker
) : ViewModel() {

    /**
     * Reports a screen view with fixed screen name and class strings; nothing in the update flow
     * depends on it.
     */
    fun onScreenOpen() {
        analytics.event(
            name = FirebaseAnalytics.Event.SCREEN_VIEW,
            params = mapOf(
                FirebaseAnalytics.Param.SCREEN_NAME to "Splash_screen",
                FirebaseAnalytics.Param.SCREEN_CLASS to "SplashScreen"
            )
        )
    }


    /**
     * Holds the single current update stage, and each public method overwrites it in turn; it
     * starts as Idle until checkVersion or downloadLatest runs.
     */
    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state

    /**
     * With no replay and a buffer of one, tryEmit does not suspend, but a URI emitted while
     * nothing is collecting is dropped and not delivered later.
     */
    private val _installEvent = MutableSharedFlow<Uri>(
        replay = 0,
        extraBufferCapacity = 1
    )
    val installEvent: SharedFlow<Uri> = _installEvent

    /**
     * Set only by checkVersion when a newer version is found. It is never cleared, so
     * downloadLatest can still use it after a later check returns NoUpdate.
     */
    private var latestUpdateInfo: UpdateInfo? = null
    private var downloadedApkFile: File? = null
    private var isDownloading = false

    /**
     * Becomes true when a newer version is found and false only after a successful check finds
     * none. A failed check leaves it unchanged, so failure messages can say an update is still
     * required.
     */
    private var updateRequired: Boolean = false
    fun isUpdateRequired(): Boolean = updateRequired

    /**
     * Wall-clock time of the last progress analytics event. It is shared across attempts and
     * downloads, so the 2000 ms spacing also holds between them.
     */
    private var lastDlProgressEventMs = 0L
    private val DL_PROGRESS_EVENT_EVERY_MS = 2000L

    private val _adsState = MutableStateFlow<AdsState>(AdsState.Idle)
    val adsState: StateFlow<AdsState> = _adsState

    /**
     * Sets Checking first, then ends in exactly one of UpdateAvailable, NoUpdate or Error. Any
     * exception, including one from getPackageInfo, lands in the catch block.
     */
    fun checkVersion(context: Context) {
        viewModelScope.launch {
            Log.e("UPDATE_LOG", "checkVersion START")
            analytics.event("update_check_start")

            _state.value = UpdateState.Checking

            try {
                Log.e("UPDATE_LOG", "Calling API: checkLatestVersion")
                val response = repo.checkLatestVersion()
                Log.e("UPDATE_LOG", "Response success=${response.isSuccessful} code=${response.code()}")
                analytics.event(
                    "update_check_http",
                    mapOf("success" to response.isSuccessful, "code" to response.code())
                )

                val body = response.body()
                // A 2xx response with a null body is treated the same as an HTTP error, and the
                // reason sent to analytics tells the two cases apart.
                if (!response.isSuccessful || body == null) {
                    Log.e("UPDATE_LOG", "Version API FAILED")
                    analytics.event(
                        "update_check_failed",
                        mapOf(
                            "reason" to if (!response.isSuccessful) "http_${response.code()}" else "empty_body",
                            "updateRequired" to updateRequired
                        )
                    )

                    if (updateRequired) {
                        _state.value = UpdateState.Error("Update required, but version check failed")
                    } else {
                        _state.value = UpdateState.Error("Check failed")
                    }
                    return@launch
                }

                // Missing nested fields are turned into a trimmed string, so isNewerVersion always
                // receives non-null values.
                val serverVer = body.data?.version?.trim().orEmpty()

                val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                val localVer = pInfo.versionName?.trim().orEmpty()
                val newer = isNewerVersion(serverVer, localVer)

                Log.e("UPDATE_LOG", "Version compare | server=$serverVer local=$localVer newer=$newer")
                analytics.event(
                    "update_check_compare",
                    mapOf("serverVersion" to serverVer, "localVersion" to localVer, "newer" to newer)
                )

                if (newer) {
                    // Missing numeric or text fields default to 0 or empty. A fileSize of 0 later
                    // turns off the size checks in installIfReady and downloadLatest.
                    val info = UpdateInfo(
                        appName = body.data?.appName.orEmpty(),
                        version = serverVer,
                        fileSize = body.data?.fileSize ?: 0L,
                        filePath = body.data?.filePath.orEmpty(),
                        originalFileName = body.data?.originalFileName,
                        uploadDate = body.data?.uploadDate
                    )

                    updateRequired = true
                    latestUpdateInfo = info

                    analytics.event(
                        "update_available",
                        mapOf(
                            "version" to info.version,
                            "fileSize" to info.fileSize,
                            "hasUrl" to info.filePath.isNotBlank(),
                            "hasFileName" to !info.originalFileName.isNullOrBlank(),
                            "updateRequired" to true
                        )
                    )

                    _state.value = UpdateState.UpdateAvailable(info)

                } else {
                    updateRequired = false
                    analytics.event("update_not_available")
                    _state.value = UpdateState.NoUpdate
                }

            } catch (e: Exception) {
                Log.e("UPDATE_LOG", "checkVersion EXCEPTION", e)
                analytics.event("update_check_error", mapOf("message" to (e.message ?: "")))

                if (updateRequired) {
                    _state.value = UpdateState.Error("Update required, but check failed: ${e.message ?: "Error"}")
                } else {
                    _state.value = UpdateState.Error(e.message ?: "Error")
                }
            }
        }
    }


    /**
     * Returns true only after it emits an install URI and sets InstallReady. It returns false with
     * no state change when there is no update info or the file fails a size check.
     */
    fun installIfReady(context: Context): Boolean {
        val info = latestUpdateInfo ?: return false

        val fileName = apkFileName(info)
        // When no file is remembered yet, it looks for the versioned file name that downloadLatest
        // writes, so an APK left from an earlier run of the same version can be installed without
        // downloading it again.
        val apk = downloadedApkFile ?: File(context.getExternalFilesDir(null), fileName).also {
            downloadedApkFile = it
        }

        if (!apk.exists()) return false
        // With an expected size of 5,000,000, a 4,999,999-byte file is rejected. Files under 1024
        // bytes are rejected even when no size is known.
        if (info.fileSize > 0 && apk.length() < info.fileSize) return false
        if (apk.length() < 1024) return false

        analytics.event(
            "update_install_ready",
            mapOf(
                "fileName" to apk.name,
                "bytes" to apk.length(),
                "expectedBytes" to info.fileSize
            )
        )

        // The authority is the package name followed by ".provider", which must match a
        // FileProvider declared for the app, or this call throws.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".provider", apk)

        _installEvent.tryEmit(uri)
        analytics.event("update_install_intent_emitted")

        _state.value = UpdateState.InstallReady
        return true
    }

    // The version leads the name, so a file that another version left is neither installed nor
    // resumed.
    private fun apkFileName(info: UpdateInfo): String {
        // For example, version "2.1" with originalFileName "dl/app.apk" gives "2.1_app.apk", and a
        // null name gives "2.1_oodielink_latest.apk".
        val name = info.originalFileName
            ?.let { File(it).name }
            ?.takeIf { it.isNotBlank() && it != "." && it != ".." }
            ?: "oodielink_latest.apk"
        return File("${info.version}_$name").name
    }

    /**
     * Any failure, whether a non-2xx code, a null body or an exception, resolves to NoAds, so the
     * ads state never stays at Checking once the call ends.
     */
    fun checkAdsByLocation(lat: Double, lon: Double) {
        viewModelScope.launch {
            Log.e("UPDATE_LOG", "checkAdsByLocation START lat=$lat lon=$lon")
            analytics.event("update_ads_check_start", mapOf("lat" to lat, "lon" to lon))

            _adsState.value = AdsState.Checking
            try {
                // Unlike checkVersion, this moves the repository call to the IO dispatcher
                // explicitly.
                val response = withContext(Dispatchers.IO) {
                    repo.cityCheck(lat, lon)
                }
                if (response.isSuccessful) {
                    val apiResponse = response.body()
                    Log.e("UPDATE_LOG", "Ads result hasAdvertises=${apiResponse?.cityExists}")
                    val hasAds = apiResponse != null && apiResponse.cityExists
                    analytics.event("update_ads_check_result", mapOf("success" to true, "hasAds" to hasAds))

                    _adsState.value =
                        if (hasAds) AdsState.HasAds
                        else AdsState.NoAds
                } else {
                    Log.e("UPDATE_LOG", "Ads API failed code=${response.code()}")
                    analytics.event("update_ads_check_result", mapOf("success" to false, "code" to response.code()))
                    _adsState.value = AdsState.NoAds
                }
            } catch (e: Exception) {
                Log.e("UPDATE_LOG", "checkAdsByLocation EXCEPTION", e)
                analytics.event("update_ads_check_error", mapOf("message" to (e.message ?: "")))

                _adsState.value = AdsState.NoAds
            }
        }
    }

    /**
     * The order matters here: first require update info, then try installing a file that is
     * already there, then refuse a second concurrent download, and only then loop through the
     * attempts.
     */
    fun downloadLatest(context: Context) {
        viewModelScope.launch {
            val info = latestUpdateInfo
            if (info == null) {
                analytics.event("update_download_start_failed", mapOf("reason" to "no_update_info"))
                _state.value = UpdateState.Error("No update info found")
                return@launch
            }

            analytics.event(
                "update_download_request",
                mapOf(
                    "version" to info.version,
                    "fileSize" to info.fileSize,
                    "hasUrl" to info.filePath.isNotBlank()
                )
            )

            // This happens before isDownloading is set, so a complete file from an earlier run
            // goes straight to install with no network request.
            if (installIfReady(context)) {
                analytics.event("update_install_ready_skip_download")
                return@launch
            }

            // The flag is set only after this check, and the finally block clears it, so after a
            // duplicate call returns, only the first download is still running.
            if (isDownloading) {
                analytics.event("update_download_skip", mapOf("reason" to "already_downloading"))
                return@launch
            }
            isDownloading = true

            try {
                val downloadUrl = info.filePath
                val fileName = apkFileName(info)
                val targetFile = File(context.getExternalFilesDir(null), fileName)

                val maxAttempts = 3

                for (attempt in 1..maxAttempts) {
                    analytics.event("update_download_attempt_start", mapOf("attempt" to attempt, "maxAttempts" to maxAttempts))

                    // Each attempt re-reads the file length, so bytes written by a failed attempt
                    // are resumed, not fetched again.
                    val startedAt = if (targetFile.exists()) targetFile.length() else 0L
                    val totalHint = info.fileSize.coerceAtLeast(0L)

                    // Skips the request when the file already reaches the expected size. If
                    // installIfReady still refuses it, the loop carries on with a Range request
                    // starting at the file's end.
                    if (targetFile.exists() && totalHint > 0L && startedAt >= totalHint) {
                        downloadedApkFile = targetFile
                        analytics.event("update_download_already_complete", mapOf("bytes" to startedAt))
                        if (installIfReady(context)) return@launch
                    }

                    val req = Request.Builder()
                        .url(downloadUrl)
                        .get()
                        .apply {
                            if (startedAt > 0L) {
                                addHeader("Range", "bytes=$startedAt-")
                            }
                        }
                        .build()

                    // Publishes progress before any bytes arrive. For example, 2,500,000 of
                    // 10,000,000 bytes already on disk shows 25%, and an unknown size shows 0%
                    // with totalBytes of -1.
                    _state.value = UpdateState.Downloading(
                        progressPercent = if (totalHint > 0L) {
                            ((100 * startedAt) / totalHint).toInt().coerceIn(0, 100)
                        } else 0,
                        downloadedBytes = startedAt,
                        totalBytes = if (totalHint > 0L) totalHint else -1L,
                        speedKbps = 0,
                        etaSeconds = null,
                        remainingBytes = if (totalHint > 0L) (totalHint - startedAt).coerceAtLeast(0L) else 0L
                    )

                    // Every failure inside, whether an HTTP error, an empty body or an I/O
                    // exception, becomes false, so the loop retries instead of ending the
                    // coroutine.
                    val completed = withContext(Dispatchers.IO) {
                        try {
                            downloadClient.newCall(req).execute().use { resp ->
                                if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}")

                                val code = resp.code
                                val isPartial = code == 206

                                analytics.event(
                                    "update_download_http",
                                    mapOf(
                                        "attempt" to attempt,
                                        "code" to code,
                                        "isPartial" to isPartial,
                                        "existingBytes" to startedAt
                                    )
                                )

                                // A 200 reply to a Range request carries the whole file. Deleting
                                // the partial file makes the length read below start at 0;
                                // otherwise the old byte count would be added on top of a full
                                // download.
                                if (startedAt > 0L && !isPartial) {
                                    analytics.event("update_download_resume_not_supported", mapOf("existingBytes" to startedAt))
                                    targetFile.delete()
                                }

                                val body = resp.body ?: throw IllegalStateException("Empty body")
                                val contentLen = body.contentLength()

                                // Prefers the server's stated size. For example, with no hint,
                                // 4,000,000 bytes on disk and a 206 reply of 6,000,000 bytes, the
                                // total becomes 10,000,000.
                                val totalBytes = when {
                                    totalHint > 0L -> totalHint
                                    startedAt > 0 && isPartial && contentLen > 0 -> startedAt + contentLen
                                    contentLen > 0 -> contentLen
                                    else -> -1L
                                }

                                analytics.event(
                                    "update_download_total_resolved",
                                    mapOf(
                                        "attempt" to attempt,
                                        "totalHint" to totalHint,
                                        "contentLen" to contentLen,
                                        "total" to totalBytes
                                    )
                                )

                                // Counts from what is actually on disk, so resumed bytes are part
                                // of the progress.
                                var downloaded = if (targetFile.exists()) targetFile.length() else 0L
                                val t0 = SystemClock.elapsedRealtime()
                                var lastTs = 0L

                                body.byteStream().use { input ->
                                    // A partial (206) response continues the existing file
                                    (if (downloaded > 0L && isPartial) FileOutputStream(targetFile, true)
                                    else FileOutputStream(targetFile)).buffered().use { output ->
                                        val buffer = ByteArray(32 * 1024)
                                        while (true) {
                                            val read = input.read(buffer)
                                            if (read == -1) break
                                            output.write(buffer, 0, read)
                                            downloaded += read

                                            val now = SystemClock.elapsedRealtime()
                                            // State updates are limited to one every 300 ms. Since
                                            // lastTs starts at 0, the first chunk publishes
                                            // straight away.
                                            if (now - lastTs >= 300) {
                                                val progress = if (totalBytes > 0) {
                                                    ((downloaded * 100) / totalBytes).toInt().coerceIn(0, 100)
                                                } else 0

                                                val elapsed = (now - t0).coerceAtLeast(1L)
                                                // Speed counts only bytes from this response. For
                                                // example, 3,145,728 bytes in 3000 ms gives
                                                // 1,048,576 B/s, shown as 1024 KB/s, and 5,242,880
                                                // remaining bytes give an ETA of 5 s.
                                                val bytesThis = (downloaded - if (isPartial) startedAt else 0L).coerceAtLeast(0L)
                                                val speedBps = (bytesThis.toDouble() / (elapsed.toDouble() / 1000.0))
                                                val speedKbps = (speedBps / 1024.0).toInt()

                                                val remaining = if (totalBytes > 0) (totalBytes - downloaded).coerceAtLeast(0L) else 0L
                                                // Below 1 KB/s the ETA is left null instead of
                                                // showing a very large estimate.
                                                val etaSec = if (totalBytes > 0 && speedBps > 1024.0) {
                                                    (remaining / speedBps).toLong().coerceAtLeast(0L)
                                                } else null

                                                _state.value = UpdateState.Downloading(
                                                    progressPercent = progress,
                                                    downloadedBytes = downloaded,
                                                    totalBytes = totalBytes,
                                                    speedKbps = speedKbps,
                                                    etaSeconds = etaSec,
                                                    remainingBytes = remaining
                                                )
                                                val nowMs = System.currentTimeMillis()
                                                // Analytics is limited separately, to one progress
                                                // event every 2000 ms, using wall-clock time.
                                                if (nowMs - lastDlProgressEventMs >= DL_PROGRESS_EVENT_EVERY_MS) {
                                                    lastDlProgressEventMs = nowMs
                                                    analytics.event(
                                                        "update_download_progress",
                                                        mapOf(
                                                            "attempt" to attempt,
                                                            "percent" to progress,
                                                            "downloadedBytes" to downloaded,
                                                            "totalBytes" to totalBytes,
                                                            "remainingBytes" to remaining,
                                                            "speedKbps" to speedKbps,
                                                            "etaSeconds" to (etaSec ?: -1L)
                                                        )
                                                    )
                                                }
                                                lastTs = now
                                            }
                                        }
                                        output.flush()
                                    }
                                }

                                // A stream that ends short of the known size counts as a failed
                                // attempt. When no size is known, any stream that finishes is
                                // accepted, and installIfReady's 1024-byte minimum is the only
                                // check left.
                                if (totalHint > 0 && targetFile.length() < totalHint) {
                                    analytics.event(
                                        "update_download_incomplete",
                                        mapOf("attempt" to attempt, "bytes" to targetFile.length(), "expectedBytes" to totalHint)
                                    )
                                    false
                                } else {
                                    true
                                }
                            }
                        } catch (e: Exception) {
                            Log.e("UPDATE_LOG", "DOWNLOAD attempt=$attempt failed", e)
                            analytics.event("update_download_attempt_failed", mapOf("attempt" to attempt, "message" to (e.message ?: "")))
                            false
                        }
                    }

                    if (completed) {
                        downloadedApkFile = targetFile
                        analytics.event(
                            "update_download_success",
                            mapOf(
                                "attempt" to attempt,
                                "bytes" to targetFile.length(),
                                "expectedBytes" to info.fileSize,
                                "fileName" to targetFile.name
                            )
                        )

                        // An install refusal after a completed download ends with an Error and is
                        // not retried, because the file on disk would not change.
                        if (installIfReady(context)) {
                            analytics.event("update_install_ready_after_download")
                            return@launch
                        } else {
                            analytics.event("update_install_failed_after_download")
                            _state.value = UpdateState.Error("Downloaded but can't install")
                            return@launch
                        }
                    }

                    // Waits 700 ms after the first attempt and 1400 ms after the second; no wait
                    // follows the last attempt.
                    if (attempt < maxAttempts) {
                        analytics.event("update_download_retry_wait", mapOf("attempt" to attempt))
                        delay(700L * attempt)
                    }
                }

                analytics.event("update_download_failed_all_attempts", mapOf("maxAttempts" to maxAttempts))

                // Reached only when all three attempts return false. The partial file stays on
                // disk, so a later call can resume it.
                _state.value = UpdateState.Error("Update download failed. Please retry.")

            } finally {
                // Runs on normal completion, on early return and on cancellation, so a later call
                // is never blocked by a stale flag.
                isDownloading = false
            }
        }
    }

}
