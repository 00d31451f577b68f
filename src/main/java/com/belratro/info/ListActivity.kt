package com.belratro.info

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

/**
 * An [AppCompatActivity] used to display a vertical list of items using [ListFragment]s.
 * The items are passed to this activity through the "items" intent extra.
 *
 * Note: The items passed to create the fragments need to: <br>
 * - Extend [FragmentItemInterface] <br>
 * - Extend [Parcelable]
 */
abstract class ListActivity private constructor(private val title: Int): AppCompatActivity()
{
    /**
     * The "items" extra must be present; if it is missing, the cast of null to a non-null list
     * throws here.
     */
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)
        window.statusBarColor = resources.getColor(R.color.white)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        setupViews()
        createFragments(intent.extras?.get("items") as ArrayList<FragmentItemInterface>)
    }

    /**
     * Builds one ListFragment per item, in list order. Each fragment gets its own item plus the
     * same urls list.
     */
    private fun createFragments(items: ArrayList<FragmentItemInterface>)
    {
        // Get URLs so each fragment can load new page with its list of items
        val urls = ArrayList<String>().apply { items.forEach { add(it.url) } }
        for(i in 0 until items.size)
        {
            showFragment(ListFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("item", items[i]) // Load items
                    // Every fragment receives the full url list, not only its own url.
                    putStringArrayList("urls", urls) // Load URLs
                }
            })
        }
    }

    private fun setupViews()
    {
        findViewById<TextView>(com.belratro.core.R.id.header_title).text = getString(title)
        // Back button
        findViewById<Button>(R.id.back_btn).setOnClickListener {
            finish()
        }
    }

    private fun showFragment(fragment: Fragment)
    {
        val transaction: FragmentTransaction  = supportFragmentManager.beginTransaction()
        // add() rather than replace(), so each call stacks another fragment in the container after
        // the earlier ones.
        transaction.add(R.id.fragment_container, fragment)
        transaction.commit()
    }

    /**
     * The constructor is private, so only these nested classes can extend ListActivity. Each one
     * only sets the header title resource.
     */
    class LocationInfo: ListActivity(R.string.choose_loadcarrier_title)

    class LoadCarrierInfo: ListActivity(R.string.choose_product_title)

    class ClientChoose: ListActivity(R.string.choose_client_title)

}
