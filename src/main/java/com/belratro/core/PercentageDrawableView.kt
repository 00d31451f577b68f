package com.belratro.core

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

/**
 * Draws a drawable revealed as a pie slice growing clockwise from 12 o'clock.
 */
class PercentageDrawableView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    // Set the drawable resource ID and percentage programmatically
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Reused across draws and reset before each one.
     */
    private val path = Path()

    private var drawableResId: Int = 0

    private var percentage: Float = 0f // Percentage visible, between 0 and 100

    fun setPercentage(percentage: Float) {
        this.percentage = percentage
        invalidate() // Redraw the view when the percentage changes
    }

    fun setDrawableResId(drawableResId: Int) {
        this.drawableResId = drawableResId
        invalidate() // Redraw the view when the drawable resource ID changes
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        canvas ?: return

        // Load the drawable; none is drawn until a resource id is set
        if (drawableResId == 0) return
        val drawable = ContextCompat.getDrawable(context, drawableResId) ?: return

        // Calculate the bounds For the drawable
        val bounds = RectF(0f, 0f, width.toFloat(), height.toFloat())
        drawable.bounds = bounds.toRect()

        // Calculate the angle to display the specified percentage of the drawable
        val sweepAngle = (percentage / 100) * 360

        // Clip out the drawable based on the percentage using a pie chart-like slice
        path.reset()
        path.moveTo(bounds.centerX(), bounds.centerY())
        // -90 starts the slice at 12 o'clock, and a positive sweep runs clockwise. The arc follows
        // the oval inscribed in the view, so corners outside it are clipped even at 100. arcTo takes
        // its sweep modulo 360, so a full sweep adds the whole oval instead.
        if (sweepAngle >= 360) path.addOval(bounds, Path.Direction.CW) else path.arcTo(bounds, -90f, sweepAngle)
        path.lineTo(bounds.centerX(), bounds.centerY())
        canvas.clipPath(path)

        // Draw the clipped drawable onto the canvas
        drawable.draw(canvas)
    }
}

/**
 * Each edge is truncated toward zero.
 */
fun RectF.toRect(): Rect {
    return Rect(left.toInt(), top.toInt(), right.toInt(), bottom.toInt())
}
