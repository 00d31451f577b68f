/*
 * Models one VAS activity that is parsed from JSON and passed between Android components as a
 * Parcelable. fromJson maps the server's double-underscore keys onto the constructor.
 * writeToParcel and Creator.createFromParcel must handle the nine fields in the same order, and
 * the enums travel as their names.
 */
package com.belratro.core.VAS

import android.os.Parcel
import android.os.Parcelable
import com.belratro.core.StringUtils
import java.util.UUID
import org.json.JSONObject

class VASActivity(
    // An ID for the activity
    val id: UUID,

    // The value
    var value: String,

    // The 'type' of the activity
    val typeCode: String,
    val typeDescription: String,
    val typeType: VASValueType,
    val typeTrigger: VASTrigger,

    // The type id
    val typeID: UUID,

    // Order action or line
    val orderActionID: UUID?,
    val orderLineID: UUID?,

    ) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VASActivity> = Creator()

        /**
         * Returns null only when VASTrigger.fromString gives null for the trigger text. A missing
         * or malformed id or type__id makes UUID.fromString throw instead.
         */
        fun fromJson(json: JSONObject): VASActivity? {
            // Trigger 
            val typeTrigger =
                VASTrigger.fromString(json.optString("type__trigger")) ?: return null

            // ID
            val id = UUID.fromString(json.optString("id"))

            // Info
            val typeCode = json.optString("type__code")
            val typeDescription = json.optString("type__description")
            val value = json.optString("value")
            // Unknown type text falls back to TEXT through VASValueType.fromString.
            val typeType = VASValueType.fromString(json.optString("type__type"))

            // optString gives "" for a missing key and "null" for a JSON null. nullToEmpty turns
            // both into "" and emptyToNull turns that into null, so only a real string reaches
            // UUID.fromString.
            val orderActionID =
                StringUtils.emptyToNull(StringUtils.nullToEmpty(json.optString("order_action")))
                    ?.let { UUID.fromString(it) }
            val orderLineID =
                StringUtils.emptyToNull(StringUtils.nullToEmpty(json.optString("order_line")))
                    ?.let { UUID.fromString(it) }

            val typeID = UUID.fromString(json.optString("type__id"))
            return VASActivity(
                id,
                value,
                typeCode,
                typeDescription,
                typeType,
                typeTrigger,
                typeID,
                orderActionID,
                orderLineID
            )
        }
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. The enums are rebuilt with
     * valueOf from their names, so each written name must match an existing constant.
     */
    class Creator : Parcelable.Creator<VASActivity> {
        override fun createFromParcel(parcel: Parcel): VASActivity {
            return VASActivity(
                parcel.readSerializable() as UUID,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                VASValueType.valueOf(parcel.readString()!!),
                VASTrigger.valueOf(parcel.readString()!!),
                parcel.readSerializable() as UUID,
                parcel.readSerializable() as UUID?,
                parcel.readSerializable() as UUID?
            )
        }

        override fun newArray(size: Int): Array<VASActivity?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeSerializable(id)
        parcel.writeString(value)
        parcel.writeString(typeCode)
        parcel.writeString(typeDescription)
        parcel.writeString(typeType.name)
        parcel.writeString(typeTrigger.name)
        parcel.writeSerializable(typeID)
        // writeSerializable accepts a null UUID, and the reader's cast to UUID? restores it as
        // null.
        parcel.writeSerializable(orderActionID)
        parcel.writeSerializable(orderLineID)
    }
}
