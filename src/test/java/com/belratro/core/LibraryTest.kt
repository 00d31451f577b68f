/*
 * Runs the library's views, dialogs and helpers under Robolectric against a WarehouseServer. Every
 * test gets a fresh instance, whose init stores the server's URL and token in the shared
 * preferences and calls Http.init before the test body runs, so the library's requests reach that
 * server with that token. Network answers arrive later, so the tests poll with waitFor, which
 * idles the main looper between checks. The server is stopped after each test.
 */
package com.belratro.core

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.util.Base64
import android.view.MotionEvent
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.android.volley.AuthFailureError
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.ParseError
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.belratro.core.VAS.VASManager
import com.belratro.core.VAS.VASTrigger
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.WarehouseServer

/** The library calls of com.belratro.core and unnamed, as the maker's other apps make them. */
@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    /**
     * setup() takes the activity through create, start and resume, so dialogs and views built on
     * it can be shown and laid out.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    /**
     * The token given here is the one stored in the preferences below; overwriting that preference
     * with another value makes requests fail with an auth failure.
     */
    private val server = WarehouseServer("library-token")
    private val prefs = activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE)

    init {
        // commit() writes synchronously, so both values are stored before Http.init runs and
        // before any test sends a request.
        prefs.edit().putString(activity.getString(R.string.saved_token_key), "library-token")
            .putString(activity.getString(R.string.saved_root_url_key), server.url).commit()
        Http.init(activity)
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Polls up to 400 times, sleeping 25 ms between rounds, so it gives up after about ten seconds
     * of sleeping. Each round first idles the main looper, so responses and callbacks posted there
     * run before the condition is checked.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(25)
        }
        fail("timed out")
    }

    /**
     * Builds the JSON of one VAS activity. All of them share the same id, and type__id ends in the
     * type name's length padded to two digits: "boolean" (7) ends in 07, "string" (6) in 06.
     */
    private fun vas(trigger: String, type: String, value: String, orderAction: String = "", orderLine: String = "") =
        JSONObject().put("id", "9e000000-0000-4000-8000-000000000001").put("type__trigger", trigger)
            .put("type__code", "CODE-$type").put("type__description", "Do $type").put("type__type", type).put("value", value)
            .put("type__id", "5d000000-0000-4000-8000-0000000000" + type.length.toString().padStart(2, '0'))
            .put("order_action", orderAction).put("order_line", orderLine)

    @Test
    fun vasDialogListsTheTriggersActivitiesAndPostsTheirEditedValues() {
        val action = "0a000000-0000-4000-8000-000000000001"
        val line = "0b000000-0000-4000-8000-000000000001"
        // Of the four activities, "BEFORE" and "before" both match VASTrigger.BEFORE because the
        // trigger is read ignoring case. "DURING" matches no trigger, and only the AFTER one
        // carries an order line.
        VASManager.setActivitiesFromJson(JSONArray(listOf(
            vas("BEFORE", "boolean", "false", orderAction = action), vas("before", "string", "", orderAction = action),
            vas("DURING", "string", "", orderAction = action), vas("AFTER", "float", "1", orderAction = action, orderLine = line)
        )))
        var done = 0
        // With no order line, the dialog lists only the two BEFORE activities, and its posts go to
        // the order-action path, as checked below.
        VASManager.showDialogForActivitiesWithTrigger(activity, VASTrigger.BEFORE, null) { done++ }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("VAS - before order", dialog.findViewById<TextView>(R.id.vas_header).text)
        val list = dialog.findViewById<ListView>(R.id.vas_listview)
        assertEquals(2, list.adapter.count)
        // getView builds a new row on each call, so the row edited here is not the one the list
        // shows. Its listeners still write into the shared activity objects, which are what the
        // close button posts.
        val first = list.adapter.getView(0, null, list)
        assertEquals("CODE-boolean", first.findViewById<TextView>(R.id.code_txt).text)
        assertEquals("Do boolean", first.findViewById<TextView>(R.id.description_txt).text)
        // The box starts unchecked from the value "false"; the click checks it, and the adapter
        // stores "true".
        first.findViewById<CheckBox>(R.id.boolean_value_input).performClick()
        list.adapter.getView(1, null, list).findViewById<EditText>(R.id.text_value_input).setText("fragile")
        // Closing runs the callback once and sends one post per listed activity; the posts finish
        // later, hence the wait.
        dialog.findViewById<TextView>(R.id.close_btn).performClick()
        assertEquals(1, done)
        waitFor { server.vasPosts.size == 2 }
        assertEquals(listOf("true", "fragile"), server.vasPosts.map { it.getString("value") })
        assertTrue(server.vasPosts.all { it.getString("path") == "/api/v1/orders/orderaction/$action/add_vas/" })

        // The only AFTER activity belongs to an order line, so with null nothing matches, and the
        // callback has already run when the call returns.
        VASManager.showDialogForActivitiesWithTrigger(activity, VASTrigger.AFTER, null) { done++ }
        assertEquals(2, done)
        // Passing that line's UUID selects the AFTER activity, titles the dialog for a line and
        // sends its post to the order-line path.
        VASManager.showDialogForActivitiesWithTrigger(activity, VASTrigger.AFTER, java.util.UUID.fromString(line)) { done++ }
        val lineDialog = ShadowDialog.getLatestDialog()
        assertEquals("VAS - after line", lineDialog.findViewById<TextView>(R.id.vas_header).text)
        lineDialog.findViewById<TextView>(R.id.close_btn).performClick()
        waitFor { server.vasPosts.size == 3 }
        assertEquals("/api/v1/orders/orderline/$line/add_vas/", server.vasPosts[2].getString("path"))
    }

    @Test
    fun confirmDialogConfirmsOrOnlyCloses() {
        var confirmed = 0
        // The spannable, when given, replaces the plain description as the shown text.
        val dialog = unnamed.ConfirmDialog(activity, "Close order?", "plain", "Yes, close", { confirmed++ },
            SpannableStringBuilder("styled"))
        dialog.show()
        assertEquals("Close order?", dialog.findViewById<TextView>(R.id.header_txt).text.toString())
        assertEquals("styled", dialog.findViewById<TextView>(R.id.description_txt).text.toString())
        val confirm = dialog.findViewById<Button>(R.id.stop_btn)
        assertEquals("Yes, close", confirm.text)
        // Confirming runs the callback once and dismisses the dialog.
        confirm.performClick()
        assertFalse(dialog.isShowing)
        assertEquals(1, confirmed)

        // Without a spannable the plain description is shown. The close button dismisses without
        // running the callback, so the count stays 1.
        val closing = unnamed.ConfirmDialog(activity, "h", "plain", "b", { confirmed++ })
        closing.show()
        assertEquals("plain", closing.findViewById<TextView>(R.id.description_txt).text.toString())
        closing.findViewById<Button>(R.id.close_btn).performClick()
        assertFalse(closing.isShowing)
        assertEquals(1, confirmed)
    }

    /**
     * Builds a CustomTextInput from (attribute id, value) pairs, the way inflation from XML would
     * pass them.
     */
    private fun textInput(vararg attributes: Pair<Int, String>) = CustomTextInput(activity,
        Robolectric.buildAttributeSet().apply { attributes.forEach { addAttribute(it.first, it.second) } }.build())

    @Test
    fun customTextInputTakesItsAttributesAndShowsItsStates() {
        // Each inputType name and the flags it must set; a name not listed, here "other", gives
        // plain text.
        val inputTypes = mapOf(
            "number" to (InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL),
            "number_int" to InputType.TYPE_CLASS_NUMBER,
            "textPassword" to (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD),
            "other" to InputType.TYPE_CLASS_TEXT
        )
        for ((name, type) in inputTypes) {
            assertEquals(name, type, textInput(R.attr.inputType to name).findViewById<EditText>(R.id.text_input_edit_text).inputType)
        }
        // A hint given as a string reference is resolved, so "@string/back" shows "Back". The soft
        // keyboard opens on focus until the preference set at the end says otherwise.
        val input = textInput(R.attr.hint to "@string/back")
        val field = input.findViewById<EditText>(R.id.text_input_edit_text)
        assertEquals("Back", field.hint.toString())
        assertTrue(field.showSoftInputOnFocus)

        input.setText("LC-1")
        // Index 2 of the relative drawables is the end slot, where the error border puts a
        // drawable.
        input.setErrorBorder()
        assertTrue(field.compoundDrawablesRelative[2] != null)
        // The field lies 100 px from its parent's left edge; the tap is in the field's own coordinates.
        input.layout(100, 0, 500, 100)
        field.layout(0, 0, 400, 100)
        // An ACTION_UP at x 395 in a 400-wide field lands 5 px from its end, on that drawable: the
        // text is cleared and the drawable removed.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 395f, 50f, 0))
        assertEquals("", input.getText())
        assertNull(field.compoundDrawablesRelative[2])
        // A green border set after an error border leaves no end drawable either.
        input.setErrorBorder()
        input.setGreenBorder()
        assertNull(field.compoundDrawablesRelative[2])

        // Trailing text adds end padding, so the field's padding grows past its earlier value.
        val paddingEnd = field.paddingEnd
        input.setTrailingText("pcs")
        assertEquals("pcs", input.findViewById<TextView>(R.id.trailing_text).text)
        assertTrue(field.paddingEnd > paddingEnd)

        // With a leading icon, the error border keeps the start drawable and adds none at the end.
        val withIcon = textInput(R.attr.leadingIcon to "@drawable/cross")
        withIcon.setErrorBorder()
        val iconField = withIcon.findViewById<EditText>(R.id.text_input_edit_text)
        assertTrue(iconField.compoundDrawablesRelative[0] != null)
        assertNull(iconField.compoundDrawablesRelative[2])

        // An input built after this preference is set no longer opens the soft keyboard on focus.
        prefs.edit().putBoolean(activity.getString(R.string.hide_onscreen_keyboard_key), true).commit()
        assertFalse(textInput().findViewById<EditText>(R.id.text_input_edit_text).showSoftInputOnFocus)
    }

    /**
     * Builds an InfoCard from attribute pairs and gives it two labelled values, Location A-01 and
     * Qty 3.
     */
    private fun infoCard(vararg attributes: Pair<Int, String>) = InfoCard(activity,
        Robolectric.buildAttributeSet().apply { attributes.forEach { addAttribute(it.first, it.second) } }.build())
        .apply { setValues(mapOf("Location" to "A-01", "Qty" to "3")) }

    @Test
    fun infoCardLaysOutItsValuesBesideTheTopRightIconOrText() {
        val dark = infoCard(R.attr.darkMode to "true", R.attr.topRightText to "new")
        val layout = dark.getChildAt(0) as ConstraintLayout
        val texts = (0 until layout.childCount).map { layout.getChildAt(it) as TextView }
        // The inner layout holds the labels first, then the values in the same order, then the
        // top-right text.
        assertEquals(listOf("Location", "Qty", "A-01", "3", "new"), texts.map { it.text.toString() })
        // Dark mode draws values in white on a dark_blue card.
        assertEquals(activity.getColor(R.color.white), texts[2].currentTextColor)
        assertEquals(activity.getColor(R.color.dark_blue), dark.cardBackgroundColor.defaultColor)
        // The first value sits between its label (startToEnd) and the top-right text (endToStart).
        val value = texts[2].layoutParams as ConstraintLayout.LayoutParams
        assertEquals(dark.topRightTextId, value.endToStart)
        assertEquals(texts[0].id, value.startToEnd)

        // With an icon instead of text and no dark mode, the first value ends at the icon and is
        // drawn in the dark colour.
        val withIcon = infoCard(R.attr.topRightIcon to "@drawable/camera")
        val iconLayout = withIcon.getChildAt(0) as ConstraintLayout
        assertTrue(iconLayout.findViewById<ImageView>(withIcon.topRightIconId) != null)
        // Child 2 is the first value, since the two labels come before it.
        assertEquals(withIcon.topRightIconId, (iconLayout.getChildAt(2).layoutParams as ConstraintLayout.LayoutParams).endToStart)
        assertEquals(activity.getColor(R.color.dark), (iconLayout.getChildAt(2) as TextView).currentTextColor)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun percentageDrawableViewDrawsItsShareClockwiseFromTheTop() {
        val view = PercentageDrawableView(activity)
        view.setDrawableResId(R.drawable.back_32)
        // 25% covers the quarter clockwise from twelve o'clock. Only the top-right pixel (70, 30)
        // is filled, while the top-left and bottom-right ones stay transparent.
        view.setPercentage(25f)
        view.layout(0, 0, 100, 100)
        val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        assertEquals(Color.rgb(0x1E, 0x5A, 0xA8), bitmap.getPixel(70, 30))
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(30, 30))
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(70, 70))
        // At 100% the whole circle is filled, so the bottom-left pixel is too.
        view.setPercentage(100f)
        view.draw(Canvas(bitmap))
        assertEquals(Color.rgb(0x1E, 0x5A, 0xA8), bitmap.getPixel(30, 70))
        // Laid out and drawn before it has a drawable: nothing is drawn.
        PercentageDrawableView(activity).apply { layout(0, 0, 10, 10) }.draw(Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)))
    }

    /** Http's blocking GET, made off the main thread as it must be: its answer and its failure. */
    private fun blockingGet(url: String): Pair<JSONObject?, VolleyError?> {
        var answer: JSONObject? = null
        var failure: VolleyError? = null
        // The request blocks its thread until the answer comes, so it runs on a thread of its own.
        // A failure reaches the lambda and leaves answer null.
        val call = Thread { answer = Http.makeSyncApiGETRequest(activity, url) { failure = it } }.apply { start() }
        // Idles the main looper while the call thread runs and returns once that thread has ended.
        waitFor { !call.isAlive }
        // Runs whatever the call posted to the main thread as it finished.
        shadowOf(Looper.getMainLooper()).idle()
        return answer to failure
    }

    @Test
    fun httpGetsBlockingOffTheMainThreadAndUploadsImages() {
        // A code query lists two products; the first one's url is the base for the upload path.
        val results = blockingGet("${server.url}/api/v1/products/product/?code=NUT-M6").first!!.getJSONArray("results")
        assertEquals(2, results.length())

        val productUrl = results.getJSONObject(0).getString("url")
        // Three bytes encoded as Base64 upload fine and show the success toast; the toast comes
        // after the request ends, hence the wait.
        Http.uploadImage(activity, Base64.encodeToString(byteArrayOf(1, 2, 3), Base64.DEFAULT), productUrl + "add_file/", "PRODUCT_IMAGE")
        waitFor { ShadowToast.shownToastCount() == 1 }
        assertEquals("Image uploaded", ShadowToast.getTextOfLatestToast())
        // A string that is not Base64 makes the upload end with the server-error toast.
        Http.uploadImage(activity, "not base64", productUrl + "add_file/", "PRODUCT_IMAGE")
        waitFor { ShadowToast.shownToastCount() == 2 }
        assertEquals("Server error", ShadowToast.getTextOfLatestToast())

        // Replacing the saved token makes the next request fail with AuthFailureError instead of
        // returning an answer.
        prefs.edit().putString(activity.getString(R.string.saved_token_key), "wrong").commit()
        val (answer, failure) = blockingGet(productUrl)
        assertNull(answer)
        assertTrue(failure is AuthFailureError)
    }

    @Test
    fun errorsMapToTheirMessages() {
        // Each Volley error type and the message resource it must map to. NoConnectionError
        // extends NetworkError and shares its message, and a bare VolleyError falls to the unknown
        // message.
        val messages = mapOf(
            NetworkError() to R.string.request_error_network, NoConnectionError() to R.string.request_error_network,
            ServerError() to R.string.request_error_server, AuthFailureError() to R.string.request_error_auth,
            ParseError() to R.string.request_error_parse, TimeoutError() to R.string.request_error_timeout,
            VolleyError() to R.string.request_error_unknown
        )
        // The class name labels the failing entry.
        messages.forEach { (error, message) -> assertEquals(error.javaClass.simpleName, message, Http.getErrorMsg(error)) }
    }

    @Test
    fun scannerIsChosenByManufacturer() {
        // Under the default build manufacturer no scanner matches, and the constructor throws.
        assertThrows(Exception::class.java) { Scanner(activity) }
        // Each manufacturer, the broadcast action its scanner listens for and the extra that
        // carries the code.
        val broadcasts = listOf(
            Triple("Newland", "com.hcdistributie.e_scanner.barcode_read", "com.hcdistributie.e_scanner.barcode_data"),
            Triple("unitech_electronic", "unitech.scanservice.data", "text"),
            Triple("CipherLab", "com.cipherlab.barcodebaseapi.PASS_DATA_2_APP", "Decoder_Data"),
            Triple("Zebra Technologies", "com.belratro.SCAN", "com.symbol.datawedge.data_string")
        )
        for ((manufacturer, action, extra) in broadcasts) {
            ShadowBuild.setManufacturer(manufacturer)
            val codes = ArrayList<String?>()
            val scanner = Scanner(activity).apply { register { codes += it } }
            activity.sendBroadcast(Intent(action).putExtra(extra, "code of $manufacturer"))
            shadowOf(Looper.getMainLooper()).idle()
            // Each round unregisters, so only that round's receiver is listening when the next
            // broadcast is sent.
            scanner.unregister()
            assertEquals(listOf("code of $manufacturer"), codes)
        }
        // This spelling takes another path: the code arrives as bytes with a length, and only that
        // many are read, so "U-100xx" with length 5 gives "U-100".
        ShadowBuild.setManufacturer("Unitech")
        val codes = ArrayList<String?>()
        Scanner(activity).register { codes += it }
        activity.sendBroadcast(Intent("android.intent.ACTION_DECODE_DATA").putExtra("barcode", "U-100xx".toByteArray()).putExtra("length", 5))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("U-100"), codes)
    }

    @Test
    fun stringUtilsFormatNumbersDatesHtmlAndImages() {
        // Whole numbers lose the decimal part (3.0f gives "3"), a null number gives "0", and an
        // Int is printed as is.
        assertEquals(listOf("2.5", "3", "0", "7"), listOf(
            StringUtils.formatNumber(activity, 2.5), StringUtils.formatNumber(activity, 3.0f),
            StringUtils.formatNumber(activity, null as Double?), StringUtils.formatNumber(activity, 7)
        ))
        // null, the text "null" and blank text all become a dash. checkIfEmpty takes a dash or
        // empty text as empty, but not a space, and intToBool knows only 1 and 0.
        assertEquals(listOf("-", "-", "-", "x"), listOf(null, "null", " ", "x").map { StringUtils.nullToDash(it) })
        assertEquals(listOf(true, true, false), listOf("-", "", " ").map { StringUtils.checkIfEmpty(it) })
        assertEquals(listOf(true, false, null), listOf(1, 0, 2).map { StringUtils.intToBool(it) })
        assertNull(StringUtils.emptyToNull(""))

        // Dates move between the ISO pattern and the test locale's short form, month first; text
        // that does not parse, or null, gives an empty string.
        val iso = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
        assertEquals("3/5/24", StringUtils.parseDateToLocalized(iso, "2024-03-05"))
        assertEquals("2024-03-05", StringUtils.parseDateFromLocalized(iso, "3/5/24"))
        assertEquals(listOf("", ""), listOf(StringUtils.parseDateToLocalized(iso, "soon"), StringUtils.parseDateFromLocalized(iso, null)))

        // The tags are dropped from the text, and the bold one becomes a single StyleSpan.
        val html = StringUtils.formatHTML("<b>bold</b> text")
        assertEquals("bold text", html.toString())
        assertEquals(1, html.getSpans(0, html.length, StyleSpan::class.java).size)

        // Encoding and decoding a 3 by 2 bitmap keeps its size.
        val bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888)
        val bytes = Base64.decode(StringUtils.bitMapToBase64String(bitmap), Base64.DEFAULT)
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(3 to 2, decoded.width to decoded.height)
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun helpersTurnDpAndSpIntoWholePixels() {
        // At xhdpi one dp or sp is two pixels, so 10.6 gives 21.2 and 10 gives 20, each returned
        // as a whole number.
        assertEquals(21, Helpers.toDP(activity, 10.6))
        assertEquals(20, Helpers.toDP(activity, 10))
        assertEquals(21, Helpers.toSP(activity, 10.6))
    }
}
