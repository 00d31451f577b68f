package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.belratro.core.InfoCard
import com.belratro.core.StringUtils
import com.belratro.info.R
import com.belratro.info.models.LoadCarrier

/**
 * Supplies LoadCarrier rows to an adapter-backed list view, one InfoCard per item. Item ids are
 * simply positions.
 */
class LoadCarrierInfoAdapter(
    private val context: Context,
    private val loadCarriers: List<LoadCarrier>
) : BaseAdapter() {
    override fun getCount(): Int {
        return loadCarriers.size
    }

    override fun getItem(position: Int): LoadCarrier {
        return loadCarriers[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * convertView is not reused, so every call inflates a new row from the layout.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Get view for row item
        val view = LayoutInflater.from(context).inflate(R.layout.fragment_loadcarrier_info, parent, false)
        val loadCarrier = getItem(position)
        val infoCard: InfoCard = view.findViewById(R.id.fragment_card)
        // mapOf keeps insertion order, so the card receives location, load carrier and quantity in
        // that order. Null text fields become a dash through nullToDash, and the quantity is
        // formatted with the context.
        val data = mapOf<String, String> (
            "Locatie" to StringUtils.nullToDash(loadCarrier.warehouse_location),
            "Ladingdrager" to StringUtils.nullToDash(loadCarrier.warehouse_load_carrier),
            "Aantal" to StringUtils.formatNumber(context, loadCarrier.quantity__sum),
        )
        infoCard.setValues(data)
        return view
    }
}
