package com.belratro.info

import android.content.Context
import android.os.Parcelable

import androidx.fragment.app.FragmentActivity

/**
 * Models that need to make use of [ListFragment] must implement this interface.
 * @property fragmentOnClick Defines the desired behaviour when a [ListFragment] is clicked.
 * @property fragmentData Defines which values will be displayed in the list fragment.
 * @property url The backend url for the item.
 */
interface FragmentItemInterface: Parcelable {
    /**
     * ListFragment shows a progress view before calling this and passes an onDone that hides it
     * again; urls holds every item's url in list order.
     */
    fun fragmentOnClick(context: Context,
                        activity: FragmentActivity,
                        onDone: () -> Unit = { },
                        urls: ArrayList<String>)
    /**
     * ListFragment hands this map to InfoCard.setValues, so each entry is one label and its value
     * on the card.
     */
    fun fragmentData(): Map<String, String>
    var url: String
}
