/*
 * Keeps the app's connection state and notification-rule readiness in step with the UI and shared
 * preferences, and runs the start-up rule sync after the splash screen. The connection store's
 * state is mapped to a three-valued online flag, which is then combined with the rules cache to
 * compute a heartbeat permission that is written to preferences and logged. startAfterSplash sets
 * the state to checking, syncs once, and then retries up to twice while the state stays
 * undetermined, falling back to offline. Top-level helpers start and stop the heartbeat foreground
 * service.
 */
package com.ixveria.oodielink.presention.viewModel

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixveria.oodielink.presention.view.HeartbeatService
import com.ixveria.oodielink.presention.view.isNotificationAccessEnabled
import com.ixveria.oodielink.rebindNotificationListener
import com.ixveria.oodielink.system.AppPreferences
import com.ixveria.oodielink.system.ConnectionState
import com.ixveria.oodielink.system.ConnectionStatusStore
import com.ixveria.oodielink.system.NotificationsRulesCache
import com.ixveria.oodielink.system.ScanTrigger
import com.ixveria.oodielink.system.SyncNotificationsRulesUseCase
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

class NotificationsViewModel(
    private val syncUseCase: SyncNotificationsRulesUseCase,
    private val cache: NotificationsRulesCache,
    private val status: ConnectionStatusStore,
    private val context: Context,
    private val scanTrigger: ScanTrigger,
    private val appPreferences: AppPreferences
) : ViewModel() {

    /**
     * Null stands for CHECKING, so observers can tell an undetermined connection apart from a
     * known offline one.
     */
    private val _isOnline = MutableStateFlow<Boolean?>(null)
    val isOnline: StateFlow<Boolean?> = _isOnline.asStateFlow()

    private var heartbeatRunning = false

    init {
        viewModelScope.launch {
            status.state.collect { state ->
                _isOnline.value = when (state) {
                    ConnectionState.ONLINE -> true
                    ConnectionState.OFFLINE -> false
                    ConnectionState.CHECKING -> null
                }

                // Both OFFLINE and CHECKING are persisted as false.
                appPreferences.putBoolean("isOnline", _isOnline.value == true)
            }
        }

        bindHeartbeatGate()
    }

    fun startAfterSplash() {

        viewModelScope.launch {

            status.checking()

            // Clearing readiness makes hasMessage in the heartbeat gate evaluate false until the
            // cache is marked ready again.
            cache.setReady(false)

            runCatching {
                syncUseCase.execute()
            }.onSuccess {

                rebindNotificationListener(context)

                scanTrigger.fire()

                startHeartbeatService(context)

            }.onFailure {
                // Failure moves the state to OFFLINE, so the first retry check below normally
                // exits at once; retries mainly run when the sync succeeded but the state is still
                // CHECKING.
                status.offline()
            }

            // Retry while the connection state is still undetermined
            repeat(2) {

                // Two passes of 4000 ms each, so the final OFFLINE decision comes about 8 s after
                // the first sync plus the retry sync times; `it` logs as 0 and then 1.
                delay(4000)

                // return@launch ends the whole coroutine, which also skips the final OFFLINE
                // check.
                if (status.state.value != ConnectionState.CHECKING) return@launch

                Log.e("STATUS_RETRY", "Still CHECKING → retry #$it")

                if (isNotificationAccessEnabled(context)) {
                    Log.e("STATUS_RETRY", "Permission OK → rebind")
                    rebindNotificationListener(context)
                } else {
                    Log.e("STATUS_RETRY", "Permission NOT granted")
                }

                // A failed retry is swallowed and the loop moves on to its next pass.
                runCatching { syncUseCase.execute() }
                    .onSuccess {
                        Log.e("STATUS_RETRY", "Retry success → ONLINE")
                        status.online()
                        return@launch
                    }
            }

            if (status.state.value == ConnectionState.CHECKING) {
                Log.e("STATUS_RETRY", "Final → OFFLINE")
                status.offline()
            }
        }
    }

    // Stores whether the heartbeat is allowed: logged-in user, rules loaded and online
    private fun bindHeartbeatGate() {
        viewModelScope.launch {

            // Recomputes on every change of any source once each has a value; getUserId is read
            // fresh each time, but a change of userId alone does not trigger a recomputation.
            combine(
                cache.ready,
                cache.packages,
                isOnline
            ) { ready, packages, online ->

                val hasUser = getUserId() > 0

                val hasMessage = ready && packages.isNotEmpty()

                val isOnlineNow = online == true

                appPreferences.putBoolean("hasMessage", hasMessage)
                // This overwrites the same key written in init, using the same true-only mapping.
                appPreferences.putBoolean("isOnline", isOnlineNow)

                // For example, ready true with packages present but online null (CHECKING) gives
                // false.
                val allow = hasUser && hasMessage && isOnlineNow

                appPreferences.putBoolean("allowHeartbeat", allow)

                allow
            }
                .distinctUntilChanged()
                .collect { allow ->
                    Log.d("NotifMatch", "Heartbeat allow=$allow (no start/stop)")
                }
        }
    }

    private fun startHeartbeatIfNeeded() {
        if (heartbeatRunning) return
        heartbeatRunning = true
        Log.d("NotifMatch", "HeartbeatService START (gate ok)")
        startHeartbeatService(context.applicationContext)
    }

    private fun stopHeartbeatIfNeeded() {
        if (!heartbeatRunning) return
        heartbeatRunning = false
        Log.d("NotifMatch", "HeartbeatService STOP (gate off)")
    }

    private fun getUserId(): Int {
        // A missing userId reads as 0, which counts as no user.
        return appPreferences.getInt("userId", 0)
    }
}

fun startHeartbeatService(context: Context) {
    // On Android, a service started this way must call startForeground shortly after starting.
    context.startForegroundService(
        Intent(context, HeartbeatService::class.java)
    )
}

fun stopHeartbeatService(context: Context) {
    context.stopService(
        Intent(context, HeartbeatService::class.java)
    )
}
