/*
 * Composable label for the splash screen's update button, drawn as centred black text across the
 * row's full width.
 */
package com.ixveria.oodielink.presention.view

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign

import com.ixveria.oodielink.R

@Composable
internal fun RowScope.SplashScreenButtonLabel(ready: Boolean, downloading: Boolean) {
    // Readiness is checked first: ready=true with downloading=true shows install_now, and both
    // false shows update.
    val text = when {
        ready -> stringResource(R.string.install_now)
        downloading -> stringResource(R.string.downloading_now)
        else -> stringResource(R.string.update)
    }

    Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        color = colorResource(R.color.black),
        textAlign = TextAlign.Center
    )
}
