/*
 * Gates app startup through a Compose splash screen. It checks the network first, then the app
 * version, then device location and an ads-by-location check, then an open/close check, and
 * finally navigates. The steps are chained by LaunchedEffect blocks keyed on state from three Koin
 * view models. rememberSaveable flags keep each step from running twice within a screen instance,
 * even across recreation. A no-internet retry screen resets those flags, while a forced-update
 * dialog or a no-ads dialog can hold the flow where it is. Standalone helpers for notification
 * access, APK install and location providers sit alongside.
 */
package com.ixveria.oodielink.presention.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.navigation.NavHostController
import com.ixveria.oodielink.R
import com.ixveria.oodielink.isInternetAvailable
import com.ixveria.oodielink.data.model.LatLngModel
import com.ixveria.oodielink.presention.viewModel.AdsState
import com.ixveria.oodielink.presention.viewModel.CloseViewModel
import com.ixveria.oodielink.presention.viewModel.LocationViewModel
import com.ixveria.oodielink.presention.viewModel.UpdateState
import com.ixveria.oodielink.presention.viewModel.UpdateViewModel
import com.ixveria.oodielink.system.AppPreferences
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.currentKoinScope
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

@Composable
fun SplashScreen(
    navController: NavHostController
) {
    // The three view models are resolved through Koin. CloseViewModel supplies checkState, which
    // picks the final destination, and UpdateViewModel supplies both the update state and the ads
    // state.
    val viewModel: CloseViewModel = koinViewModel()
    val updateViewModel: UpdateViewModel = koinViewModel()
    val locationViewModel: LocationViewModel = koinViewModel()

    val context = LocalContext.current

    // state stays null until the open/close check reports. true routes to the close screen, and
    // any other non-null value routes to qrcode.
    val state by viewModel.checkState.collectAsState()
    // Not delegated, so the code reads updateState.value explicitly in the effect keys and dialog.
    val updateState = updateViewModel.state.collectAsState()
    val adsState by updateViewModel.adsState.collectAsState()

// DI
    val scope = currentKoinScope()
    // Keyed on the Koin scope, so the preferences object is fetched once per scope rather than on
    // every recomposition.
    val prefs: AppPreferences = remember(scope) { scope.get() }
    // Read on every recomposition, with 0 when no value is stored. It is used only to build the
    // close route.
    val userId = prefs.getInt("userId", 0)

// Flags
    var navigated by rememberSaveable { mutableStateOf(false) }
    // null means the first check has not finished. While null, the composable returns early and
    // draws nothing at all, not even SplashContent.
    var hasInternet by rememberSaveable { mutableStateOf<Boolean?>(null) }
    var versionChecked by rememberSaveable { mutableStateOf(false) }
    var adsChecked by rememberSaveable { mutableStateOf(false) }
    var openCloseChecked by rememberSaveable { mutableStateOf(false) }

// No ads dialog
    var showNoAds by rememberSaveable { mutableStateOf(false) }
    // The dialog follows adsState once a check has begun, so a recreated screen keeps the dialog
    // that a location timeout set directly.
    LaunchedEffect(adsState) { if (adsState != AdsState.Idle) showNoAds = adsState is AdsState.NoAds }

// Update flags
    val isUpdateChecking = updateState.value is UpdateState.UpdateAvailable ||
            updateState.value is UpdateState.Downloading ||
            updateState.value is UpdateState.InstallReady ||
            (updateState.value is UpdateState.Error && updateViewModel.isUpdateRequired())

    // 1) Check Internet
    LaunchedEffect(Unit) {
        // Runs once per composition. The one-second delay leaves a blank screen before the
        // connectivity result is recorded.
        Log.e(SPLASH_LOG, "Checking internet...")
        delay(1000)
        hasInternet = isInternetAvailable(context)
        Log.e(SPLASH_LOG, "Internet result = $hasInternet")

        // Called after the check whatever its result, so it also runs when there is no internet.
        updateViewModel.onScreenOpen()
    }

    // Start the installer for every downloaded update
    LaunchedEffect(Unit) {
        // Collects for as long as the composition lives, and each emitted URI starts the system
        // installer. It is declared above the early returns, so it stays active even while the
        // retry screen shows.
        updateViewModel.installEvent.collect { uri ->
            val intent = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
                data = uri
                // Lets the installer read the content URI, and NEW_TASK allows starting from a
                // non-Activity context.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    // Effects declared after this point are not registered until hasInternet is non-null.
    val internet = hasInternet ?: return
    if (!internet) {
        // The retry screen replaces the splash entirely, and nothing below this branch composes.
        PermissionAndDataRequiredScreen(
            onRetry = {
                val ok = isInternetAvailable(context)
                hasInternet = ok
                if (ok) {
                    // On a successful retry, every step flag is cleared so the version, ads,
                    // open/close and navigation steps each run again. On a failed retry,
                    // hasInternet stays false and this screen remains.
                    versionChecked = false
                    adsChecked = false
                    openCloseChecked = false
                    navigated = false
                }
            }
        )
        // Returning here removes the later effects from composition, which cancels any running
        // location wait.
        return
    }

    // 2) Run version check once (after internet)
    LaunchedEffect(internet) {
        // internet is always true at this point, because false returned above. The saved
        // versionChecked flag keeps checkVersion to a single call across recompositions and
        // recreation.
        if (hasInternet == true && !versionChecked) {
            versionChecked = true
            Log.e(UPDATE_LOG, "Calling checkVersion() ONCE")
            updateViewModel.checkVersion(context)
        }
    }

    // 3) Location + ads (only if no forced update)
    LaunchedEffect(updateState.value, hasInternet) {
        // Relaunched on every update-state change. It moves on only when the update check has
        // settled as NoUpdate, or as Error while isUpdateRequired() is false. For example,
        // UpdateAvailable that is not required returns at this point and waits for the next state.
        if (hasInternet != true) return@LaunchedEffect
        if (updateViewModel.isUpdateRequired()) return@LaunchedEffect

        val shouldNowCheckAds =
            updateState.value is UpdateState.NoUpdate ||
                    (updateState.value is UpdateState.Error && !updateViewModel.isUpdateRequired())

        if (!shouldNowCheckAds) return@LaunchedEffect
        if (adsChecked) return@LaunchedEffect

        Log.e(SPLASH_LOG, "Start Location...")
        // Location is started only here, so it never begins while an update is pending or
        // required.
        locationViewModel.start()

        // Waits at most 12 seconds for the first non-null location. A timeout gives null.
        val loc: LatLngModel? = withTimeoutOrNull(12_000) {
            locationViewModel.location.filterNotNull().first()
        }
        // adsChecked is set once the wait ends, so a relaunch (a new updateState value or a
        // recreated screen) that cancels a running wait starts it again.
        adsChecked = true

        if (loc == null) {
            Log.e(SPLASH_LOG, "Location TIMEOUT / not available")
            showNoAds = true
            return@LaunchedEffect
        }

        Log.e(SPLASH_LOG, "Location OK lat=${loc.lat} lon=${loc.lon}")
        // The result arrives through adsState, which drives the open/close step, the navigation
        // gate and the no-ads dialog.
        updateViewModel.checkAdsByLocation(loc.lat, loc.lon)
    }

    // 4) Call CheckOpenClose once ads = HasAds
    LaunchedEffect(adsState, updateState.value, hasInternet) {
        if (hasInternet != true) return@LaunchedEffect
        if (updateViewModel.isUpdateRequired()) return@LaunchedEffect

        // The flag is set before the call, so a relaunch caused by another key change does not
        // call checkOpenClose again.
        if (adsState == AdsState.HasAds && !openCloseChecked) {
            openCloseChecked = true
            viewModel.checkOpenClose()
        }
    }

    // 5) Navigation when ready
    val readyToNavigate =
        hasInternet == true &&
                !isUpdateChecking &&
                adsState == AdsState.HasAds &&
                state != null

    // Keyed on the combined boolean, so the effect runs only when readiness flips. readyToNavigate
    // needs internet, no update dialog, HasAds, and a non-null open/close result.
    LaunchedEffect(readyToNavigate) {
        if (!readyToNavigate) return@LaunchedEffect
        if (navigated) return@LaunchedEffect
        // Saved across recreation, so a rebuilt screen does not navigate a second time.
        navigated = true

        if (state == true) {
            // Substitutes the id into the route, so userId 42 gives "close/42". Unlike the qrcode
            // branch, this one leaves splash on the back stack.
            navController.navigate("close/{userId}".replace("{userId}", userId.toString()))
        } else {
            navController.navigate("qrcode") {
                // Inclusive popUpTo removes splash itself, so pressing back from qrcode does not
                // return to it.
                popUpTo("splash") { inclusive = true }
            }
        }
    }

    if (showNoAds) {
        // The empty dismiss handler keeps back presses and outside taps from closing the dialog.
        // Only the button can close it, and that finishes every activity in the task affinity. If
        // the context is not an Activity, the click only hides the dialog.
        AlertDialog(
            onDismissRequest = { },
            title = {
                Text(
                    text = stringResource(R.string.close_request),
                    color = colorResource(R.color.black),
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                )
            },
            text = {
                Text(
                    text = stringResource(R.string.you_dont_have_permission_to_use),
                    color = colorResource(R.color.black),
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showNoAds = false
                        (context as? Activity)?.finishAffinity()
                    },
                    border = BorderStroke(1.dp, colorResource(R.color.app_color))
                ) { Text(text = stringResource(R.string.close),
                    color = colorResource(R.color.black)) }
            }
        )
    }

    // Shown while an update is available, downloading or ready, or when it failed and
    // isUpdateRequired() is true.
    if (isUpdateChecking) {
        val uState = updateState.value
        val isDownloading = uState is UpdateState.Downloading
        val isInstallReady = uState is UpdateState.InstallReady

        // All progress values fall back to zero, or null for eta, outside the Downloading state.
        val percent = (uState as? UpdateState.Downloading)?.progressPercent ?: 0
        val downloadedBytes = (uState as? UpdateState.Downloading)?.downloadedBytes ?: 0L
        val totalBytes = (uState as? UpdateState.Downloading)?.totalBytes ?: 0L
        val eta = (uState as? UpdateState.Downloading)?.etaSeconds

        AlertDialog(
            onDismissRequest = { },
            title = {
                Text(
                    text = stringResource(R.string.new_update_available),
                    color = colorResource(R.color.black),
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {

                    Text(
                        text = when {
                            isInstallReady -> stringResource(R.string.update_now)
                            isDownloading -> stringResource(R.string.downloading)
                            else -> stringResource(R.string.should_download)
                        },
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                        color = colorResource(R.color.black)
                    )

                    // percent is clamped to 0..100 and then scaled, so 45 becomes 0.45 and 130
                    // becomes 1.0.
                    if (isDownloading) {
                        LinearProgressIndicator(
                            progress = percent.coerceIn(0, 100) / 100f,
                            modifier = Modifier.fillMaxWidth(),
                            color = colorResource(R.color.app_color)
                        )

                        // Bytes become whole MiB through integer division. For example, 5,767,168
                        // bytes gives 5632 KiB and then 5.
                        Text(
                            text = stringResource(R.string.download_progress,
                                percent,
                                downloadedBytes / 1024 / 1024,
                                totalBytes / 1024 / 1024) ,
                            fontSize = 13.sp,
                            color = Color.Gray,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth()
                        )

                        // eta is split into minutes and seconds, so 125 becomes 2 and 5.
                        if (eta != null) {
                            Text(
                                text = stringResource(R.string.eta_format, eta / 60, eta % 60),
                                fontSize = 13.sp,
                                color = Color.Gray,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        if (!updateViewModel.installIfReady(context)) {
                            // The button tries to install first and starts a download only when
                            // installIfReady returns false. It is disabled during Downloading, so
                            // no second download can be started from it.
                            updateViewModel.downloadLatest(context)
                        }
                    },
                    enabled = !isDownloading,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFFF8800)
                    )
                ) {
                    Text(
                        text = when {
                            isInstallReady -> stringResource(R.string.install_update)
                            isDownloading -> stringResource(R.string.downloading)
                            else -> stringResource(R.string.download_update)
                        },
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { (context as? Activity)?.finish() }
                ) { Text(text = stringResource(R.string.exit)) }
            }
        )
    }

    // Drawn beneath whichever dialog is showing, in every path past the early returns.
    SplashContent()
}

@Composable
fun SplashContent() {
    // A stateless white screen showing the logo with a spinner centred beneath it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.Center
    ) {
        Column {
            Image(
                painter = painterResource(R.drawable.logo_ic),
                contentDescription = null,
                modifier = Modifier.size(200.dp),
                contentScale = ContentScale.Fit
            )
            Spacer(modifier = Modifier.height(12.dp))

            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.CenterHorizontally).height(25.dp),
                color = colorResource(R.color.app_color),
                trackColor = Color.LightGray
            )
        }

    }
}

