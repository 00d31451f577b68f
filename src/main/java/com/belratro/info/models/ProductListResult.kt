/*
 * Represents one product row in a list shown through FragmentItemInterface, and parcels it.
 * fromJson needs url and client. client_name starts null and is only filled by a later
 * addClientNameFromClientJson call with the client's JSON. Tapping the row fetches url with
 * Http.makeApiGETRequest and opens ProductActivity with the parsed Product and the given urls.
 */
package com.belratro.info.models

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.belratro.core.Http
import com.belratro.info.FragmentItemInterface
import com.belratro.info.ProductActivity
import com.belratro.info.utils.Converters
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

class ProductListResult(
    val id: UUID,
    var client_url: String,
    override var url: String,
    var client_name: String?,
    var product_name: String?
) : FragmentItemInterface {
    /**
     * Same order as writeToParcel. client_url and url are read with !!, so a null in either
     * throws.
     */
    constructor(parcel: Parcel) : this(
        parcel.readSerializable() as UUID,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString()
    )

    companion object {
        @Throws(JSONException::class)
        fun fromJson(json: JSONObject): ProductListResult? {
            val url = json.optString("url")
            val clientUrl = json.optString("client")
            val translationsJson = json.optJSONArray("translations")

            // isBlank also rejects whitespace-only values. translations may be missing, which
            // leaves product_name null.
            if (url.isBlank() || clientUrl.isBlank()) {
                return null
            }

            val translation = Converters.getTranslationFromJson(translationsJson)

            return ProductListResult(
                UUID.fromString(json.optString("id")),
                clientUrl,
                url,
                null,
                translation?.optString("name")
            )
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<ProductListResult> {
            override fun createFromParcel(parcel: Parcel): ProductListResult {
                return ProductListResult(parcel)
            }

            override fun newArray(size: Int): Array<ProductListResult?> {
                return arrayOfNulls(size)
            }
        }
    }


    /**
     * optString yields an empty string, not null, when short_name is absent.
     */
    fun addClientNameFromClientJson(json: JSONObject) {
        client_name = json.optString("short_name")
    }

    override fun fragmentOnClick(context: Context, activity: FragmentActivity, onDone: () -> Unit, urls: ArrayList<String>) {
        Http.makeApiGETRequest(context, url, { response ->
                val i = Intent(activity, ProductActivity::class.java)
                // The extra is null when the response fails Product.fromJson's checks.
                i.putExtra("product", Product.fromJson(response))
                i.putExtra("urls", urls)
                ContextCompat.startActivity(context, i, Bundle())
            }, { error ->
            val errorMsg = context.getString(Http.getErrorMsg(error))
            // "Server" is passed as the format argument to the message Http.getErrorMsg chose.
            Toast.makeText(context, errorMsg.format("Server"), Toast.LENGTH_SHORT).show()
        }, onDone)
    }

    override fun fragmentData(): Map<String, String> {
        // Null names print as the text "null", for example the client before
        // addClientNameFromClientJson runs.
        return mapOf("Client" to client_name.toString(), "Product" to product_name.toString())
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Field order must match the Parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeSerializable(id)
        parcel.writeString(client_url)
        parcel.writeString(url)
        parcel.writeString(client_name)
        parcel.writeString(product_name)
    }
}
