// Stand-in for ML Kit's Barcode (com.google.mlkit): the decoded text of one code in a frame.
package com.google.mlkit.vision.barcode.common

class Barcode(val format: Int, val rawValue: String?) {
    companion object {
        const val FORMAT_QR_CODE = 1
    }
}
