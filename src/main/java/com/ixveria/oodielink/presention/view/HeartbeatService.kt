/*
 * Runs a foreground service that reads a user id and two flags from AppPreferences every four
 * minutes, sends a CheckConnectReq through the repository in HeartbeatHolder, and writes the
 * result into its ongoing notification. onStartCommand creates the channel, moves the service to
 * the foreground and launches a single loop coroutine on an IO scope; later start commands reuse
 * that coroutine. The loop stops the service itself once preferences say it should not run or the
 * repository is unset. onDestroy cancels both the job and the scope.
 */
package com.ixveria.oodielink.presention.view

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

import com.ixveria.oodielink.R
import com.ixveria.oodielink.data.model.CheckConnectReq
import com.ixveria.oodielink.system.AppPreferences

import java.util.Date
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class HeartbeatService : Service() {
    companion object {
        private const val CHANNEL_ID = "heartbeat_channel"
        private const val NOTIF_ID = 9911
    }

    /**
     * SupervisorJob keeps a failed child from cancelling the whole scope, which lives until
     * onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.e("HEARTBEAT", "onStartCommand ENTER")

        try {
            ensureChannel()
            startForeground(NOTIF_ID, buildNotif(this, getString(R.string.check_internet)))
            Log.e("HEARTBEAT", "startForeground OK")
        } catch (e: Exception) {
            Log.e("HEARTBEAT", "startForeground FAILED: ${e.message}", e)
            stopSelf()
            return START_NOT_STICKY
        }

        // Repeated start commands while the service is running must not start a second loop.
        if (job == null) {
            job = scope.launch {
                loop()
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed; on its first
        // tick the new instance checks preferences again.
        return START_STICKY
    }

    private suspend fun loop() {
        // Four minutes is 4 * 60,000 ms, or 240,000 ms, counted from the end of each tick, so the
        // real spacing is the delay plus the API call time.
        val delayMs = 4 * 60_000L

        while (true) {
            try {
                // Preferences are read on every tick, so changes made elsewhere take effect
                // without restarting the service.
                val sp = AppPreferences(applicationContext)

                val userId = sp.getInt("userId", 0)
                val isOnline = sp.getBoolean("isOnline", false)
                val hasMessage = sp.getBoolean("hasMessage", false)

                Log.e("HEARTBEAT", "TICK userId=$userId online=$isOnline msg=$hasMessage")


                // Any one failed condition ends the service; for example, userId 0 with isOnline
                // true still stops it. The return leaves the while loop, so no further ticks run.
                if (!isOnline || userId <= 0 || !hasMessage) {
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                    return
                }

                // The heartbeat cannot be sent without a repository, so the service shuts down the
                // same way as above.
                val repo = HeartbeatHolder.repo ?: run {
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                    return
                }

                Log.e("HEARTBEAT", "CALLING API...")
                val res = repo.checkConnection(CheckConnectReq(userId))
                Log.e("HEARTBEAT", "API DONE success=${res.isSuccessful} code=${res.code()}")


                val statusText =
                    if (res.isSuccessful) "Sent ✓ ${Date()}"
                    else "Server ${res.code()} ${Date()}"

                updateNotif(statusText)

            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("HEARTBEAT", "loop error: ${e.message}", e)
                updateNotif("Error ${Date()}")
            }

            delay(delayMs)
        }
    }

    private fun ensureChannel() {
        val nm = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Heartbeat",
            NotificationManager.IMPORTANCE_MIN
        ).apply {
            setSound(null, null)
            enableVibration(false)
        }
        nm.createNotificationChannel(channel)
    }

    private fun buildNotif(ctx: Context, text: String): Notification {
        return NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("OodieLink")
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    /**
     * Posting again under NOTIF_ID replaces the foreground notification rather than adding a
     * second one.
     */
    private fun updateNotif(text: String) {
        val nm = getSystemService(NotificationManager::class.java)
        nm.notify(NOTIF_ID, buildNotif(this, text))
    }

    override fun onDestroy() {
        job?.cancel()
        scope.cancel()
        super.onDestroy()
    }
}