/**
 * Reads the secure setting that lists enabled notification listeners. A missing value counts as no
 * access, and otherwise it checks whether this package name appears anywhere in the string.
 */
fun isNotificationAccessEnabled(context: Context): Boolean {
    val enabledListeners = Settings.Secure.getString(
        context.contentResolver,
        "enabled_notification_listeners"
    ) ?: return false
    return enabledListeners.contains(context.packageName)
}

fun openNotificationAccessSettings(context: Context) {
    // Opens the system notification-listener settings. NEW_TASK is needed when the context is not
    // an Activity.
    val intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}

fun installApk(context: Context, file: File) {
    // Without install permission, it sends the user to this package's unknown-sources settings,
    // shows a fixed toast, and returns without installing, so the caller must invoke it again.
    if (!context.packageManager.canRequestPackageInstalls()) {
        val settingsIntent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}")
        )
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(settingsIntent)
        Toast.makeText(
            context,
            "فعّل السماح بتثبيت التطبيقات من هذا المصدر",
            Toast.LENGTH_LONG
        ).show()
        return
    }

    // The authority must match a FileProvider declared as packageName plus ".provider".
    // getUriForFile throws IllegalArgumentException for a file outside that provider's configured
    // paths.
    val uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.provider",
        file
    )

    // Builds the same install intent that the splash screen's installEvent collector uses.
    val intent = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
        data = uri
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    context.startActivity(intent)
}

