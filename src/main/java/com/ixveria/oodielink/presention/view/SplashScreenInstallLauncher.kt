/*
 * Collects Uris from a flow and opens the system package installer on each one.
 */
package com.ixveria.oodielink.presention.view

import android.content.Context
import android.content.Intent
import android.net.Uri

import kotlinx.coroutines.flow.FlowCollector

internal class SplashScreenInstallLauncher(private val context: Context) : FlowCollector<Uri> {
    override suspend fun emit(value: Uri) {
        val installIntent = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
            data = value
            // The read grant lets the installer open the content Uri, and NEW_TASK is needed
            // because the context may not be an Activity.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(installIntent)
    }
}
