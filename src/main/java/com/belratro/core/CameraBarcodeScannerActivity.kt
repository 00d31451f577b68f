/*
 * Opens a back-camera preview that decodes one barcode of any supported format. It passes the
 * decoded text to CameraBarCodeScannerActivityCallbackManager, then returns the same text to the
 * caller as the "barcode" extra with RESULT_OK and closes. onCreate only configures the scanner.
 * onResume starts the preview and onPause releases the camera, so the camera is held only while
 * the activity is in the foreground. A scanner error closes the activity without setting a result,
 * so the caller gets the default cancelled result.
 */
package com.belratro.core

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.budiyev.android.codescanner.AutoFocusMode
import com.budiyev.android.codescanner.CodeScanner
import com.budiyev.android.codescanner.CodeScannerView
import com.budiyev.android.codescanner.DecodeCallback
import com.budiyev.android.codescanner.ErrorCallback
import com.budiyev.android.codescanner.ScanMode

class CameraBarcodeScannerActivity : AppCompatActivity() {

    /**
     * Created in onCreate; onResume and onPause depend on that having run first.
     */
    private lateinit var codeScanner: CodeScanner

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera_barcode_scanner)

        val scannerView = findViewById<CodeScannerView>(R.id.scanner_view)
        codeScanner = CodeScanner(this, scannerView)

        codeScanner.camera = CodeScanner.CAMERA_BACK
        codeScanner.formats = CodeScanner.ALL_FORMATS
        codeScanner.autoFocusMode = AutoFocusMode.SAFE
        // In single mode the scanner stops after the first decode; the view's click listener below
        // restarts the preview after such a stop.
        codeScanner.scanMode = ScanMode.SINGLE
        codeScanner.isAutoFocusEnabled = true
        codeScanner.isFlashEnabled = false


        codeScanner.decodeCallback = DecodeCallback {
            // The scanner callbacks are wrapped in runOnUiThread so that setResult and finish run
            // on the main thread.
            runOnUiThread {

                // The shared callback is notified before the result intent is built, so it fires
                // even when no caller reads the activity result.
                CameraBarCodeScannerActivityCallbackManager.executeCallback(it.text)

                val returnIntent = Intent()
                returnIntent.putExtra("barcode", it.text)
                setResult(RESULT_OK, returnIntent)
                finish()
            }
        }

        codeScanner.errorCallback = ErrorCallback {
            runOnUiThread {
                finish()
            }
        }

        scannerView.setOnClickListener {
            codeScanner.startPreview()
        }
    }

    override fun onResume() {
        super.onResume()
        codeScanner.startPreview()
    }

    override fun onPause() {
        // Releasing before super.onPause frees the camera while pausing; onResume reopens it with
        // startPreview.
        codeScanner.releaseResources()
        super.onPause()
    }
}
