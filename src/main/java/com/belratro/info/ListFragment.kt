package com.belratro.info

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.fragment.app.Fragment

import com.belratro.core.InfoCard

/**
 * A [Fragment] used being placed in a vertical list.
 */
class ListFragment: Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Both arguments are required and throw if absent, so this fragment must be built the way
        // ListActivity.createFragments builds it.
        val item = arguments?.getParcelable<FragmentItemInterface>("item")!!
        val urls = arguments?.getStringArrayList("urls")!!
        val ownView = inflater.inflate(R.layout.list_fragment, container, false)

        // So the progress bar can be shown if a click happens
        val progressView = activity?.findViewById<View>(R.id.lookup_progress)

        val infoCard = ownView.findViewById<InfoCard>(R.id.fragment_card)
        infoCard.setValues(
                item.fragmentData()
        )
        // Register the view's own [OnClickListener] for this item
        val linearLayout = ownView.findViewById<LinearLayout>(R.id.linear_layout)
        linearLayout.setOnClickListener {
            progressView?.visibility = View.VISIBLE
            // requireActivity throws if the fragment is detached when the click arrives.
            item.fragmentOnClick(ownView.context, requireActivity(), onDone = {
                progressView?.visibility = View.GONE
            }, urls)
        }
        return ownView
    }
}
