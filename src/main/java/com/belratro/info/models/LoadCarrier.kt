/*
 * Parcelable stock row built from one JSON object by fromJson.
 */
package com.belratro.info.models

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

import org.json.JSONObject

@Parcelize
class LoadCarrier(
    val batch_code: String?,
    var serial_number: String?,
    var warehouse: String?,
    var warehouse_location: String?,
    var warehouse_load_carrier: String?,
    var quantity__sum: Int?,
    var available: Int?,
    var unavailable: Int?
): Parcelable {

    companion object {
        /**
         * optString and optInt give "" and 0 for missing keys, so fromJson never leaves a field
         * null; the availability counts come from the uppercase AVAILABLE and UNAVAILABLE keys.
         */
        fun fromJson(json: JSONObject): LoadCarrier = LoadCarrier(
                batch_code = json.optString("batch_code"),
                serial_number = json.optString("serial_number"),
                warehouse = json.optString("warehouse"),
                warehouse_location = json.optString("warehouse_location"),
                warehouse_load_carrier = json.optString("warehouse_load_carrier"),
                quantity__sum = json.optInt("quantity__sum"),
                available = json.optInt("AVAILABLE"),
                unavailable = json.optInt("UNAVAILABLE")
        )
    }
}
