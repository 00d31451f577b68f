/*
 * Wraps one shared Volley request queue and the app's private preferences so screens can send
 * authenticated JSON GET and POST requests. init must run before anything else, because it sets
 * the lateinit queue and preferences that every request method and the one-argument getHeaders
 * read. Each request attaches headers built from the saved token and reports back through
 * callbacks, with onDone running after either outcome. getErrorMsg turns a Volley error into a
 * string resource id for display, and uploadImage wraps a base64 image in a JSON body, posts it
 * and shows a toast with the result.
 */
package com.belratro.core

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.ParseError
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.RequestFuture
import com.android.volley.toolbox.Volley
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Singleton wrapper around a Volley request queue
 */
object Http {
    lateinit var queue: RequestQueue
    private lateinit var sharedPref: SharedPreferences
    /**
     * Timeout used by both GET methods; the POST method passes its own 15000 ms instead.
     */
    private var DEFAULT_TIMEOUT_MS = 25000

    fun init(context: Context) {
        queue = Volley.newRequestQueue(context)
        sharedPref =
                context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
    }

    /**
     * Returns a string resource id rather than text, so callers resolve it with a Context. The
     * first matching branch wins, and any error type not listed falls through to the unknown
     * message.
     */
    fun getErrorMsg(error: VolleyError): Int {
        return when (error) {
            is NetworkError -> R.string.request_error_network
            is NoConnectionError -> R.string.request_error_network
            is ServerError -> R.string.request_error_server
            is AuthFailureError -> R.string.request_error_auth
            is ParseError -> R.string.request_error_parse
            is TimeoutError -> R.string.request_error_timeout
            else -> R.string.request_error_unknown
        }
    }

    /**
     * Returns request headers for auth
     */
    fun getHeaders(context: Context, sharedPref: SharedPreferences): MutableMap<String, String> {
        // Reads the token from the preferences passed in rather than the stored field, so it does
        // not depend on init having run.
        val headers = HashMap<String, String>()
        // With no saved token the template prints null, so the header reads "Token null".
        headers["Authorization"] =
                "Token ${sharedPref.getString(context.getString(R.string.saved_token_key), null)}"
        headers["Content-Type"] = "application/json"
        return headers
    }

    /**
     * Returns request headers for auth
     */
    fun getHeaders(context: Context): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        headers["Authorization"] =
                "Token ${sharedPref.getString(context.getString(R.string.saved_token_key), null)}"
        headers["Content-Type"] = "application/json"
        return headers
    }

    /**
     * Make a GET request
     */
    fun makeApiGETRequest(
        context: Context,
        url: String,
        onSuccess: ((JSONObject) -> Unit),
        onFailure: ((VolleyError) -> Unit),
        onDone: () -> Unit = {}
    ) {
        // onDone runs after either callback, so a caller can clear loading state in one place.
        val successListener = Response.Listener<JSONObject> { data ->
            onSuccess(data)
            onDone()
        }
        val failureListener = Response.ErrorListener { error ->
            onFailure(error)
            onDone()
        }
        val request = object : JsonObjectRequest(
            Method.GET, url, null,
            successListener, failureListener
        ) {
            // Volley asks for headers when it sends the request, so the token is read from
            // preferences at that moment, not when the request is built.
            override fun getHeaders(): MutableMap<String, String> {
                return Http.getHeaders(context)
            }
        }
        // One retry with a backoff multiplier of 1, so the first attempt waits 25000 ms and the
        // retry waits 25000 + 25000 × 1 = 50000 ms.
        request.retryPolicy = DefaultRetryPolicy(
            DEFAULT_TIMEOUT_MS, 1,
            1f
        )
        Http.queue.add(request)
    }

    /**
     * Make a blocking GET request; returns null if it fails
     */
    fun makeSyncApiGETRequest(
        context: Activity,
        url: String,
        onFailure: ((VolleyError) -> Unit)
    ): JSONObject? {
        // The future serves as the success listener and completes when Volley delivers a response.
        // Volley delivers on the main thread, so this method must be called from a background
        // thread, or get() would block the thread the result needs.
        val future = RequestFuture.newFuture<JSONObject>()
        // Passing the error to the future wakes the blocked get() with an exception. The caller's
        // onFailure is posted to the UI thread separately.
        val failureListener = Response.ErrorListener { error ->
            future.onErrorResponse(error)

            context.runOnUiThread {
                onFailure(error)
            }
        }
        val request = object : JsonObjectRequest(
            Method.GET, url, null,
            future, failureListener
        ) {
            override fun getHeaders(): MutableMap<String, String> {
                return Http.getHeaders(context)
            }
        }
        request.retryPolicy = DefaultRetryPolicy(
            DEFAULT_TIMEOUT_MS, 1,
            1f
        )
        Http.queue.add(request)
        try {
            // Waits with no time limit. Any exception, including a forwarded Volley error or an
            // interruption, returns null.
            return future.get()
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Make a POST request
     */
    fun makeApiPOSTRequest(
        context: Context,
        url: String,
        data: JSONObject,
        onSuccess: ((JSONObject) -> Unit),
        onFailure: ((VolleyError) -> Unit),
        onDone: () -> Unit = {}
    ) {
        val successListener = Response.Listener<JSONObject> { response ->
            onSuccess(response)
            onDone()
        }
        val failureListener = Response.ErrorListener { error ->
            onFailure(error)
            onDone()
        }
        val request = object : JsonObjectRequest(
            Method.POST, url, data,
            successListener, failureListener
        ) {
            override fun getHeaders(): MutableMap<String, String> {
                return Http.getHeaders(context)
            }
        }
        // Shorter than the GET timeout: 15000 ms for the first attempt, then 30000 ms for the
        // single retry.
        request.retryPolicy = DefaultRetryPolicy(
            15000, 1,
            1f
        )
        Http.queue.add(request)
    }

    /**
     * Upload an image to the server
     */
    fun uploadImage(
        context: Context,
        base64Image: String,
        url: String,
        type: String,
        onSuccess: ((JSONObject) -> Unit)? = null
    ) {
        // Move to background thread
        GlobalScope.launch(Dispatchers.IO) {
            // Build the data URI for the image
            val file = if (!base64Image.startsWith("data:"))
                "data:image/png;base64,$base64Image"
            else
                base64Image

            val jsonObj = JSONObject()
            jsonObj.put("file", file)
            jsonObj.put("type", type)

            // makeApiPOSTRequest only enqueues the request, so the IO coroutine finishes at once
            // and the toasts below run on Volley's delivery thread. If the error string has no
            // format placeholder, format("Server") returns it unchanged.
            makeApiPOSTRequest(context,
                    url, jsonObj,
                    onSuccess = { jsonObject ->
                        val error = jsonObject.optString("error")
                        if (!error.isNullOrEmpty()) {
                            // Got a json error
                            Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
                        } else {
                            // Reached only when the body has no non-empty "error" field; optString
                            // returns an empty string when the field is absent.
                            Toast.makeText(
                                context,
                                context.getString(R.string.successful_image_upload),
                                Toast.LENGTH_SHORT
                            ).show()
                            // onSuccess is optional, so a successful upload with no callback only
                            // shows the toast.
                            if (onSuccess != null)
                                onSuccess(jsonObject)
                        }
                    },
                    onFailure = { error ->
                        Toast.makeText(
                            context,
                            (context.getString(getErrorMsg(error)).format("Server")),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
            )
        }
    }
}
