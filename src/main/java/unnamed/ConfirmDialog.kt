/*
 * Shows a full-window dialog with a header, a description, a confirm button and a close button.
 * Both buttons dismiss the dialog; confirm then runs onConfirm.
 */
package unnamed

import android.app.Activity
import android.app.Dialog
import android.text.SpannableStringBuilder
import android.view.ViewGroup.LayoutParams
import android.view.Window
import android.widget.Button
import android.widget.TextView
import com.belratro.core.R

class ConfirmDialog(
    activity: Activity, headerTxt: String, descriptionTxt: String, buttonTxt: String,
    onConfirm: () -> Unit,
    descriptionStringBuilder: SpannableStringBuilder? = null,
) : Dialog(activity) {
    init {

        window?.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        window?.setBackgroundDrawableResource(R.drawable.rounded_corner_blob)
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_confirm)

        val confirmBtn = findViewById<Button>(R.id.stop_btn)
        confirmBtn.setOnClickListener {
            // Dismisses first, so the callback runs after the dialog has started closing.
            this.dismiss()
            onConfirm.invoke()
        }

        findViewById<Button>(R.id.close_btn).setOnClickListener {
            this.dismiss()
        }

        findViewById<TextView>(R.id.header_txt).text = headerTxt
        val bodyView = findViewById<TextView>(R.id.description_txt)
        // A non-null spannable description takes precedence, and descriptionTxt is then ignored.
        if (descriptionStringBuilder != null) {
            bodyView.text = descriptionStringBuilder
        } else {
            bodyView.text = descriptionTxt
        }
        confirmBtn.text = buttonTxt
    }
}
