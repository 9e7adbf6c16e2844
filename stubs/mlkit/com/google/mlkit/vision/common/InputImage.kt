// Stand-in for ML Kit's InputImage (com.google.mlkit), whose barcode decoder is Android-native
// code that can't load on the JVM. Holds a frame's luminance (Y) plane for BarcodeScanner.
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(
    val luminance: ByteArray,
    val width: Int,
    val height: Int,
    val rotationDegrees: Int
) {
    companion object {
        /** Copies the Y plane (plane 0 of a YUV frame) row by row, dropping the row padding. */
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            val plane = image.planes[0]
            val buffer = plane.buffer
            val luminance = ByteArray(image.width * image.height)
            for (y in 0 until image.height) {
                for (x in 0 until image.width) {
                    luminance[y * image.width + x] = buffer.get(y * plane.rowStride + x * plane.pixelStride)
                }
            }
            return InputImage(luminance, image.width, image.height, rotationDegrees)
        }
    }
}
