// Stand-in for ML Kit's barcode scanning client (com.google.mlkit), whose decoder is
// Android-native code that can't load on the JVM: QR codes are decoded with ZXing instead.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

class BarcodeScannerOptions private constructor(val formats: Set<Int>) {
    class Builder {
        private val formats = mutableSetOf<Int>()

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int): Builder {
            formats.add(format)
            formats.addAll(moreFormats.toList())
            return this
        }

        fun build() = BarcodeScannerOptions(formats.toSet())
    }
}

class BarcodeScanner internal constructor(private val options: BarcodeScannerOptions) {

    /** Decodes a QR code in the frame; a frame with none gives an empty list. */
    fun process(image: InputImage): Task<List<Barcode>> {
        if (Barcode.FORMAT_QR_CODE !in options.formats) return Tasks.forResult(emptyList())
        val source = PlanarYUVLuminanceSource(
            image.luminance, image.width, image.height, 0, 0, image.width, image.height, false
        )
        return try {
            val result = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)))
            Tasks.forResult(listOf(Barcode(Barcode.FORMAT_QR_CODE, result.text)))
        } catch (e: ReaderException) {
            Tasks.forResult(emptyList())
        } catch (e: RuntimeException) {
            Tasks.forException(e)
        }
    }
}

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions) = BarcodeScanner(options)
}
