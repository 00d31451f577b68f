/*
 * Drives the main lookup screen: it stores login data handed in through intent extras, makes sure
 * the camera permission and an auth token exist, then binds three inputs for a product code, a
 * load carrier ID and a location barcode. A code reaches an input by typing, through the camera
 * scanner activity, or from the hardware Scanner, which writes into whichever input has focus.
 * Each input's request method calls codeRequest, which shows the progress bar, sends a GET to the
 * stored API URL plus an endpoint, and passes the JSON to a handler. The handlers either show an
 * error or fetch details and open a ListActivity subclass or ProductActivity.
 */
package com.belratro.info

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.belratro.core.CameraBarCodeScannerActivityCallbackManager
import com.belratro.core.CameraBarcodeScannerActivity
import com.belratro.core.CustomTextInput
import com.belratro.core.Http
import com.belratro.core.Scanner
import com.belratro.info.models.Product
import com.belratro.info.utils.Converters

import org.json.JSONObject

/**
 * Request code passed to requestPermissions and matched in onRequestPermissionsResult to recognise
 * the camera answer.
 */
const val MY_CAMERA_REQUEST_CODE = 1

class MainActivity : AppCompatActivity() {

    /**
     * Holds the credentials and API URL copied from the intent extras; the auth token check,
     * codeRequest and handleLocationInfoLookup read from it.
     */
    private lateinit var sharedPref: SharedPreferences

    /**
     * Assigned only when the Scanner constructor does not throw, so onDestroy checks isInitialized
     * before unregistering.
     */
    private lateinit var scanner: Scanner

    /**
     * These views are bound only when permission is granted and a token exists; after an early
     * return they stay unset, so lifecycle methods that touch them must check isInitialized.
     */
    private lateinit var appNameTxt: TextView
    private lateinit var errorTxt: TextView
    private lateinit var skuInput: CustomTextInput
    private lateinit var loadCarrierInput: CustomTextInput
    private lateinit var locationInput: CustomTextInput
    private lateinit var scanSKUBarcodeBtn: Button
    private lateinit var scanLoadCarrierBarcodeBtn: Button
    private lateinit var scanLocationBarcodeBtn: Button
    private lateinit var backBtn: Button
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        sharedPref = this.getSharedPreferences(
            getString(com.belratro.core.R.string.preference_file_key), Context.MODE_PRIVATE
        )

