// Stand-in for Honeywell's AIDC SDK (com.honeywell.aidc), which no public registry serves. It
// talks to the scan engine of a Honeywell handheld, a device that is not here: these classes only
// have the members the app calls, so its Scanner code runs; no scan event ever comes.
package com.honeywell.aidc

import android.content.Context

class AidcManager private constructor() {
    fun interface CreatedCallback {
        fun onCreated(aidcManager: AidcManager)
    }

    fun createBarcodeReader(): BarcodeReader = BarcodeReader()

    companion object {
        fun create(context: Context, callback: CreatedCallback) {
            callback.onCreated(AidcManager())
        }
    }
}

class BarcodeReader internal constructor() {
    interface BarcodeListener {
        fun onBarcodeEvent(event: BarcodeReadEvent?)

        fun onFailureEvent(event: BarcodeFailureEvent?)
    }

    @Throws(ScannerUnavailableException::class)
    fun claim() {
    }

    fun addBarcodeListener(listener: BarcodeListener) {
    }

    fun removeBarcodeListener(listener: BarcodeListener) {
    }
}

class BarcodeReadEvent(val barcodeData: String?)

class BarcodeFailureEvent

class ScannerUnavailableException : Exception()
