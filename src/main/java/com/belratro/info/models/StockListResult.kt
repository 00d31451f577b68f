/*
 * Represents one stock row, a product name with a summed quantity, in a list shown through
 * FragmentItemInterface, and parcels it. fromJson needs only url. Tapping the row fetches that url
 * and opens ProductActivity with the parsed Product, as ProductListResult does. The nullable
 * quantity is parcelled behind an int flag so that null survives the round trip.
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

class StockListResult(val id: UUID, val name: String?, val quantity: Double?, override var url: String) : FragmentItemInterface {
    constructor(parcel: Parcel) : this(
        parcel.readSerializable() as UUID,
        parcel.readString(),
        parcel.readInt().let { if (it == 0) null else parcel.readDouble() },
        parcel.readString()!!
    )

    companion object {
        @Throws(JSONException::class)
        fun fromJson(json: JSONObject): StockListResult? {
            val url = json.optString("url")

            if (url.isBlank()) {
                return null
            }

            val id = json.optString("id")
            val translations = json.optJSONArray("translations")
            val translation = Converters.getTranslationFromJson(translations)

            // optDouble returns NaN, not null, when quantity__sum is absent or not numeric, so
            // quantity is never null here. A missing or malformed id makes UUID.fromString throw.
            return StockListResult(UUID.fromString(id), translation?.optString("name"), json.optDouble("quantity__sum"), url)
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<StockListResult> {
            override fun createFromParcel(parcel: Parcel): StockListResult {
                return StockListResult(parcel)
            }

            override fun newArray(size: Int): Array<StockListResult?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun fragmentOnClick(context: Context, activity: FragmentActivity, onDone: () -> Unit, urls: ArrayList<String>) {
        Http.makeApiGETRequest(context, url, { response ->
                val i = Intent(activity, ProductActivity::class.java)
                // Null when the response fails Product.fromJson's checks.
                i.putExtra("product", Product.fromJson(response))
                i.putExtra("urls", urls)
                ContextCompat.startActivity(context, i, Bundle())
            }, { error ->
                val errorMsg = context.getString(Http.getErrorMsg(error))
                Toast.makeText(context, errorMsg.format("Server"), Toast.LENGTH_SHORT).show()
            }, onDone
        )
    }

    override fun fragmentData(): Map<String, String> {
        // A quantity of 12.5 shows as "12.5", and a missing one shows as "NaN".
        return mapOf("Product" to name.toString(), "Stock" to quantity.toString())
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeSerializable(id)
        parcel.writeString(name)
        // Writes 0 for null, or 1 followed by the value, matching the constructor's read.
        if (quantity == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(quantity)
        }
        parcel.writeString(url)
    }
}
