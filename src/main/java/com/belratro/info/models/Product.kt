/*
 * Builds a Product from a server JSON object and passes it between Android components as a Parcel.
 * fromJson parses translations, load carriers via LoadCarrier.fromJson and the first PRODUCT_IMAGE
 * file. The Parcel constructor must read fields in the same order writeToParcel writes them, so
 * the two change together.
 */
package com.belratro.info.models

import android.os.Parcel
import android.os.Parcelable
import com.belratro.info.utils.Converters
import kotlinx.parcelize.parcelableCreator
import org.json.JSONObject
import java.util.UUID

class Product(val id: UUID, var code: String?, var name: String?, var description: String?, var GTIN: String?, var load_carriers: ArrayList<LoadCarrier> = arrayListOf(), var image_url: String?, var url: String) : Parcelable {
    /**
     * Reads fields in writeToParcel's order. url is read with !!, so a parcel holding a null url
     * throws NullPointerException.
     */
    constructor(parcel: Parcel) : this(
        parcel.readSerializable() as UUID,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        arrayListOf<LoadCarrier>().apply {
            // The count written by writeToParcel comes before the carriers, which are then read
            // back-to-back from the same parcel.
            val size = parcel.readInt()
            repeat(size) {
                add(parcelableCreator<LoadCarrier>().createFromParcel(parcel))
            }
        },
        parcel.readString(),
        parcel.readString()!!
    )

    companion object {
        fun fromJson(json: JSONObject): Product? {
            val translationsArray = json.optJSONArray("translations")
            val onLoadCarriersJson = json.optJSONArray("on_load_carriers")
            val url = json.optString("url")

            // on_load_carriers may be empty but must exist, and translations must hold at least
            // one entry. A missing url comes back from optString as empty. So {"translations": [],
            // "on_load_carriers": [], "url": "x"} returns null.
            if (translationsArray == null || onLoadCarriersJson == null || translationsArray.length() == 0 || url.isEmpty()) {
                return null
            }

            // Throws NullPointerException if the helper returns null even though the array is
            // non-empty.
            val translation = Converters.getTranslationFromJson(translationsArray)!!

            val loadCarriers = arrayListOf<LoadCarrier>()

            // An empty array gives the range 0..-1, so no carriers are added.
            for (i in 0..onLoadCarriersJson.length() - 1) {
                val loadCarrierJson = onLoadCarriersJson.getJSONObject(i)
                loadCarriers.add(LoadCarrier.fromJson(loadCarrierJson))
            }

            val files = json.optJSONArray("files")
            var imageUrl: String? = null

            if (files != null) {
                for (i in 0..files.length() - 1) {
                    val type = files.getJSONObject(i).optString("type")
                    // Only the first matching entry is used. With no match or no files array,
                    // image_url stays null.
                    if (type.isNotEmpty() && type == "PRODUCT_IMAGE") {
                        imageUrl = files.getJSONObject(i).optString("file")

                        break
                    }
                }
            }

            // A missing or malformed id makes UUID.fromString throw IllegalArgumentException.
            // Absent code or gtin become empty strings, not null.
            return Product(
                UUID.fromString(json.optString("id")),
                json.optString("code"),
                translation.optString("name"),
                translation.optString("description"),
                json.optString("gtin"),
                loadCarriers,
                imageUrl,
                url
            )
        }

        // @JvmField exposes CREATOR as the static field Android looks up when unparcelling a
        // Product.
        @JvmField
        val CREATOR = object : Parcelable.Creator<Product> {
            override fun createFromParcel(parcel: Parcel): Product {
                return Product(parcel)
            }

            override fun newArray(size: Int): Array<Product?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeSerializable(id)
        parcel.writeString(code)
        parcel.writeString(name)
        parcel.writeString(description)
        parcel.writeString(GTIN)
        parcel.writeInt(load_carriers.size)

        for (loadCarrier in load_carriers) {
            loadCarrier.writeToParcel(parcel, flags)
        }

        parcel.writeString(image_url)
        parcel.writeString(url)
    }
}
