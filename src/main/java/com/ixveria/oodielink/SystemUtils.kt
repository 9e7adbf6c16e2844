package com.ixveria.oodielink

import android.content.ComponentName
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.service.notification.NotificationListenerService
import com.ixveria.oodielink.system.AppNotificationListener

/**
 * True when the active network has the internet capability.
 */
fun isInternetAvailable(context: Context): Boolean {
    val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
    val capabilities = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

/**
 * Asks the system to reconnect AppNotificationListener (it then rescans the active notifications).
 */
fun rebindNotificationListener(context: Context) {
    NotificationListenerService.requestRebind(ComponentName(context, AppNotificationListener::class.java))
}
