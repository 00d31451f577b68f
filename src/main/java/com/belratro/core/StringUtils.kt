/*
 * Formats numbers, dates, HTML and bitmaps as strings, and normalizes nullable or placeholder
 * strings. Numbers go through app string resources and then trimTrailingZero. The two date methods
 * convert between a caller-supplied pattern and the system locale's date style. The null helpers
 * treat the literal text "null" as missing, which lets JSON values read with optString collapse to
 * empty or null.
 */
package com.belratro.core

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.util.Base64
import androidx.core.os.ConfigurationCompat
import java.io.ByteArrayOutputStream
import java.text.DateFormat
import java.text.DecimalFormatSymbols
import java.text.ParseException
import java.text.SimpleDateFormat

object StringUtils {
    fun formatNumber(context: Context, value: Double?): String {
        // A null value is formatted as zero, and the result is then trimmed.
        val formatted = context.resources.getString(R.string.float_format, value ?: 0.0)
        return trimTrailingZero(formatted)
    }

    fun formatNumber(context: Context, value: Float?): String {
        val formatted = context.resources.getString(R.string.float_format, value ?: 0.0f)
        return trimTrailingZero(formatted)
    }

    fun formatNumber(context: Context, value: Int?): String {
        return context.resources.getString(R.string.int_format, value ?: 0)
    }

    /**
     * Zeros are stripped only when the default locale's decimal separator appears, so "100" stays
     * "100". "12.50" becomes "12.5", and "3.00" becomes "3." and then "3".
     */
    private fun trimTrailingZero(value: String): String {
        val separator = DecimalFormatSymbols.getInstance().decimalSeparator.toString()
        return if (value.indexOf(separator) < 0) value
        else value.replace("0+$".toRegex(), "").let { if (it.endsWith(separator)) it.dropLast(1) else it }
    }

    fun formatHTML(str: String): Spanned {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY)
        else
            Html.fromHtml(str)
    }

    /**
     * Reformats dateStr from dateParseFormat's pattern into the first system locale's date style.
     * A null, unparsable or null-parsing input gives "" instead of throwing.
     */
    fun parseDateToLocalized(
        dateParseFormat: SimpleDateFormat,
        dateStr: String?,
        dateStyle: Int = SimpleDateFormat.SHORT
    ): String {
        val locale = ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0]

        if (dateStr == null) return ""

        val date = try {
            dateParseFormat.parse(dateStr)
        } catch (_: ParseException) {
            return ""
        } ?: return ""

        return DateFormat.getDateInstance(dateStyle, locale).format(date)
    }

    /**
     * The inverse of parseDateToLocalized: it parses with the system locale's style and writes
     * with dateParseFormat, returning "" for null or unparsable input.
     */
    fun parseDateFromLocalized(
        dateParseFormat: SimpleDateFormat,
        dateStr: String?,
        dateStyle: Int = SimpleDateFormat.SHORT
    ): String {
        val locale = ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0]

        if (dateStr == null) return ""

        val date = try {
            DateFormat.getDateInstance(dateStyle, locale).parse(dateStr)
        } catch (_: ParseException) {
            return ""
        } ?: return ""

        return dateParseFormat.format(date)
    }

    fun nullToEmpty(str: String?): String {
        // Blank input and the literal text "null" both become "", so "  " and "null" each give "".
        return if (str.isNullOrBlank() || str == "null") "" else str
    }

    fun emptyToNull(str: String): String? {
        return if (str.isEmpty()) null else str
    }

    fun checkIfEmpty(str: String?): Boolean {
        // Unlike nullToEmpty, a blank string such as " " counts as not empty here, while "-" does
        // count as empty.
        return str == null || str.isEmpty() || str == "null" || str == "-"
    }

    fun nullToDash(str: String?): String {
        // The !! cannot fail, because a null str makes nullToEmpty return "", which takes the dash
        // branch.
        return if (nullToEmpty(str).isEmpty()) "-" else str!!
    }

    fun bitMapToBase64String(bitmap: Bitmap): String {
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
        val b = baos.toByteArray()
        // Base64.DEFAULT inserts line breaks into long output, so the string can span several
        // lines.
        return Base64.encodeToString(b, Base64.DEFAULT)
    }

    /**
     * Only 1 and 0 map to booleans; null and every other value, such as 2, give null.
     */
    fun intToBool(_int: Int?) = when (_int) {
        1 -> true
        0 -> false
        else -> null
    }
}
