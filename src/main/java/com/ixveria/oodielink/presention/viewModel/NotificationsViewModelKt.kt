@file:JvmName("NotificationsViewModelKt")

package com.ixveria.oodielink.presention.viewModel

import android.content.Context
import android.content.Intent
import com.ixveria.oodielink.presention.view.HeartbeatService

/**
 * The service must call startForeground soon after this start, or the system stops the app.
 */
fun startHeartbeatService(context: Context) {
    context.startForegroundService(
        Intent(context, HeartbeatService::class.java)
    )
}

fun stopHeartbeatService(context: Context) {
    context.stopService(
        Intent(context, HeartbeatService::class.java)
    )
}
