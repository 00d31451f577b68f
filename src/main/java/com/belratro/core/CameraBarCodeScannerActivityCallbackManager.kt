package com.belratro.core

/**
 * Hands the code decoded by [CameraBarcodeScannerActivity] to the screen that opened it: the
 * screen sets its callback before it starts the scanner, the scanner runs it with the code.
 */
object CameraBarCodeScannerActivityCallbackManager {
    private var callback: ((code: String) -> Unit)? = null

    fun setCallback(callback: (code: String) -> Unit) {
        this.callback = callback
    }

    fun executeCallback(code: String) {
        callback?.invoke(code)
    }
}
