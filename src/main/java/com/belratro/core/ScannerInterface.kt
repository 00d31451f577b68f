package com.belratro.core

/**
 * A hardware barcode scanner: [register] hands every scanned code to the callback until
 * [unregister].
 */
interface ScannerInterface {
    fun register(callback: (code: String?) -> Unit)

    fun unregister()
}
