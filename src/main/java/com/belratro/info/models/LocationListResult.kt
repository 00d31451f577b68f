/*
 * Location row for the ListActivity lists: fromJson builds it from a search result, fragmentData
 * supplies the card text, and a click loads the location's own url and opens LoadCarrierInfo with
 * the stock rows found there.
 */
package com.belratro.info.models

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.android.volley.VolleyError
import com.belratro.core.Http
import com.belratro.info.FragmentItemInterface
import com.belratro.info.ListActivity
import com.belratro.info.R
import com.belratro.info.utils.Converters

import java.util.UUID

import kotlinx.parcelize.Parcelize

import org.json.JSONObject

/**
 * A subclass of [FragmentItemInterface] to represent warehouse location data.
 *
 * @property id Unique ID to identify this Location.
 * @property code The location code of the location.
 */
@Parcelize
class LocationListResult(val id: UUID, var code: String?, override var url: String): FragmentItemInterface {

    override fun fragmentOnClick(context: Context, activity: FragmentActivity, onDone: () -> Unit, urls: ArrayList<String>) {
        // Parses the response as a stock list; an empty list only shows a toast. Errors format the
        // message resource with "Server", and onDone is passed as the request's final callback.
        Http.makeApiGETRequest(context, this.url, { response: JSONObject ->
            val list = Converters.stockListResultsFromJson(response)
            if(list.isEmpty()) Toast.makeText(context, context.getString(R.string.no_products_on_this_loadcarrier), Toast.LENGTH_SHORT).show()
            else {
                Intent(activity, ListActivity.LoadCarrierInfo::class.java).apply {
                    putExtra("items", list)
                    ContextCompat.startActivity(context, this, Bundle())
                }
            }
        }, { error: VolleyError ->
            Toast.makeText(context, context.getString(Http.getErrorMsg(error)).format("Server"), Toast.LENGTH_SHORT).show()
        }, onDone)
    }

    override fun fragmentData(): Map<String, String> {
        return mapOf("Ladingdrager" to "$code")
    }

    companion object {
        fun fromJson(json: JSONObject): LocationListResult? {
            // A blank or missing url makes fromJson return null through the return inside ifBlank;
            // otherwise id must be a valid UUID string, since UUID.fromString throws on anything
            // else.
            return json.optString("url").ifBlank { return null }.let {
                return LocationListResult(
                    id = UUID.fromString(json.optString("id")),
                    code = json.optString("code"),
                    url = json.optString("url")
                )
            }
        }
    }

}
