/*
 * Shows a white screen with a logo and a close button for the user given by userId, driven by two
 * Koin-supplied view models. On first composition it tells CloseViewModel the screen opened,
 * starts NotificationsViewModel's post-splash work, then calls checkOpenClose every five seconds.
 * When checkState becomes false it navigates to "qrcode", and when isOnline becomes false it
 * closes the user with reason "offline" and pops back. The button closes the user with reason
 * "button" and finishes the host activity.
 */
package com.ixveria.oodielink.presention.view

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.ixveria.oodielink.R
import com.ixveria.oodielink.presention.viewModel.CloseViewModel
import com.ixveria.oodielink.presention.viewModel.NotificationsViewModel
import kotlinx.coroutines.delay
import org.koin.androidx.compose.koinViewModel

@Composable
fun CloseScreen(
    navController: NavHostController,
    userId: Int
) {
    val closeViewModel: CloseViewModel = koinViewModel()
    val notificationsViewModel: NotificationsViewModel = koinViewModel()

    val context = LocalContext.current
    // Null when the context is not an Activity, in which case the button's finish call is skipped.
    val activity = context as? Activity

    val isOnline by notificationsViewModel.isOnline.collectAsState()

    // If the internet is lost, close the user at once
    LaunchedEffect(isOnline) {
        // The effect reruns on every change of isOnline, but only a false value acts, so true does
        // nothing.
        if (isOnline == false) {
            // The trigger is recorded before closeUser is called with the "offline" reason.
            closeViewModel.onCloseTriggeredByOffline(); closeViewModel.closeUser(userId, "offline")
            navController.popBackStack()
        }
    }

    val checkState by closeViewModel.checkState.collectAsState()

    // Keyed on Unit, so it starts once, and the endless loop stops only when the effect is
    // cancelled as the screen leaves composition.
    LaunchedEffect(Unit) {
        closeViewModel.onScreenOpen()
        notificationsViewModel.startAfterSplash()

        while (true) {
            closeViewModel.checkOpenClose()
            delay(5000)
        }
    }

    LaunchedEffect(checkState) {
        // Only false navigates, and the effect reruns whenever checkState changes.
        if (checkState == false) {
            closeViewModel.onNavigateFromClose("qrcode")
            navController.navigate("qrcode") {
                // Inclusive removes the close route itself, so Back from the QR screen cannot
                // return here; the pattern must match the route as registered.
                popUpTo("close/{userId}") { inclusive = true }
            }
        }
    }

    // An enabled handler with an empty body swallows Back.
    BackHandler(true) {}

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Image(
                painter = painterResource(id = R.drawable.logo_ic),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth(),
                contentScale = ContentScale.Fit
            )

            Spacer(modifier = Modifier.height(12.dp))

            // The click is logged and closeUser is called before the activity is finished.
            Button(
                onClick = {
                    closeViewModel.onCloseButtonClicked()
                    closeViewModel.closeUser(userId, "button")
                    activity?.finish()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFFF8800)
                ),
                shape = RoundedCornerShape(12.dp)
            ) {
                Text(text = stringResource(R.string.close), color = Color.White)
            }
        }

    }
}
