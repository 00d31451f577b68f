package com.belratro.core.VAS

import android.content.Context
import com.belratro.core.R

/**
 * When a VAS activity is done: before or after the order (line) is processed.
 */
enum class VASTrigger(private val label: Int) {
    BEFORE(R.string.before), AFTER(R.string.after);

    fun toStringLocalized(context: Context): String {
        return context.getString(label)
    }

    companion object {
        /**
         * Reads the JSON "type__trigger", case-insensitively; null when it is none of these.
         */
        fun fromString(value: String): VASTrigger? = values().firstOrNull {
            it.name.equals(value, ignoreCase = true)
        }
    }
}
