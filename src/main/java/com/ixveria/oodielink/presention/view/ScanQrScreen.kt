package com.ixveria.oodielink.presention.view

import android.util.Log
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavHostController
import com.google.gson.JsonParser
import com.ixveria.oodielink.R
import com.ixveria.oodielink.presention.viewModel.ScanQrViewModel
import com.ixveria.oodielink.presention.viewModel.ScanState
import java.util.concurrent.Executors
import org.koin.androidx.compose.koinViewModel

@Composable
fun ScanQrScreen(
    navController: NavHostController
) {
    val viewModel: ScanQrViewModel = koinViewModel()
    val scanState by viewModel.scanState.collectAsState()

    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    var cameraUnavailable by remember { mutableStateOf(false) }
    var invalidQr by remember { mutableStateOf(false) }
    var scannedUserId by remember { mutableStateOf(0) }

    val analyzerExecutor = remember { Executors.newSingleThreadExecutor() }
    DisposableEffect(Unit) {
        viewModel.onScreenOpen()
        onDispose {
            viewModel.onScreenClose()
            analyzerExecutor.shutdown()
        }
    }

    // Frames are read only while nothing is shown; an error waits for "scan again".
    val onQrCodeScanned by rememberUpdatedState { value: String ->
        if (scanState is ScanState.Idle && !invalidQr) {
            // The payload: {"guid": "...", "token": "...", "userId": 7}
            val payload = runCatching { JsonParser.parseString(value).asJsonObject }.getOrNull()
            val guid = runCatching { payload?.get("guid")?.asString }.getOrNull().orEmpty()
            val token = runCatching { payload?.get("token")?.asString }.getOrNull().orEmpty()
            val userId = runCatching { payload?.get("userId")?.asInt }.getOrNull() ?: 0

            if (guid.isBlank() || token.isBlank() || userId <= 0) {
                invalidQr = true
                viewModel.onQrInvalid()
            } else {
                scannedUserId = userId
                viewModel.onQrParsed(userId)
                viewModel.readSession(guid, token, userId)
            }
        }
    }

    LaunchedEffect(scanState) {
        if (scanState is ScanState.Success) {
            viewModel.onNavigateFromScanQr("close")
            navController.navigate("close/$scannedUserId") {
                popUpTo("qrcode") { inclusive = true }
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(
                text = stringResource(R.string.scan_qr_title),
                color = colorResource(R.color.black),
                textAlign = TextAlign.Center,
                fontSize = 18.sp
            )

            if (cameraUnavailable) {
                Text(text = stringResource(R.string.no_camera), color = Color.Gray)
            } else {
                AndroidView(
                    modifier = Modifier.size(280.dp),
                    factory = { ctx ->
                        val previewView = PreviewView(ctx)
                        val onCameraError = { e: Exception ->
                            Log.e("QR", "camera unavailable: ${e.message}", e)
                            cameraUnavailable = true
                        }
                        try {
                            val providerFuture = ProcessCameraProvider.getInstance(ctx)
                            providerFuture.addListener({
                                try {
                                    val preview = Preview.Builder().build()
                                    preview.setSurfaceProvider(previewView.surfaceProvider)
                                    val analysis = ImageAnalysis.Builder()
                                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                                        .build()
                                    analysis.setAnalyzer(analyzerExecutor, QrCodeAnalyzer { onQrCodeScanned(it) })
                                    val provider = providerFuture.get()
                                    provider.unbindAll()
                                    provider.bindToLifecycle(
                                        lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis
                                    )
                                } catch (e: Exception) {
                                    onCameraError(e)
                                }
                            }, ContextCompat.getMainExecutor(ctx))
                        } catch (e: Exception) {
                            onCameraError(e)
                        }
                        previewView
                    }
                )
            }

            val errorMessage = if (invalidQr) stringResource(R.string.invalid_qr)
            else (scanState as? ScanState.Error)?.message

            when {
                scanState is ScanState.Loading -> CircularProgressIndicator(
                    color = colorResource(R.color.app_color)
                )

                errorMessage != null -> {
                    Text(text = errorMessage, color = Color.Red, textAlign = TextAlign.Center)
                    Button(
                        onClick = {
                            invalidQr = false
                            viewModel.reset()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF8800))
                    ) {
                        Text(text = stringResource(R.string.scan_again), color = Color.White)
                    }
                }
            }
        }
    }
}
