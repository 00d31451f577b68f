/*
 * Turns JSON responses into lists of model objects, picks the best-matching translation entry, and
 * loads a remote image as a Drawable. Each list parser reads one named array and passes every
 * element to the model's fromJson. It keeps only the non-null results, and a missing array gives
 * an empty list.
 */
package com.belratro.info.utils

import android.graphics.drawable.Drawable
import com.belratro.info.models.LocationListResult
import com.belratro.info.models.ProductListResult
import com.belratro.info.models.StockListResult
import java.io.InputStream
import java.net.URL
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object Converters {
    fun stockListResultsFromJson(json: JSONObject): ArrayList<StockListResult> {
        val result = ArrayList<StockListResult>()
        // This parser reads the "available_stock" array, while the other two read "results".
        val resultsJson = json.optJSONArray("available_stock")
        if (resultsJson != null) {
            var index = 0
            val size = resultsJson.length()
            // The size check guards the do-while loop, which would otherwise run once on an empty
            // array. getJSONObject throws JSONException if an element is not an object, and that
            // exception is not caught here.
            if (size > 0) run {
                do {
                    val product: StockListResult? = StockListResult.fromJson(
                        resultsJson.getJSONObject(index)
                    )
                    if (product != null) {
                        result.add(product)
                    }
                    index += 1
                } while (index < size)
            }
        }
        return result
    }

    fun locationListResultsFromJson(json: JSONObject): ArrayList<LocationListResult> {
        val result = ArrayList<LocationListResult>()
        val resultsJson = json.optJSONArray("results")
        if (resultsJson != null) {
            var index = 0
            val size = resultsJson.length()
            if (size > 0) run {
                do {
                    val location: LocationListResult? = LocationListResult.fromJson(
                        resultsJson.getJSONObject(index)
                    )
                    if (location != null) {
                        result.add(location)
                    }
                    index += 1
                } while (index < size)
            }
        }
        return result
    }

    fun productListResultsFromJson(json: JSONObject): ArrayList<ProductListResult> {
        val result = ArrayList<ProductListResult>()
        val resultsJson = json.optJSONArray("results")
        if (resultsJson != null) {
            var index = 0
            val size = resultsJson.length()
            if (size > 0) run {
                do {
                    val product: ProductListResult? = ProductListResult.fromJson(
                        resultsJson.getJSONObject(index)
                    )
                    if (product != null) {
                        result.add(product)
                    }
                    index += 1
                } while (index < size)
            }
        }
        return result
    }

    /**
     * Returns the first entry whose Language_code equals the device language in upper case,
     * returning as soon as one is found. Failing that, it returns the last "EN" entry seen, and
     * otherwise the first entry. Example: with a Dutch locale, "NL" is sought, so [EN, DE] gives
     * EN and [DE, FR] gives DE.
     */
    @Throws(JSONException::class)
    fun getTranslationFromJson(jsonTranslations: JSONArray?): JSONObject? {
        // A null or empty array returns null here, so the getJSONObject(0) fallback below never
        // runs on an empty array.
        if (jsonTranslations == null || jsonTranslations.length() == 0) return null
        var englishObject: JSONObject? = null
        var languageIndex = 0
        val languageCount = jsonTranslations.length()
        if (languageCount > 0) run {
            do {
                val jsonObject = jsonTranslations.getJSONObject(languageIndex)
                // Locale.ROOT keeps the upper-casing independent of the device locale's casing
                // rules.
                if (jsonObject.optString("Language_code") == Locale.getDefault().language.uppercase(Locale.ROOT)) {
                    return jsonObject
                }
                if (jsonObject.optString("Language_code") == "EN") {
                    englishObject = jsonObject
                }
                languageIndex += 1
            } while (languageIndex < languageCount)
        }
        return if (englishObject != null) {
            englishObject
        } else jsonTranslations.getJSONObject(0)
    }

    /**
     * Performs a blocking network read. Any exception, including one from a null url or a response
     * that is not an InputStream, yields null.
     */
    fun imageUrlToDrawable(url: String?): Drawable? {
        return try {
            val stream = URL(url).content as InputStream
            // use closes the stream after decoding, even if decoding throws.
            stream.use { Drawable.createFromStream(it, "src name") }
        } catch (e: Exception) {
            null
        }
    }
}
