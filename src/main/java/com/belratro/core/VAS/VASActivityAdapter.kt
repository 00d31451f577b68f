/*
 * Backs a list view with rows that edit the VASActivity objects in place. Every input writes
 * straight into its activity's value, so code holding the same list reads the edited values with
 * no separate save step.
 */
package com.belratro.core.VAS

import android.content.Context
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import com.belratro.core.R

/**
 * One row per activity: its code, its description and an input for its value (a check box for
 * BOOLEAN, text for TEXT, a number for NUMERICAL) that writes back into [VASActivity.value].
 */
class VASActivityAdapter(
    private val context: Context,
    private val activities: List<VASActivity>
) : BaseAdapter() {
    override fun getCount(): Int {
        return activities.size
    }

    override fun getItem(position: Int): VASActivity {
        return activities[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Inflates a new row on every call and ignores convertView, so each row's listeners are bound
     * only to the activity at this position.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = LayoutInflater.from(context).inflate(R.layout.vas_item, parent, false)
        val activity = getItem(position)
        view.findViewById<TextView>(R.id.code_txt).text = activity.typeCode
        view.findViewById<TextView>(R.id.description_txt).text = activity.typeDescription

        val booleanInput = view.findViewById<CheckBox>(R.id.boolean_value_input)
        val textInput = view.findViewById<EditText>(R.id.text_value_input)
        if (activity.typeType == VASValueType.BOOLEAN) {
            textInput.visibility = View.GONE
            // Only the string "true", in any case, checks the box; "false", empty text or any
            // other value leaves it clear.
            booleanInput.isChecked = activity.value.toBoolean()
            // Stores the state back as the text "true" or "false".
            booleanInput.setOnCheckedChangeListener { _, checked -> activity.value = checked.toString() }
        } else {
            booleanInput.visibility = View.GONE
            if (activity.typeType == VASValueType.NUMERICAL) {
                // Allows numbers with a decimal point; TEXT keeps the input type the layout gives.
                textInput.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            }
            textInput.setText(activity.value)
            textInput.doAfterTextChanged { activity.value = it.toString() }
        }
        return view
    }
}
