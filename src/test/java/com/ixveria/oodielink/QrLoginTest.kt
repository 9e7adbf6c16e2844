package com.ixveria.oodielink

import android.graphics.ImageFormat
import android.media.Image
import android.os.Looper
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.ixveria.oodielink.presention.view.QrCodeAnalyzer
import com.ixveria.oodielink.presention.viewModel.ScanQrViewModel
import com.ixveria.oodielink.presention.viewModel.ScanState
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

@RunWith(AndroidJUnit4::class)
class QrLoginTest {
    @get:Rule
    val env = AppEnv()

    private val payload = """{"guid": "${AppEnv.GUID}", "token": "${AppEnv.TOKEN}", "userId": 7}"""

    /** A 320x240 YUV frame as CameraX hands it over; its Y plane holds [qr] (or nothing), rows padded. */
    private fun frame(qr: String?, onClose: () -> Unit): ImageProxy {
        val width = 320
        val height = 240
        val rowStride = 336
        val luminance = ByteArray(rowStride * height) { 0xFF.toByte() }
        if (qr != null) {
            val matrix = QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, 200, 200)
            for (y in 0 until 200) for (x in 0 until 200) {
                if (matrix[x, y]) luminance[(y + 20) * rowStride + x + 60] = 0
            }
        }
        val plane = object : Image.Plane() {
            override fun getRowStride() = rowStride
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(luminance)
        }
        val image = object : Image() {
            override fun getFormat() = ImageFormat.YUV_420_888
            override fun getWidth() = width
            override fun getHeight() = height
            override fun getTimestamp() = 0L
            override fun getPlanes() = arrayOf(plane)
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun close() {}
        }
        val info = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageInfo::class.java)) { _, m, _ ->
            if (m.name == "getRotationDegrees") 90 else null
        }
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy::class.java)) { _, m, _ ->
            when (m.name) {
                "getImage" -> image
                "getImageInfo" -> info
                "close" -> onClose()
                else -> null
            }
        } as ImageProxy
    }

    @Test
    fun analyzerReportsTheFramesQrPayloadAndClosesEveryFrame() {
        val scanned = mutableListOf<String>()
        var closed = 0
        val analyzer = QrCodeAnalyzer { scanned += it }

        analyzer.analyze(frame(payload) { closed++ })
        analyzer.analyze(frame(null) { closed++ })
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf(payload), scanned)
        assertEquals(2, closed)
    }

    private fun read(viewModel: ScanQrViewModel, token: String): ScanState {
        viewModel.readSession(AppEnv.GUID, token, AppEnv.USER_ID)
        env.waitFor { viewModel.scanState.value !is ScanState.Loading }
        return viewModel.scanState.value
    }

    @Test
    fun readSessionLogsInOnlyWithTheRightTokenAndOnce() {
        val wrong = read(env.koin(), "not-the-token")
        assertEquals("Invalid token", (wrong as ScanState.Error).message)
        assertEquals(0, env.prefs.getInt("userId", 0))

        val viewModel: ScanQrViewModel = env.koin()
        assertTrue(read(viewModel, AppEnv.TOKEN) is ScanState.Success)
        assertEquals(AppEnv.GUID, env.prefs.getString("guid", ""))
        assertEquals(AppEnv.TOKEN, env.prefs.getString("token", ""))
        assertEquals(AppEnv.USER_ID, env.prefs.getInt("userId", 0))
        env.waitFor { env.backend.lastHeartbeat(AppEnv.USER_ID) != null }
        assertNotNull(env.backend.lastHeartbeat(AppEnv.USER_ID))

        val again = read(env.koin(), AppEnv.TOKEN)
        assertEquals("Already in use. Re-login required", (again as ScanState.Error).message)
    }

    @Test
    fun nonDebuggableBuildLogsNoTokenOrBody() {
        val logged = mutableListOf<String>()
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { logged += record.message }
            override fun flush() {}
            override fun close() {}
        }
        val okHttpLog = Logger.getLogger(OkHttpClient::class.java.name).apply { addHandler(handler) }
        try {
            assertTrue(read(env.koin(), AppEnv.TOKEN) is ScanState.Success)
        } finally {
            okHttpLog.removeHandler(handler)
        }
        assertTrue(logged.none { AppEnv.TOKEN in it || "metas" in it })
    }
}