        // Save credential strings from the intent extras
        // into SharedPrefs (if there are any extras)
        intent.extras?.let {
            // Runs whenever the intent has any extras at all; each key's resource string is also
            // the extra name, and a missing string extra yields null, which clears that stored
            // value.
            val pref = sharedPref.edit()
            listOf(
                com.belratro.core.R.string.saved_account_key, com.belratro.core.R.string.saved_email_key,
                R.string.saved_auth_token_key, R.string.saved_api_url_key
            ).forEach {
                pref.putString(getString(it), this.intent.getStringExtra(getString(it)))
            }

            listOf(R.string.saved_logged_in_key).forEach {
                pref.putBoolean(getString(it), this.intent.getBooleanExtra(getString(it), false))
            }

            // apply updates the in-memory preferences at once, so the token read further down
            // already sees the values just copied from the extras.
            pref.apply()
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        this.window.statusBarColor = this.resources.getColor(R.color.backgroundDarkGray)
        this.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        // Request camera permissions
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // onCreate ends here without binding views; once permission is granted, the restart in
            // onRequestPermissionsResult runs onCreate again.
            requestPermissions(arrayOf(Manifest.permission.CAMERA), MY_CAMERA_REQUEST_CODE)
        } else {
            // Jump into login when there is no auth token
            if (sharedPref.getString(getString(R.string.saved_auth_token_key), null) === null ||
                sharedPref.getString(getString(R.string.saved_auth_token_key), null).isNullOrEmpty()
            ) {
                // A null or empty token opens the login deep link; finishing and returning keeps
                // the rest of the setup from running.
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW, Uri.parse("belratro://login")
                    )
                )
                finish()
                return
            }
            // Bind views
            appNameTxt = findViewById(R.id.sub_info_txt)
            // Appends the build version to the layout text, so a text X becomes "X v" followed by
            // VERSION_NAME.
            appNameTxt.text =
                String.format("%s v%s", appNameTxt.text, BuildConfig.VERSION_NAME)
            errorTxt = findViewById(R.id.error_txt)
            skuInput = findViewById(R.id.sku_input)
            loadCarrierInput = findViewById(R.id.loadcarrier_input)
            locationInput = findViewById(R.id.location_input)
            scanSKUBarcodeBtn = findViewById(R.id.scan_sku_barcode_btn)
            scanLoadCarrierBarcodeBtn = findViewById(R.id.scan_loadcarrier_barcode_btn)
            scanLocationBarcodeBtn = findViewById(R.id.scan_location_barcode_btn)
            backBtn = findViewById(R.id.back_btn)
            backBtn.setOnClickListener {
                finish()
            }
            progressBar = findViewById(R.id.lookup_progress)

            // Bind search requests to actions IME_ACTION_DONE, IME_ACTION_NEXT, KEYCODE_ENTER, IME_ACTION_UNSPECIFIED
            skuInput.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_NEXT ||
                    actionId == KeyEvent.KEYCODE_ENTER ||
                    actionId == EditorInfo.IME_ACTION_UNSPECIFIED
                ) {
                    requestSKU()
                }

                // Returning true marks every editor action as handled, including ones that did not
                // start a lookup.
                true
            }
            loadCarrierInput.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_NEXT ||
                    actionId == KeyEvent.KEYCODE_ENTER ||
                    actionId == EditorInfo.IME_ACTION_UNSPECIFIED
                ) {
                    requestLoadCarrier()
                }

                true
            }
            locationInput.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_NEXT ||
                    actionId == KeyEvent.KEYCODE_ENTER ||
                    actionId == EditorInfo.IME_ACTION_UNSPECIFIED
                ) {
                    requestLocation()
                }

                true
            }

            scanSKUBarcodeBtn.setOnClickListener {
                // The callback is set before the scanner activity starts, so it is in place when a
                // code comes back; it writes the code into the SKU input and sends that input an
                // Enter key-down.
                CameraBarCodeScannerActivityCallbackManager.setCallback { code ->
                    skuInput.setText(code)
                    val keyEvent = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)
                    skuInput.dispatchKeyEvent(keyEvent)
                }
                startActivity(Intent(this, CameraBarcodeScannerActivity::class.java))
            }
            scanLoadCarrierBarcodeBtn.setOnClickListener {
                // Same pattern as the SKU button, aimed at the load carrier input.
                CameraBarCodeScannerActivityCallbackManager.setCallback { code ->
                    loadCarrierInput.setText(code)
                    val keyEvent = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)
                    loadCarrierInput.dispatchKeyEvent(keyEvent)
                }
                startActivity(Intent(this, CameraBarcodeScannerActivity::class.java))
            }
            scanLocationBarcodeBtn.setOnClickListener {
                CameraBarCodeScannerActivityCallbackManager.setCallback { code ->
                    locationInput.setText(code)
                    val keyEvent = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)
                    locationInput.dispatchKeyEvent(keyEvent)
                }
                startActivity(Intent(this, CameraBarcodeScannerActivity::class.java))
            }

            // Http.init runs inside onCreate, before any of the listeners above can fire a
            // request.
            Http.init(this)
            // If creating or registering the Scanner throws, only a toast is shown and typing and
            // camera scans still work; when the constructor itself threw, scanner stays unset.
            try {
                scanner = Scanner(this)
                registerScanner()
            } catch (err: Exception) {
                Toast.makeText(this, getString(R.string.no_scanner), Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            MY_CAMERA_REQUEST_CODE -> {
                // On a grant the activity finishes and restarts with the same intent, so onCreate
                // runs again, copies the extras again and now takes the path that binds the views;
                // a denial or an empty result array only finishes.
                if (grantResults.isNotEmpty() && (grantResults[0]) == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "camera permission granted", Toast.LENGTH_LONG).show()
                    finish()
                    startActivity(this.intent)
                } else {
                    Toast.makeText(this, "camera permission denied", Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // scanner is unset when construction failed or onCreate returned before reaching it.
        if (this::scanner.isInitialized) scanner.unregister()
    }

    override fun onPause() {
        // The inputs are not bound when onCreate returned early (permission request, login)
        if (this::skuInput.isInitialized) skuInput.setText("")
        if (this::loadCarrierInput.isInitialized) loadCarrierInput.setText("")
        if (this::locationInput.isInitialized) locationInput.setText("")
        super.onPause()
    }

    private fun registerScanner() {
        // A scanned code goes to the first focused input in the order SKU, load carrier, location;
        // with none of them focused the code is dropped.
        scanner.register {
            if (skuInput.hasFocus()) {
                skuInput.setText(it.toString())
                requestSKU()
            } else if (loadCarrierInput.hasFocus()) {
                loadCarrierInput.setText(it.toString())
                requestLoadCarrier()
            } else if (locationInput.hasFocus()) {
                locationInput.setText(it.toString())
                requestLocation()
            }
        }
    }

    /**
     * The message resource is formatted with objectType as argument, so a %s in it becomes
     * "Server" unless another type is passed; a message without a placeholder is shown unchanged.
     */
    private fun showError(errorResId: Int, objectType: String = "Server") {
        errorTxt.visibility = View.VISIBLE
        errorTxt.text = String.format(getString(errorResId), objectType)
    }

    private fun showError(errorMsg: String, objectType: String = "Server") {
        errorTxt.visibility = View.VISIBLE
        errorTxt.text = String.format(errorMsg, objectType)
    }

    private fun clearError() {
        errorTxt.visibility = View.GONE
        errorTxt.text = ""
    }

    private fun requestSKU() {
        val sku = skuInput.getText()
        codeRequest(sku, "/api/v1/products/product/", ::handleProductListResultsLookup)
        skuInput.clearFocus()
    }

    private fun requestLoadCarrier() {
        val loadCarrierID = loadCarrierInput.getText()
        codeRequest(loadCarrierID, "/api/v1/inventory/loadcarrier/", ::handleLoadCarrierInfoLookup)
        loadCarrierInput.clearFocus()
    }

    private fun requestLocation() {
        val locationBarcode = locationInput.getText()
        codeRequest(
            locationBarcode, "/api/v1/warehousing/warehouselocation/", ::handleLocationInfoLookup
        )
        locationInput.clearFocus()
    }

    /**
     * Shared by all three lookups. For code "A B" and the product endpoint the URL is the stored
     * API URL followed by /api/v1/products/product/?code=A%20B, since Uri.encode escapes the
     * space. Only the error path hides the progress bar here; on success the handler cb has to
     * hide it.
     */
    private fun codeRequest(code: String, endpoint: String, cb: (JSONObject) -> Unit) {
        clearError()
        progressBar.visibility = View.VISIBLE
        // Hide keyboard (IME | Input Method Editor)
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides the soft keyboard for the whole window, whichever input opened it.
        imm.hideSoftInputFromWindow(window.decorView.windowToken, 0)

        val apiURL = this.sharedPref.getString(getString(R.string.saved_api_url_key), null)
        Http.makeApiGETRequest(
            this, "$apiURL$endpoint?code=${Uri.encode(code)}", cb, {
                showError(Http.getErrorMsg(it))
                progressBar.visibility = View.GONE
            }
        )
    }

    private fun handleLocationInfoLookup(data: JSONObject) {
        // Only the first search result is used; an empty results array ends the lookup with an
        // error and hides the progress bar.
        val results = data.optJSONArray("results")!!

        if (results.length() == 0) {
            showError(R.string.request_error_no_results)
            progressBar.visibility = View.GONE
            return
        }

        // The first location's id becomes the on_locations filter of a second request for load
        // carriers; its last lambda hides the progress bar, the same slot that fragmentOnClick
        // fills with onDone.
        val locationID = results.getJSONObject(0).optString("id")
        val apiURL = this.sharedPref.getString(getString(R.string.saved_api_url_key), null)
        Http.makeApiGETRequest(
            this, "$apiURL/api/v1/inventory/loadcarrier/?on_locations=$locationID", {
            val items = Converters.locationListResultsFromJson(it)
            if (items.isEmpty()) {
                Toast.makeText(
                    this, getString(R.string.no_loadcarriers_on_this_location), Toast.LENGTH_SHORT
                ).show()
            } else {
                val intent = Intent(this, ListActivity.LocationInfo::class.java)
                intent.putExtra("items", items)
                startActivity(intent)
            }
        }, { err -> showError(Http.getErrorMsg(err)) }, {
            progressBar.visibility = View.GONE
        })
    }

    private fun handleLoadCarrierInfoLookup(data: JSONObject) {
        val results = data.optJSONArray("results")!!

        if (results.length() == 0) {
            showError(R.string.request_error_no_results)
            progressBar.visibility = View.GONE
            return
        }

        // The result's own url is requested as it is, without the stored API URL prefix, and its
        // body is parsed as a stock list for LoadCarrierInfo.
        val loadCarrierURL = results.getJSONObject(0).optString("url")
        Http.makeApiGETRequest(this, loadCarrierURL, {
            val items = Converters.stockListResultsFromJson(it)
            if (items.isEmpty()) {
                Toast.makeText(
                    this, getString(R.string.no_products_on_this_loadcarrier), Toast.LENGTH_SHORT
                ).show()
            } else {
                val intent = Intent(this, ListActivity.LoadCarrierInfo::class.java)
                intent.putExtra("items", items)
                startActivity(intent)
            }
        }, { err -> showError(Http.getErrorMsg(err)) }, {
            progressBar.visibility = View.GONE
        })
    }

    /**
     * Branches on how many products were found: none shows an error, one opens ProductActivity
     * with the fetched detail, and several fetch each product's client so that ClientChoose can
     * show client names.
     */
    private fun handleProductListResultsLookup(data: JSONObject) {
        val productListResults = Converters.productListResultsFromJson(data)

        if (productListResults.size == 0) {
            showError(R.string.request_error_no_results)
            progressBar.visibility = View.GONE
        } else if (productListResults.size == 1) {
            Http.makeApiGETRequest(this, productListResults[0].url, {
                val intent = Intent(this, ProductActivity::class.java)
                intent.putExtra("product", Product.fromJson(it))
                startActivity(intent)
            }, { err -> showError(Http.getErrorMsg(err)) }, {
                progressBar.visibility = View.GONE
            })
        } else {
            // Finished client requests are counted in the final callback, whatever their order;
            // with 3 products the list opens only when the count reaches 3, and the progress bar
            // stays visible until then. A failed client request shows nothing.
            var completedRequestsCounter = 0
            for (i in productListResults.indices) {
                Http.makeApiGETRequest(this, productListResults[i].client_url, {
                    productListResults[i].addClientNameFromClientJson(it)
                }, { }, {
                    completedRequestsCounter += 1
                    if (completedRequestsCounter == productListResults.size) {
                        progressBar.visibility = View.GONE
                        val intent = Intent(this, ListActivity.ClientChoose::class.java)
                        intent.putExtra("items", productListResults)
                        startActivity(intent)
                    }
                })
            }
        }
    }
}
