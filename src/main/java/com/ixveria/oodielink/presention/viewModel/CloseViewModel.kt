/*
 * Closes a user on the server and checks a Boolean model for the stored user, publishing results
 * through three StateFlows and logging analytics around each step. closeUser calls
 * onCloseUserRequestStart before launching its coroutine, so closeRequestStartMs is set before the
 * success or failure handler computes a duration, and on success it clears appPreferences.
 * checkOpenClose reads userId and guid from appPreferences, moves sessionState from Loading to
 * Success or Error, and stores the body's model in checkState, using false on any failure.
 * onScreenOpen is expected first, since it sets the start time that onScreenClose subtracts and
 * reopens the one-shot navigation event.
 */
package com.ixveria.oodielink.presention.viewModel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.ixveria.oodielink.data.model.CheckOpenCloseResponse
import com.ixveria.oodielink.data.model.CloseUserResponse
import com.ixveria.oodielink.data.network.AuthInterceptor
import com.ixveria.oodielink.data.repository.NetworkRepository
import com.ixveria.oodielink.fireBase.analytic.AnalyticsTracker
import com.ixveria.oodielink.system.AppPreferences

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CloseViewModel(
    private val authInterceptor: AuthInterceptor,
    private val networkRepository: NetworkRepository,
    private val appPreferences: AppPreferences,
    private val analytics: AnalyticsTracker
) : ViewModel() {

    // ---------- States ----------
    private val _closeUserState = MutableStateFlow<CloseUserState>(CloseUserState.Loading)
    /**
     * Starts as Loading and is only ever set to Success or Error afterwards, so collectors see
     * Loading until the first closeUser finishes.
     */
    val closeUserState: StateFlow<CloseUserState> = _closeUserState.asStateFlow()

    private val _sessionState = MutableStateFlow<SignInState>(SignInState.Nothing)
    val sessionState: StateFlow<SignInState> = _sessionState.asStateFlow()

    /**
     * Null means no check has finished yet. After a check it is null only when a successful
     * response has no body or a null model, because failures store false.
     */
    private val _checkState = MutableStateFlow<Boolean?>(null)
    val checkState: StateFlow<Boolean?> = _checkState.asStateFlow()

    // ---------- Analytics helpers ----------
    private var screenStartMs: Long = 0L
    /**
     * Zero means no request has started, and the duration helpers then report 0 instead of a time
     * since the epoch.
     */
    private var closeRequestStartMs: Long = 0L
    private var hasNavigated: Boolean = false
    /**
     * Starting at 0 lets the first tick through, because now minus 0 is far above 5000.
     */
    private var lastCheckSentAtMs: Long = 0L

    fun onScreenOpen() {
        // Without this call, onScreenClose would report the full current epoch milliseconds as the
        // duration.
        screenStartMs = System.currentTimeMillis()
        closeRequestStartMs = 0L
        hasNavigated = false

        analytics.event(
            "screen_view",
            mapOf(
                "screen_name" to "Close_screen",
                "screen_class" to "CloseScreen"
            )
        )
    }

    // ---------- Analytics events ----------
    fun onCloseButtonClicked() {
        analytics.event("close_button_clicked")
    }

    fun onCloseTriggeredByOffline() {
        analytics.event("close_triggered_offline")
    }

    fun onCheckOpenCloseTick() {
        val now = System.currentTimeMillis()
        // Throttles only the analytics event, not the request. For example, after a send at 10000,
        // a tick at 14999 is dropped and one at 15000 is sent.
        if (now - lastCheckSentAtMs < 5000L) return
        lastCheckSentAtMs = now
        analytics.event("close_check_openclose_tick")
    }

    fun onCheckOpenCloseResult(result: Boolean?) {
        // A null result is logged as false, so these events cannot tell null apart from false.
        analytics.event(
            "close_check_openclose_result",
            mapOf("model" to (result ?: false))
        )
    }

    fun onNavigateFromClose(destination: String) {
        // Only the first navigation after onScreenOpen or resetNavigation is logged.
        if (hasNavigated) return
        hasNavigated = true
        analytics.event(
            "navigate_from_close",
            mapOf("to" to destination)
        )
    }

    /**
     * Each call overwrites the start time, so overlapping requests measure from the latest start.
     */
    fun onCloseUserRequestStart(trigger: String) {
        closeRequestStartMs = System.currentTimeMillis()
        analytics.event(
            "close_user_request_start",
            mapOf("trigger" to trigger)
        )
    }

    fun onCloseUserRequestSuccess(message: String?) {
        // For example, a start at 1000 and a success at 1350 give 350.
        val duration = if (closeRequestStartMs > 0L)
            System.currentTimeMillis() - closeRequestStartMs else 0L
        analytics.event(
            "close_user_request_success",
            mapOf("duration_ms" to duration, "message" to (message ?: ""))
        )
    }

    fun onCloseUserRequestFailed(reason: String) {
        val duration = if (closeRequestStartMs > 0L)
            System.currentTimeMillis() - closeRequestStartMs else 0L
        analytics.event(
            "close_user_request_failed",
            mapOf("duration_ms" to duration, "reason" to reason)
        )
    }

    fun onScreenClose() {
        val duration = System.currentTimeMillis() - screenStartMs
        analytics.event(
            "screen_close_close",
            mapOf("duration_ms" to duration)
        )
    }

    fun resetNavigation() {
        hasNavigated = false
    }

    // ---------- Logic ----------
    fun closeUser(userId: Int, trigger: String = "unknown") {
        // تحليلات: بداية الطلب
        onCloseUserRequestStart(trigger)

        viewModelScope.launch {
            try {
                val response = networkRepository.closeUser(userId)
                if (response.isSuccessful) {
                    val body = response.body()
                    // A null body, null metas or any result other than "success" takes the else
                    // branch, so an HTTP 2xx response can still end as Error.
                    if (body?.metas?.result == "success") {
                        // Success is published before the preferences are cleared.
                        _closeUserState.value = CloseUserState.Success(body.metas.message)

                        // تحليلات: نجاح
                        onCloseUserRequestSuccess(body.metas.message)

                        // امسحي التوكِن/الجلسة عند النجاح بالإغلاق
                        appPreferences.clear()
                    } else {
                        // The UI gets the localized fallback text, while analytics gets "unknown".
                        val msg = body?.metas?.message ?: "حدث خطأ غير معروف"
                        _closeUserState.value = CloseUserState.Error(msg)
                        // تحليلات: فشل (رسالة معروفة)
                        onCloseUserRequestFailed(body?.metas?.message ?: "unknown")
                    }
                } else {
                    // Non-2xx responses carry the status code, for example "Server error: 500".
                    val err = "Server error: ${response.code()}"
                    _closeUserState.value = CloseUserState.Error(err)
                    // تحليلات: فشل (رمز خطأ)
                    onCloseUserRequestFailed(err)
                }
            } catch (e: Exception) {
                // Any thrown exception ends as Error, with its message or "Network error".
                val err = e.message ?: "Network error"
                _closeUserState.value = CloseUserState.Error(err)
                // تحليلات: استثناء شبكي
                onCloseUserRequestFailed(err)
            }
        }
    }

    fun checkOpenClose() {
        // تحليلات: تيك بدء فحص (مع منع سبام)
        onCheckOpenCloseTick()

        viewModelScope.launch {
            // Loading is set inside the coroutine, so it is published after the tick event.
            _sessionState.value = SignInState.Loading

            // Missing keys fall back to these defaults, which are sent to the server without a
            // check.
            val userId = appPreferences.getInt("userId", 0)
            val guid: String = appPreferences.getString("guid", "")

            try {
                val response = networkRepository.checkOpenClose(userId, guid)
                if (response.isSuccessful) {
                    val model: Boolean? = response.body()?.model
                    // checkState is written before sessionState turns Success, so a collector that
                    // reacts to Success already sees the new value.
                    _checkState.value = model
                    _sessionState.value = SignInState.Success

                    // نتيجة الفحص:
                    onCheckOpenCloseResult(model)
                } else {
                    // The message is the HTTP reason phrase from the Retrofit response and may be
                    // empty.
                    val msg = response.message()
                    _sessionState.value = SignInState.Error(msg)
                    // Failure is stored as false rather than null, so the UI treats it the same as
                    // a negative model.
                    _checkState.value = false

                    // اعتبريها نتيجة false + ما تسجلي success
                    onCheckOpenCloseResult(false)
                }
            } catch (e: Exception) {
                val msg = e.message ?: "Error"
                _sessionState.value = SignInState.Error(msg)
                _checkState.value = false

                onCheckOpenCloseResult(false)
            }
        }
    }
}
