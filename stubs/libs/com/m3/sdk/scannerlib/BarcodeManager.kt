// Stand-in for the M3 Mobile scanner SDK (com.m3.sdk.scannerlib), which no public registry serves.
// It talks to the scan engine of an M3 handheld, a device that is not here: these classes only
// have the members the app calls, so its Scanner code runs; no barcode ever comes.
package com.m3.sdk.scannerlib

import android.content.Context

interface BarcodeListener {
    fun onBarcode(barcode: String?)

    fun onBarcode(barcode: String?, codeType: String?)

    fun onGetSymbology(symbol: Int, value: Int)
}

class BarcodeManager(context: Context) {
    fun addListener(listener: BarcodeListener) {
    }

    fun removeListener(listener: BarcodeListener) {
    }

    fun dismiss() {
    }
}
