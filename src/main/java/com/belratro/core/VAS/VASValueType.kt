/*
 * Lists the kinds of value a VAS activity can hold, and maps each kind to its lowercase wire name
 * and back.
 */
package com.belratro.core.VAS

enum class VASValueType {
    TEXT, BOOLEAN, NUMERICAL;

    override fun toString(): String {
        return when (this) {
            TEXT -> "string"
            BOOLEAN -> "boolean"
            NUMERICAL -> "float"
        }
    }

    companion object {
        /**
         * The match ignores case, and "string" or any unknown text maps to TEXT, so toString and
         * fromString round-trip for all three values.
         */
        fun fromString(value: String): VASValueType = when (value.lowercase()) {
            "float" -> NUMERICAL
            "boolean" -> BOOLEAN
            else -> TEXT
        }
    }
}
