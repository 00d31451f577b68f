/*
 * A TextInputLayout that inflates its own edit text and trailing label and configures them from
 * CustomTextInput XML attributes: optional leading icon, hint and input type. Its state switches
 * between a normal, an error and a green background. The error state also adds a trailing cross
 * that clears the field when tapped, but only when there is no leading icon. Text, hint, editor
 * actions and key events all go to the inner edit text. A shared preference can stop the soft
 * keyboard from appearing on focus.
 */
package com.belratro.core

import android.content.Context
import android.graphics.Paint
import android.graphics.Rect
import android.text.InputType
import android.text.SpannableString
import android.text.Spanned
import android.text.style.TypefaceSpan
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.marginEnd
import com.belratro.core.Helpers.toDP
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class CustomTextInput @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : TextInputLayout(context, attrs, defStyleAttr) {
    private val textInputEditText: TextInputEditText
    private val trailingTxt: TextView
    /**
     * Assigned once in init. When true, error handling changes only the background. Setting the
     * cross would replace all four compound drawables, including the start icon.
     */
    private val hasLeadingIcon: Boolean

    init {
        inflate(context, R.layout.custom_text_input, this)

        isFocusableInTouchMode = true

        textInputEditText = findViewById(R.id.text_input_edit_text)
        trailingTxt = findViewById(R.id.trailing_text)

        val styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.CustomTextInput)

        // A resource id of 0 means the attribute is absent, so no icon is set.
        styledAttributes.getResourceId(R.styleable.CustomTextInput_leadingIcon, 0).also {
            if (it != 0) {
                hasLeadingIcon = true

                textInputEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(it, 0, 0, 0)
                textInputEditText.compoundDrawablePadding = toDP(context, ICON_TEXT_SPACING)
            } else {
                hasLeadingIcon = false
            }
        }

        // Gives 24dp padding on both sides and zero vertical padding; the vertical size comes from
        // the fixed 48dp height set below.
        textInputEditText.setPaddingRelative(
            /* start = */ toDP(context, HORIZONTAL_SPACING),
            /* top = */ 0,
            /* end = */ toDP(context, HORIZONTAL_SPACING),
            /* bottom = */ 0,
        )

        styledAttributes.getResourceId(R.styleable.CustomTextInput_hint, 0).also {
            if (it != 0) setHint(context.getString(it))
        }

        // With the stored flag true, focusing the field does not open the soft keyboard; a missing
        // value counts as false.
        if (context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE
            ).getBoolean(context.getString(R.string.hide_onscreen_keyboard_key), false)
        ) textInputEditText.showSoftInputOnFocus = false

        val inputTypeAttr = styledAttributes.getString(R.styleable.CustomTextInput_inputType)
        // A missing or unknown value falls back to plain text; "number" also allows a decimal
        // point, while "number_int" does not.
        textInputEditText.inputType = when (inputTypeAttr) {
            "number" -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            "number_int" -> InputType.TYPE_CLASS_NUMBER
            "textPassword" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            else -> InputType.TYPE_CLASS_TEXT
        }

        // This must run after hasLeadingIcon is assigned. It sets the default background and,
        // without an icon, clears drawables and installs a touch listener that never consumes.
        removeErrorBorder()

        textInputEditText.setHeight(toDP(context, FIELD_HEIGHT))

        // Recycled only after every attribute has been read.
        styledAttributes.recycle()
    }

    fun setErrorBorder() {
        textInputEditText.background =
            ContextCompat.getDrawable(context, R.drawable.text_input_background_error)

        if (hasLeadingIcon) return

        textInputEditText.compoundDrawablePadding = toDP(context, ICON_RIGHT_SPACING)
        textInputEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.cross, 0)
        // Only the end padding changes, to 16dp, so the cross sits near the edge.
        textInputEditText.setPaddingRelative(
            /* start = */ textInputEditText.paddingLeft,
            /* top = */ textInputEditText.paddingTop,
            /* end = */ toDP(context, ICON_RIGHT_SPACING),
            /* bottom = */ textInputEditText.paddingBottom
        )
        // Tapping the trailing cross clears the field and the error state
        textInputEditText.setOnTouchListener { _, event ->
            if (event.action != MotionEvent.ACTION_UP) return@setOnTouchListener false

            // The touch hits the cross when x lies in the right compound padding. Example: width
            // 300px and compoundPaddingRight 60px means taps at x ≥ 240 clear the field and return
            // true; other taps return false and are handled normally.
            if (event.x >= textInputEditText.width - textInputEditText.compoundPaddingRight) {
                textInputEditText.setText("")

                removeErrorBorder()

                true
            } else {
                false
            }
        }
    }

    fun setGreenBorder() {
        // Clears the cross and its listener first, then replaces the default background with the
        // green one.
        removeErrorBorder()
        textInputEditText.background =
            ContextCompat.getDrawable(context, R.drawable.text_input_background_green)

    }

    fun removeErrorBorder() {
        textInputEditText.background =
            ContextCompat.getDrawable(context, R.drawable.text_input_background)

        if (hasLeadingIcon) return

        textInputEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
        // Replaces the clearing listener so that taps on the right edge no longer wipe the text.
        textInputEditText.setOnTouchListener { _, _ -> false }
    }

    fun setHint(hint: String) {
        // Throws if the font resource cannot be loaded.
        val nunitoSansTypeface = ResourcesCompat.getFont(context, R.font.nunito_sans)!!
        val customTypefaceSpan: TypefaceSpan = CustomTypefaceSpan(nunitoSansTypeface)
        val hintWithCustomFont = SpannableString(hint)
        // The span covers the whole hint, so the hint is shown in this font.
        hintWithCustomFont.setSpan(customTypefaceSpan, 0, hintWithCustomFont.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        textInputEditText.setHintTextColor(context.getColor(R.color.dark_trans))
        textInputEditText.hint = hintWithCustomFont
    }

    fun setTrailingText(txt: String) {
        trailingTxt.text = txt

        // Measures txt at 12 units scaled by density, with the same font the label is expected to
        // use.
        Paint().apply {
            textSize = toDP(context, 12.0).toFloat()
            typeface = ResourcesCompat.getFont(context, R.font.nunito_sans)!!
            style = Paint.Style.FILL
        }.also {
            val bounds = Rect()
            it.getTextBounds(txt, 0, txt.length, bounds)
            val width = bounds.width()
            val paddingEnd = trailingTxt.marginEnd

            // End padding = text width + the label's end margin + 8dp, so typed text stops before
            // the label. Example: width 40px, margin 16px, density 2 gives 40 + 16 + 16 = 72px. A
            // later setErrorBorder overwrites this with 16dp.
            textInputEditText.setPaddingRelative(
                /* start = */ textInputEditText.paddingLeft,
                /* top = */textInputEditText.paddingTop,
                /* end = */ width + paddingEnd + toDP(context, 8.0),
                /* bottom = */textInputEditText.paddingBottom
            )
        }
    }

    fun getText(): String {
        return textInputEditText.text.toString()
    }

    fun setText(text: String?) {
        textInputEditText.setText(text)
    }

    fun setOnEditorActionListener(listener: TextView.OnEditorActionListener) {
        textInputEditText.setOnEditorActionListener(listener)
    }

    /**
     * Every key event sent to this layout goes to the edit text, and its return value says whether
     * it was consumed.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return textInputEditText.dispatchKeyEvent(event)
    }

    companion object {
        /**
         * All four values are in dp and are converted with toDP before use.
         */
        private const val HORIZONTAL_SPACING = 24
        private const val ICON_RIGHT_SPACING = 16
        private const val ICON_TEXT_SPACING = 16
        private const val FIELD_HEIGHT = 48
    }
}
