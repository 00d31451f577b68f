// Stand-in for the code-scanner library (com.budiyev.android.codescanner), which no public registry
// serves: only the members the app calls. It opens the chosen camera with android.hardware.Camera,
// shows its preview in CodeScannerView and decodes the preview frames with ZXing; the first code
// found goes to decodeCallback (SINGLE mode: the preview then stops until startPreview), a camera
// failure to errorCallback. Callbacks run on the thread that started the preview.
package com.budiyev.android.codescanner

import android.content.Context
import android.hardware.Camera
import android.util.AttributeSet
import android.view.SurfaceView
import android.widget.FrameLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer

enum class AutoFocusMode { SAFE }

enum class ScanMode { SINGLE }

fun interface DecodeCallback {
    fun onDecoded(result: Result)
}

fun interface ErrorCallback {
    fun onError(thrown: Throwable)
}

class CodeScannerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    internal val previewView = SurfaceView(context).also { addView(it) }
}

@Suppress("DEPRECATION")
class CodeScanner(context: Context, private val scannerView: CodeScannerView) {
    var camera = CAMERA_BACK
    var formats: List<BarcodeFormat> = ALL_FORMATS
    var autoFocusMode = AutoFocusMode.SAFE
    var scanMode = ScanMode.SINGLE
    var isAutoFocusEnabled = true
    var isFlashEnabled = false
    var decodeCallback: DecodeCallback? = null
    var errorCallback: ErrorCallback? = null

    private var device: Camera? = null
    private val reader = MultiFormatReader()

    fun startPreview() {
        try {
            val device = device ?: openCamera()
            reader.setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to formats))
            device.setPreviewCallback { data, _ -> decode(device, data) }
            device.startPreview()
        } catch (e: Exception) {
            releaseResources()
            errorCallback?.onError(e)
        }
    }

    fun releaseResources() {
        device?.apply {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        device = null
    }

    private fun openCamera(): Camera {
        val info = Camera.CameraInfo()
        val id = (0 until Camera.getNumberOfCameras()).first {
            Camera.getCameraInfo(it, info)
            info.facing == camera
        }
        val device = Camera.open(id)
        this.device = device
        val parameters = device.parameters
        val focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
        // This stub never reads autoFocusMode: when auto focus is on, it sets continuous-picture
        // focus where supported, whereas the library's SAFE mode focuses at a fixed interval.
        if (isAutoFocusEnabled && parameters.supportedFocusModes?.contains(focusMode) == true) {
            parameters.focusMode = focusMode
        }
        if (isFlashEnabled) parameters.flashMode = Camera.Parameters.FLASH_MODE_TORCH
        device.parameters = parameters
        device.setPreviewDisplay(scannerView.previewView.holder)
        return device
    }

    private fun decode(device: Camera, frame: ByteArray) {
        val size = device.parameters.previewSize
        val luminance = PlanarYUVLuminanceSource(
            frame, size.width, size.height, 0, 0, size.width, size.height, false
        )
        val result = try {
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(luminance)))
        } catch (e: ReaderException) {
            return
        } finally {
            reader.reset()
        }
        device.setPreviewCallback(null)
        device.stopPreview()
        // The library decodes on its own background thread and calls decodeCallback from there.
        // Here, decode runs inside the camera's preview callback.
        decodeCallback?.onDecoded(result)
    }

    companion object {
        const val CAMERA_BACK = Camera.CameraInfo.CAMERA_FACING_BACK
        val ALL_FORMATS: List<BarcodeFormat> = BarcodeFormat.values().toList()
    }
}
