/*
 * Keeps the current VAS activities in a process-wide list. For a given trigger and order line, it
 * shows them in a VASDialog and posts each one to the server once the dialog closes. Call
 * setActivities or setActivitiesFromJson first; otherwise the list is empty and onDone is called
 * at once.
 */
package com.belratro.core.VAS

import android.content.Context
import android.widget.Toast
import com.belratro.core.Http
import com.belratro.core.R
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object VASManager {
    private var activities: List<VASActivity> = mutableListOf()

    fun setActivities(_activities: List<VASActivity>) {
        activities = _activities
    }

    /**
     * A null array leaves the previous list untouched. Entries for which fromJson returns null are
     * skipped, and the rest replace the list.
     */
    fun setActivitiesFromJson(jsonArray: JSONArray?) {
        if (jsonArray == null) return

        val _activities = ArrayList<VASActivity>()
        for (index in 0 until jsonArray.length()) {
            VASActivity.fromJson(jsonArray.optJSONObject(index))?.let {
                _activities.add(it)
            }
        }
        setActivities(_activities)
    }

    fun showDialogForActivitiesWithTrigger(
        context: Context,
        trigger: VASTrigger,
        line: UUID?,
        onDone: () -> Unit
    ) {
        // Matching on orderLineID equality means a null line selects only order-level activities:
        // line = null matches an activity whose orderLineID is null, but not one tied to a line.
        val activities = activities.filter {
            it.typeTrigger == trigger && it.orderLineID == line
        }

        if (activities.isNotEmpty()) {
            val dialog = VASDialog(context, activities) {
                // The server root is read from shared preferences each time the dialog closes.
                val host = context.getSharedPreferences(
                    context.getString(R.string.preference_file_key), Context.MODE_PRIVATE
                ).getString(context.getString(R.string.saved_root_url_key), null)
                for (activity in activities) {
                    var url =
                        "$host/api/v1/orders/orderaction/${activity.orderActionID}/add_vas/"
                    // When a line is given, every activity posts to that line's endpoint;
                    // otherwise each posts to its own order action's endpoint.
                    if (line != null) {
                        url = "$host/api/v1/orders/orderline/$line/add_vas/"
                    }
                    val json = JSONObject()
                    json.put("type", activity.typeID)
                    json.put("value", activity.value)
                    Http.makeApiPOSTRequest(context, url, json, {
                        // onSuccess
                    }, {
                        // onFail
                        Toast.makeText(context, "VAS upload failed", Toast.LENGTH_LONG).show()
                    })
                }
                // onDone runs after the loop issues the requests and is not tied to their success
                // or failure callbacks.
                onDone()
            }
            dialog.show()
        } else {
            onDone()
        }
    }
}
