/*
 * Converts dp values (toDP) and sp values (toSP) to whole pixels using the display's density or
 * scaled density. The Int overloads forward to the Double ones.
 */
package com.belratro.core

import android.content.Context

object Helpers {
    fun toDP(context: Context, spacing: Double): Int {
        val scale = context.resources.displayMetrics.density
        // toInt truncates rather than rounds. For example, 12.5 at density 1.5 gives 18.75, which
        // becomes 18.
        return (spacing * scale).toInt()
    }

    fun toDP(context: Context, spacing: Int): Int {
        return toDP(context, spacing.toDouble())
    }

    fun toSP(context: Context, spacing: Double): Int {
        val scale = context.resources.displayMetrics.scaledDensity
        return (spacing * scale).toInt()
    }

    fun toSP(context: Context, spacing: Int): Int {
        return toSP(context, spacing.toDouble())
    }
}
