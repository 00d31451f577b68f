/*
 * Builds a bordered Material card that lays out a map of labels and values as a two-column table,
 * with an optional icon or text pinned to the top-right corner. The constructor reads the styled
 * attributes once: darkMode picks the background, stroke and text colors, and the top-right icon
 * and text are kept for later. Nothing appears inside the card until setValues runs. It builds a
 * ConstraintLayout where each title sits below the previous row's value and every value starts at
 * the end of the longest title, then adds that layout to the card.
 */
package com.belratro.core

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.google.android.material.card.MaterialCardView

class InfoCard @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : MaterialCardView(context, attrs, defStyleAttr) {

    /**
     * Holds a color resource id, not a resolved color; each TextView resolves it through getColor
     * when it is styled.
     */
    private val textColor: Int
    private val topRightIcon: Int
    private val topRightText: String?
    val topRightIconId = View.generateViewId()
    val topRightTextId = View.generateViewId()

    init {
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )

        // START parse variables
        val array = context.obtainStyledAttributes(attrs, R.styleable.InfoCard)

        val darkMode = array.getBoolean(R.styleable.InfoCard_darkMode, false)

        // Zero means no icon attribute was given, and setValues then adds no ImageView.
        topRightIcon = array.getResourceId(R.styleable.InfoCard_topRightIcon, 0)
        topRightText = array.getString(R.styleable.InfoCard_topRightText)
        // END parse variables

        // START material card view style
        setCardBackgroundColor(
            ContextCompat.getColor(
                context,
                if ( darkMode ) R.color.dark_blue
                else R.color.white
            )
        )

        // getDp truncates, so on a density of 2.75 this gives 22 px rather than 22.0 rounded up.
        radius = getDp(8).toFloat()

        strokeColor = ContextCompat.getColor(
            context,
            if ( darkMode ) R.color.white
            else R.color.dark_blue_trans
        )

        strokeWidth = getDp(1)

        cardElevation = getDp(0).toFloat()

        setContentPadding(
            getDp(16),
            getDp(16),
            getDp(16),
            getDp(16),
        )

        textColor = if ( darkMode ) R.color.white else R.color.dark
        // END material card view style
    }

    fun setValues(data: Map<String, String>) {
        val layout = ConstraintLayout(context)

        layout.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
        )

        // When both an icon and a text are set, the icon wins and values stop at its start edge;
        // with neither, values run to the parent's end.
        val topRightBarrier = when {
            topRightIcon != 0 -> topRightIconId
            topRightText != null -> topRightTextId
            else -> null
        }

        // START title column
        var longestTitleText = data.keys.first()
        // Starts null, but the first key always ties with longestTitleText, so it is set on the
        // first pass whenever data has an entry; an empty map throws at data.keys.first() before
        // this line.
        var longestTitleId: Int? = null
        var lastValueId: Int? = null

        // view ids of the title views, by key
        val titleViewIds = LinkedHashMap<String, Int>()

        // view ids of the value views, by key
        val valueViewIds = LinkedHashMap<String, Int>()

        // All value ids are made up front so each title can point at the previous row's value
        // before that value view is created.
        for ((k) in data) {
            valueViewIds[k] = View.generateViewId()
        }

        for ((k) in data) {
            val title = TextView(context)
            title.id = View.generateViewId()

            // With >= a tie goes to the later key: for keys "Name" and "City" the City title
            // becomes the anchor for every value.
            if (k.length >= longestTitleText.length) {
                longestTitleId = title.id
                longestTitleText = k
            }

            title.text = k

            // The 24 dp end padding is the gap between the longest title and the value column.
            title.setPadding(
                0,
                0,
                getDp(24),
                0,
            )

            val params = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
            )

            // Only the first row anchors to the parent's top; later rows chain off the row above.
            if (lastValueId == null) {
                params.topToTop = 0
                params.startToStart = 0
                params.topMargin = 0
            } else {
                // stack below the value view of the previous row
                params.topToBottom = lastValueId
                params.startToStart = 0
                params.topMargin = getDp(0)
            }

            title.layoutParams = params

            val font = ResourcesCompat.getFont(title.context, R.font.nunito_sans)!!
            title.setTypeface(font, Typeface.NORMAL)
            title.setTextColor(title.context.getColor(
                textColor
            ))
            title.textSize = 16f

            titleViewIds[k] = title.id
            // The next title sits below this row's value, even when the value wraps onto several
            // lines.
            lastValueId = valueViewIds[k]

            layout.addView(title)
        }
        // END title column

        // START data column
        for ((k, v) in data) {
            val valueView = TextView(context)

            valueView.id = valueViewIds[k]!!

            valueView.text = v

            // Width 0 means match constraints, so the value fills the space between the longest
            // title and the top-right barrier or parent end, wrapping long text.
            val params = ConstraintLayout.LayoutParams(
                0,
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
            )

            params.topToTop = titleViewIds[k]!!
            // Every value starts at the same title's end, which keeps the value column aligned
            // even for shorter titles.
            params.startToEnd = longestTitleId!!

            if (topRightBarrier != null) {
                params.endToStart = topRightBarrier
            } else {
                params.endToEnd = 0
            }

            // Shifts the value 3 dp down from its title's top edge.
            params.topMargin = getDp(3)

            valueView.layoutParams = params

            val font = ResourcesCompat.getFont(valueView.context, R.font.neulis)!!
            valueView.setTypeface(font, Typeface.NORMAL)
            valueView.setTextColor(valueView.context.getColor(
                textColor
            ))
            valueView.textSize = 16f

            layout.addView(valueView)
        }
        // END data column

        // START top right
        if (topRightIcon != 0) {
            val topRightIcon = ImageView(context)

            topRightIcon.id = this.topRightIconId

            // Set as background, so the icon is stretched to the view size rather than scaled as
            // image content.
            topRightIcon.background = topRightIcon.context.getDrawable(this.topRightIcon)

            val params = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
            )

            params.topToTop = 0
            params.endToEnd = 0

            // The 4 dp margins keep the icon off the card's top and end padding edges.
            params.topMargin = getDp(4)
            params.bottomMargin = getDp(4)
            params.leftMargin = getDp(4)
            params.rightMargin = getDp(4)

            topRightIcon.layoutParams = params

            layout.addView(topRightIcon)
        }

        if (topRightText != null) {
            val topRightText = TextView(context)

            topRightText.id = this.topRightTextId

            topRightText.text = this.topRightText

            val params = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
            )

            params.topToTop = 0
            params.endToEnd = 0

            topRightText.layoutParams = params

            val font = ResourcesCompat.getFont(topRightText.context, R.font.neulis)!!
            topRightText.setTypeface(font, Typeface.NORMAL)
            topRightText.setTextColor(topRightText.context.getColor(
                textColor
            ))
            topRightText.textSize = 16f

            layout.addView(topRightText)
        }
        // END top right

        addView(layout)
    }

    /**
     * Converts dp to pixels by the screen density and truncates, e.g. 16 dp at density 1.5 gives
     * 24 px.
     */
    private fun getDp(dp: Int): Int {
        return (dp * resources.displayMetrics.density).toInt()
    }

    private fun getSp(sp: Int): Int {
        return (sp * resources.displayMetrics.scaledDensity).toInt()
    }
}
