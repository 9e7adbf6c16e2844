/*
 * Backs the QR-scan login screen: it sends screen, connectivity, parse, session and navigation
 * events to analytics and runs the session read, exposing progress as a ScanState flow.
 * readSession hands the token to authInterceptor, sets Loading, calls readSession(guid) and maps
 * the reply to Error or Success. On success it saves guid, token and userId and then calls
 * checkConnection. The timers, the deduplication fields and the hasNavigated and isProcessing
 * flags are shared across calls. onScreenOpen should run first so that the timer and deduplication
 * fields start fresh.
 */
package com.ixveria.oodielink.presention.viewModel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixveria.oodielink.data.model.CheckConnectReq
import com.ixveria.oodielink.data.network.AuthInterceptor
import com.ixveria.oodielink.data.repository.NetworkRepository
import com.ixveria.oodielink.fireBase.analytic.AnalyticsTracker
import com.ixveria.oodielink.system.AppPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.io.IOException

class ScanQrViewModel(
    private val networkRepository: NetworkRepository,
    private val authInterceptor: AuthInterceptor,
    private val appPreference: AppPreferences,
    private val analytics: AnalyticsTracker
) : ViewModel() {

    /**
     * Starts as Idle. Only this class writes it, and the screen observes the read-only scanState.
     */
    private val _scanState = MutableStateFlow<ScanState>(ScanState.Idle)
    val scanState: StateFlow<ScanState> = _scanState

    /**
     * Stays 0 until onScreenOpen runs; closing without opening would report the whole epoch time
     * as the duration.
     */
    private var screenStartMs: Long = 0L
    /**
     * A value of 0 means no request was timed, so success and failure then report a duration of 0.
     */
    private var sessionReqStartMs: Long = 0L
    private var hasNavigated: Boolean = false

    fun onScreenOpen() {
        screenStartMs = System.currentTimeMillis()
        sessionReqStartMs = 0L
        hasNavigated = false
        // Clearing this lets a user scanned in an earlier visit be reported again.
        lastQrUserId = null
        analytics.event(
            "screen_view",
            mapOf(
                "screen_name" to "ScanQR_screen",
                "screen_class" to "ScanQrScreen"
            )
        )
    }

    fun onScreenClose() {
        // For example, opening at 1000 and closing at 4500 gives a duration of 3500 ms.
        val durationMs = System.currentTimeMillis() - screenStartMs
        analytics.event(
            "screen_scan_qr_close",
            mapOf("duration_ms" to durationMs)
        )
    }


    private var lastOnline: Boolean? = null
    fun onOnlineStateChanged(isOnline: Boolean?) {
        // Only changes are logged. Because the field starts null, a first call with null logs
        // nothing, and a null that is logged is sent as false.
        if (lastOnline == isOnline) return
        lastOnline = isOnline
        analytics.event(
            "scan_qr_online_state",
            mapOf("is_online" to (isOnline ?: false))
        )
    }


    private var lastQrUserId: Int? = null
    fun onQrParsed(userId: Int) {
        // Consecutive parses of the same user are dropped, so a code decoded repeatedly is logged
        // once.
        if (lastQrUserId == userId) return
        lastQrUserId = userId
        analytics.event(
            "scan_qr_parsed",
            mapOf("user_id" to userId)
        )
    }

    fun onQrInvalid(reason: String = "invalid_format") {
        analytics.event("scan_qr_invalid", mapOf("reason" to reason))
    }

    fun onReadSessionStart() {
        sessionReqStartMs = System.currentTimeMillis()
        analytics.event("scan_qr_read_session_start")
    }

    fun onReadSessionSuccess(message: String?) {
        // For example, a start at 2000 and a finish at 2600 give 600 ms.
        val durationMs = if (sessionReqStartMs > 0) System.currentTimeMillis() - sessionReqStartMs else 0L
        analytics.event(
            "scan_qr_read_session_success",
            mapOf(
                "duration_ms" to durationMs,
                "message" to (message ?: "")
            )
        )



    }

    fun onReadSessionFailed(reason: String) {
        val durationMs = if (sessionReqStartMs > 0) System.currentTimeMillis() - sessionReqStartMs else 0L
        analytics.event(
            "scan_qr_read_session_failed",
            mapOf(
                "duration_ms" to durationMs,
                "reason" to reason
            )
        )
    }

    fun onNavigateFromScanQr(destination: String) {
        // Only the first navigation is logged until resetNavigation, reset or onScreenOpen clears
        // the flag.
        if (hasNavigated) return
        hasNavigated = true
        analytics.event(
            "navigate_from_scan_qr",
            mapOf("to" to destination)
        )
    }

    fun resetNavigation() {
        hasNavigated = false
    }



    private var isProcessing = false

    fun readSession(guid: String, token: String, userId: Int) {
        // A second call while a request is in flight is ignored, so the request is not repeated.
        if (isProcessing) return
        authInterceptor.setToken(token)
        isProcessing = true

        onReadSessionStart()

        viewModelScope.launch {
            _scanState.value = ScanState.Loading

            try {
                val readSessionResponse = networkRepository.readSession(guid)

                // Any unsuccessful HTTP response maps to this fixed message, whatever its status.
                if (!readSessionResponse.isSuccessful) {
                    val msg = "Already in use. Re-login required"
                    _scanState.value = ScanState.Error(msg)
                    onReadSessionFailed(msg)
                    return@launch
                }

                val body = readSessionResponse.body()
                val result = body?.metas?.result

                // A null body or null metas also fails here and falls back to the body's message
                // or the fixed text.
                if (result != "success") {
                    val msg = body?.metas?.message ?: "فشل التسجيل"
                    _scanState.value = ScanState.Error(msg)
                    onReadSessionFailed(msg)
                    return@launch
                }

                _scanState.value = ScanState.Success(body.metas.message)
                onReadSessionSuccess(body.metas.message)

                // The credentials are stored only after the server confirms success.
                appPreference.putString("guid", guid)
                appPreference.putString("token", token)
                appPreference.putInt("userId", userId)

                try {
                    networkRepository.checkConnection(CheckConnectReq(userId))
                } catch (e: IOException) {
                    // The session is already accepted and saved; a failed check does not undo that.
                }

            } catch (e: Exception) {
                // Analytics receives the exception's own message, while the screen always shows
                // the fixed generic text.
                val msg = e.message ?: "خطأ غير متوقع"
                _scanState.value = ScanState.Error("خطأ غير متوقع")
                onReadSessionFailed(msg)
            } finally {
                // Runs on every path, including the early returns, so a later scan can proceed.
                isProcessing = false
            }
        }
    }

    fun reset() {
        _scanState.value = ScanState.Idle
        resetNavigation()
    }
}