fun isLocationEnabled(context: Context): Boolean {
    // Returns true if either the GPS or the network provider is on, and false when the system
    // service cannot be obtained.
    val lm = ContextCompat.getSystemService(context, LocationManager::class.java) ?: return false

    return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
}

/**
 * Shows a fixed message with two actions: open this app's system settings, or invoke onRetry. It
 * holds no state of its own.
 */
@Composable
fun PermissionAndDataRequiredScreen(onRetry: () -> Unit) {
    val context = LocalContext.current

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {

            Text(
                text = "لازم تفعّل الكاميرا والموقع والداتا علشان التطبيق يشتغل ⚠️",
                textAlign = TextAlign.Center,
                fontSize = 16.sp
            )

            Button(
                onClick = {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        // The "package" scheme with this package name points the details screen at
                        // this app.
                        data = Uri.fromParts("package", context.packageName, null)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(intent)
                },
                modifier = Modifier.padding(horizontal = 24.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFFF8800)
                )
            ) {
                Text(text = stringResource(R.string.open_settings), color = Color.White)
            }

            OutlinedButton(
                onClick = onRetry
            ) {
                Text(text = stringResource(R.string.retry))
            }
        }
    }
}

/**
 * Log tags for the splash flow steps and the update flow.
 */
private const val SPLASH_LOG = "SPLASH_FLOW"
private const val UPDATE_LOG = "UPDATE_FLOW"
