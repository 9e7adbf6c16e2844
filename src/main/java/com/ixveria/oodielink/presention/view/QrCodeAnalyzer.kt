/*
 * Passes CameraX analysis frames to an ML Kit scanner that looks only for QR codes, and hands the
 * first decoded raw value to onQrCodeScanned. Each frame stays open until the scanner's task
 * completes and is then closed, whether decoding succeeded or failed.
 */
package com.ixveria.oodielink.presention.view

import android.annotation.SuppressLint
import android.util.Log

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

class QrCodeAnalyzer(
    private val onQrCodeScanned: (String) -> Unit
) : ImageAnalysis.Analyzer {

    private val scanner: BarcodeScanner = BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .build()
    )

    @SuppressLint("UnsafeOptInUsageError")
    override fun analyze(imageProxy: ImageProxy) {
        // A proxy without an image is closed at once, because a frame that is never closed holds
        // up further analysis.
        val mediaImage = imageProxy.image ?: run {
            imageProxy.close()
            return
        }

        val image = InputImage.fromMediaImage(
            mediaImage,
            imageProxy.imageInfo.rotationDegrees
        )

        scanner.process(image)
            .addOnSuccessListener { barcodes ->
                barcodes.firstOrNull()?.rawValue?.let { value ->
                    onQrCodeScanned(value)
                }
            }
            .addOnFailureListener { e ->
                Log.e("QR", "scan failed: ${e.message}", e)
            }
            .addOnCompleteListener {
                // The complete listener runs after both success and failure, so the frame is
                // released either way.
                imageProxy.close()
            }
    }
}
