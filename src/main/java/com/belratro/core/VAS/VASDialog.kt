/*
 * Shows a list of VAS activities that cannot be cancelled, headed by their trigger and by whether
 * they belong to a line or an order. Tapping the close button calls onSuccess and then dismisses
 * the dialog.
 */
package com.belratro.core.VAS

import android.app.Dialog
import android.content.Context
import android.view.Window
import android.widget.ListView
import android.widget.TextView
import com.belratro.core.R

class VASDialog(
    context: Context,
    activities: List<VASActivity>,
    onSuccess: () -> Unit
) : Dialog(context) {

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(false)
        setContentView(R.layout.vas_dialog)

        // The header uses only the first activity, so the list must be non-empty, because first()
        // throws otherwise. It is assumed to share one trigger and level, as VASManager's filter
        // ensures.
        val lineField = activities.first().orderLineID
        val trigger = activities.first().typeTrigger

        findViewById<TextView>(R.id.vas_header).text = context.getString(R.string.vas) +
                " - " + trigger.toStringLocalized(context) + " " +
                context.getString(if (lineField != null) R.string.line else R.string.order)

        val listView = findViewById<ListView>(R.id.vas_listview)
        val vasAdapter = VASActivityAdapter(context, activities)
        listView.adapter = vasAdapter
        // setCancelable(false) blocks back presses and outside taps, so this button is the only
        // exit, and onSuccess runs before dismiss.
        findViewById<TextView>(R.id.close_btn).setOnClickListener {
            onSuccess()
            dismiss()
        }
    }
}
